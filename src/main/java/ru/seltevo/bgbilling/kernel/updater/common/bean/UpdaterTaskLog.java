package ru.seltevo.bgbilling.kernel.updater.common.bean;

import java.util.Date;

/**
 * Запуск задачи обновления (таблица updater_task_log): задача, время, состояние и пользователь; текст лога хранится отдельно.
 */
public class UpdaterTaskLog
{
	private int id;
	private int taskId;
	private Date runDate;
	private UpdaterTaskLogStatus status;
	private int userId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getTaskId()
	{
		return taskId;
	}

	public void setTaskId( int taskId )
	{
		this.taskId = taskId;
	}

	public Date getRunDate()
	{
		return runDate;
	}

	public void setRunDate( Date runDate )
	{
		this.runDate = runDate;
	}

	public UpdaterTaskLogStatus getStatus()
	{
		return status;
	}

	public void setStatus( UpdaterTaskLogStatus status )
	{
		this.status = status;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
