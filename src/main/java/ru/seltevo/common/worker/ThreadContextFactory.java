package ru.seltevo.common.worker;

/**
 * Создает контекст для нового рабочего потока.
 * 
 * @param <C> тип контекста
 */
@FunctionalInterface
public interface ThreadContextFactory<C extends ThreadContext>
{
	public C newThreadContext();
}
