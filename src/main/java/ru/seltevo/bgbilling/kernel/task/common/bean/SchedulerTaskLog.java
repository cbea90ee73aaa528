package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Запись о выполнении задачи планировщиком (таблица scheduled_task_log); время - в миллисекундах
 * от начала эпохи.
 */
public class SchedulerTaskLog
{
	private int id;
	private int taskId;
	private String taskTitle;
	private long startTime;
	private long finishTime;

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

	public String getTaskTitle()
	{
		return taskTitle;
	}

	public void setTaskTitle( String taskTitle )
	{
		this.taskTitle = taskTitle;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime( long startTime )
	{
		this.startTime = startTime;
	}

	public long getFinishTime()
	{
		return finishTime;
	}

	public void setFinishTime( long finishTime )
	{
		this.finishTime = finishTime;
	}

	/**
	 * Длительность выполнения, мс.
	 */
	public long getDuration()
	{
		return finishTime - startTime;
	}
}
