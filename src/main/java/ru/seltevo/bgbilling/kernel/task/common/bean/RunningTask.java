package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.Date;

/**
 * Задача в очереди "тяжёлых" задач (таблица scheduled_task_run).
 */
public class RunningTask
{
	private int id;
	private String description;
	private boolean executed;
	private Date startTime;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * true - задача выполняется, false - ждёт в очереди.
	 */
	public boolean isExecuted()
	{
		return executed;
	}

	public void setExecuted( boolean executed )
	{
		this.executed = executed;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime( Date startTime )
	{
		this.startTime = startTime;
	}

	/**
	 * Состояние для показа пользователю.
	 */
	public String getStatus()
	{
		return executed ? "Выполняется" : "В очереди";
	}
}
