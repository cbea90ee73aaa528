package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Параметры возможной смены статуса договора: доступные статусы, даты, будущие смены.
 */
public class ContractStatusChangeParameters implements Serializable
{
	private Set<Integer> changeableStatuses;

	private List<Date> dateList;

	private Date date;

	private boolean hasFutureChange;

	private boolean hasManyFutureChanges;

	private boolean canCancel;

	public Set<Integer> getChangeableStatuses()
	{
		return changeableStatuses;
	}

	public void setChangeableStatuses( Set<Integer> changeableStatuses )
	{
		this.changeableStatuses = changeableStatuses;
	}

	public List<Date> getDateList()
	{
		return dateList;
	}

	public void setDateList( List<Date> dateList )
	{
		this.dateList = dateList;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public boolean isHasFutureChange()
	{
		return hasFutureChange;
	}

	public void setHasFutureChange( boolean hasFutureChange )
	{
		this.hasFutureChange = hasFutureChange;
	}

	public boolean isHasManyFutureChanges()
	{
		return hasManyFutureChanges;
	}

	public void setHasManyFutureChanges( boolean hasManyFutureChanges )
	{
		this.hasManyFutureChanges = hasManyFutureChanges;
	}

	public boolean isCanCancel()
	{
		return canCancel;
	}

	public void setCanCancel( boolean canCancel )
	{
		this.canCancel = canCancel;
	}
}
