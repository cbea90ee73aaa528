package ru.seltevo.oss.kernel.job.common.bean;

import java.util.Date;

/**
 * Триггер задачи: период действия, тип (период или календарь) с данными и счётчики запусков.
 */
public class JobTrigger
{
	private long id;
	private long jobId;
	private Date timeFrom;
	private Date timeTo;
	private boolean persistent;
	private short type;
	private String data;
	private long version;
	private long fireCount;
	private Date fireTimePrev;
	private Date fireTimeNext;

	public long getId()
	{
		return id;
	}

	public JobTrigger setId( long id )
	{
		this.id = id;
		return this;
	}

	public long getJobId()
	{
		return jobId;
	}

	public JobTrigger setJobId( long jobId )
	{
		this.jobId = jobId;
		return this;
	}

	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public JobTrigger setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
		return this;
	}

	public Date getTimeTo()
	{
		return timeTo;
	}

	public JobTrigger setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
		return this;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public JobTrigger setPersistent( boolean persistent )
	{
		this.persistent = persistent;
		return this;
	}

	public short getType()
	{
		return type;
	}

	public JobTrigger setType( short type )
	{
		this.type = type;
		return this;
	}

	public String getData()
	{
		return data;
	}

	public JobTrigger setData( String data )
	{
		this.data = data;
		return this;
	}

	public long getVersion()
	{
		return version;
	}

	public JobTrigger setVersion( long version )
	{
		this.version = version;
		return this;
	}

	public long getFireCount()
	{
		return fireCount;
	}

	public JobTrigger setFireCount( long fireCount )
	{
		this.fireCount = fireCount;
		return this;
	}

	public Date getFireTimePrev()
	{
		return fireTimePrev;
	}

	public JobTrigger setFireTimePrev( Date fireTimePrev )
	{
		this.fireTimePrev = fireTimePrev;
		return this;
	}

	public Date getFireTimeNext()
	{
		return fireTimeNext;
	}

	public JobTrigger setFireTimeNext( Date fireTimeNext )
	{
		this.fireTimeNext = fireTimeNext;
		return this;
	}
}
