package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Состояние задания планировщика: включено или выключено (код хранится в БД).
 */
public enum TaskStatus
{
	DISABLE( 0, "Выключено" ), ENABLE( 1, "Включено" );

	private final int status;
	private final String title;

	private TaskStatus( int status, String title )
	{
		this.status = status;
		this.title = title;
	}

	public int getStatus()
	{
		return status;
	}

	public String getTitle()
	{
		return title;
	}

	public String getStatusTitle()
	{
		return title;
	}

	/**
	 * Состояние по коду из БД; неизвестный код - выключено.
	 */
	public static TaskStatus getTaskStatus( int status )
	{
		return status == ENABLE.status ? ENABLE : DISABLE;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
