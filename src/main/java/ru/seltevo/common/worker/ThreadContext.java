package ru.seltevo.common.worker;

/**
 * Контекст выполнения, привязанный к текущему потоку (соединения, пользователь и т.п.).
 * Статические методы работают с контекстом текущего потока; подклассы переопределяют
 * {@link #init()} и {@link #destroy()} для захвата и освобождения ресурсов.
 */
public class ThreadContext
{
	private static final ThreadLocal<ThreadContext> CURRENT = new ThreadLocal<ThreadContext>();

	/**
	 * Контекст текущего потока или null.
	 */
	public static ThreadContext get()
	{
		return CURRENT.get();
	}

	/**
	 * Контекст текущего потока, если он является экземпляром clazz, иначе null.
	 */
	public static <T> T get( Class<T> clazz )
	{
		ThreadContext context = CURRENT.get();
		return clazz.isInstance( context ) ? clazz.cast( context ) : null;
	}

	/**
	 * Устанавливает контекст текущего потока (null - убирает его).
	 */
	public static void set( ThreadContext context )
	{
		if( context == null )
		{
			CURRENT.remove();
		}
		else
		{
			CURRENT.set( context );
		}
	}

	/**
	 * Устанавливает контекст текущего потока.
	 * 
	 * @return предыдущий контекст, который нужно вернуть через {@link #pop(ThreadContext, ThreadContext)}
	 */
	public static ThreadContext push( ThreadContext context )
	{
		ThreadContext parent = CURRENT.get();
		set( context );
		return parent;
	}

	/**
	 * Освобождает контекст context (если он не null) и восстанавливает родительский.
	 */
	public static void pop( ThreadContext context, ThreadContext parent )
	{
		try
		{
			if( context != null )
			{
				context.destroy();
			}
		}
		finally
		{
			set( parent );
		}
	}

	/**
	 * Подготовка контекста к работе в потоке.
	 */
	public void init()
	{
	}

	/**
	 * Освобождение ресурсов контекста.
	 */
	public void destroy()
	{
	}
}
