package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Компонент с инициализацией (до запуска всех компонентов) и освобождением ресурсов
 * (после остановки всех компонентов).
 */
public interface ExtendedLifecycle
	extends Lifecycle
{
	public void init()
		throws Exception;

	public void destroy()
		throws Exception;
}
