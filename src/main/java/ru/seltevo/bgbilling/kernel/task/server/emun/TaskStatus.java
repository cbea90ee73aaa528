package ru.seltevo.bgbilling.kernel.task.server.emun;

/**
 * Состояние выполнения задания.
 */
public enum TaskStatus
{
	STATUS_NOTSTARTED( "не запущено" ), STATUS_WORKING( "выполняется" ), STATUS_FINISHED( "завершено" );

	private final String title;

	private TaskStatus( String title )
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
