package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.common.model.Id;

/**
 * Запись действий пользователя (мониторинг прав): название, пользователь, время начала и
 * окончания записи, количество всех выполненных действий и набор различных действий.
 */
public class RequestRecordLog
	extends Id
{
	private String title;
	private int userId;
	private Date startRecordingTime;
	private Date endRecordingTime;
	private int allActionsCount;
	private Set<RecordAction> actions = new HashSet<>();

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getStartRecordingTime()
	{
		return startRecordingTime;
	}

	public void setStartRecordingTime( Date startRecordingTime )
	{
		this.startRecordingTime = startRecordingTime;
	}

	public Date getEndRecordingTime()
	{
		return endRecordingTime;
	}

	public void setEndRecordingTime( Date endRecordingTime )
	{
		this.endRecordingTime = endRecordingTime;
	}

	public int getAllActionsCount()
	{
		return allActionsCount;
	}

	public void setAllActionsCount( int allActionsCount )
	{
		this.allActionsCount = allActionsCount;
	}

	public Set<RecordAction> getActions()
	{
		return actions;
	}

	public void setActions( Set<RecordAction> actions )
	{
		this.actions = actions != null ? actions : new HashSet<>();
	}
}
