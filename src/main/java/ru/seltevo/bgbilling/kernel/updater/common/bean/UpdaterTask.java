package ru.seltevo.bgbilling.kernel.updater.common.bean;

import java.util.Date;

/**
 * Задача обновления (таблица updater_task): класс задачи, название, комментарий, время последнего запуска и состояние.
 */
public class UpdaterTask
{
	private int id;
	private String taskClass;
	private String title;
	private String comment;
	private Date runDate;
	private UpdaterTaskLogStatus status;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTaskClass()
	{
		return taskClass;
	}

	public void setTaskClass( String taskClass )
	{
		this.taskClass = taskClass;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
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
}
