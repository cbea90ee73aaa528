package ru.seltevo.common;

/**
 * Поток, работающий пока выставлен флаг working; shutdown снимает флаг и прерывает ожидание.
 */
public abstract class StopableThread
	extends Thread
{
	protected volatile boolean working = true;

	public StopableThread()
	{
		super();
		setDaemon( true );
	}

	public StopableThread( String name )
	{
		super( name );
		setDaemon( true );
	}

	/**
	 * Останавливает поток: цикл run() завершается по флагу working, sleep/wait прерываются.
	 */
	public void shutdown()
	{
		working = false;
		interrupt();
	}

	public boolean isWorking()
	{
		return working;
	}
}
