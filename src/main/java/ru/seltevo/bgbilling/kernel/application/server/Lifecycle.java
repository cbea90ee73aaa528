package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Компонент приложения, запускаемый после создания всех bean'ов приложения
 * и останавливаемый (в обратном порядке) при завершении.
 */
public interface Lifecycle
{
	public void start()
		throws Exception;

	public void stop()
		throws Exception;
}
