package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Задание планировщика (таблица scheduled_tasks): расписание в виде битовых масок, класс задачи,
 * модуль, параметры и зависимые (пакетные) задачи.
 * <p>
 * Маски: месяц и день месяца, день недели - бит N означает значение N + 1; час и минута - бит N
 * означает значение N. Маска 0 - любое значение.
 */
public class LightweightTaskData
	extends IdTitle
	implements Cloneable
{
	private static final long serialVersionUID = 1L;

	protected int month;
	protected int day;
	protected int dayOfWeek;
	protected int hour;
	protected long min;

	protected String className;
	protected String comment;
	protected String params;
	protected int moduleId = -2;
	protected String moduleName;
	protected boolean plugin;
	protected int priority = 5;
	protected TaskStatus taskStatus = TaskStatus.ENABLE;
	protected Period period = new Period();
	protected List<DependentTask> dependentTasks = new ArrayList<>();

	public LightweightTaskData()
	{
	}

	public LightweightTaskData( int id, String title )
	{
		super( id, title );
	}

	public LightweightTaskData( int month, int day, int dayOfWeek, int hour, long min )
	{
		this.month = month;
		this.day = day;
		this.dayOfWeek = dayOfWeek;
		this.hour = hour;
		this.min = min;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth( int month )
	{
		this.month = month;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay( int day )
	{
		this.day = day;
	}

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek( int dayOfWeek )
	{
		this.dayOfWeek = dayOfWeek;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour( int hour )
	{
		this.hour = hour;
	}

	public long getMin()
	{
		return min;
	}

	public void setMin( long min )
	{
		this.min = min;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getParams()
	{
		return params;
	}

	public void setParams( String params )
	{
		this.params = params;
	}

	/**
	 * Код модуля (0 - ядро, -2 - пакетное задание из нескольких задач).
	 */
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName( String moduleName )
	{
		this.moduleName = moduleName;
	}

	public boolean isPlugin()
	{
		return plugin;
	}

	public void setPlugin( boolean plugin )
	{
		this.plugin = plugin;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority( int priority )
	{
		this.priority = priority;
	}

	public TaskStatus getTaskStatus()
	{
		return taskStatus;
	}

	public void setTaskStatus( TaskStatus taskStatus )
	{
		this.taskStatus = taskStatus;
	}

	/**
	 * Период действия задания (границы могут быть не заданы).
	 */
	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period != null ? period : new Period();
	}

	public List<DependentTask> getDependentTasks()
	{
		return dependentTasks;
	}

	public void setDependentTasks( List<DependentTask> dependentTasks )
	{
		this.dependentTasks = dependentTasks != null ? dependentTasks : new ArrayList<>();
	}

	/**
	 * Копия задания со своим списком зависимых задач (сами зависимые задачи общие).
	 */
	@Override
	public LightweightTaskData clone()
	{
		try
		{
			LightweightTaskData result = (LightweightTaskData)super.clone();
			result.dependentTasks = new ArrayList<>( dependentTasks );
			result.period = period != null ? new Period( period.getDateFrom(), period.getDateTo() ) : new Period();
			return result;
		}
		catch( CloneNotSupportedException ex )
		{
			throw new IllegalStateException( ex );
		}
	}
}
