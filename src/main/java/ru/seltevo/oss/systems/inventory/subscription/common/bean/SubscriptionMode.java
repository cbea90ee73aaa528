package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим подписки на опцию: период действия режима, длительность подписки и режим отписки.
 */
public class SubscriptionMode
	extends IdTitle
{
	private int typeId;
	private Date dateFrom;
	private Date dateTo;
	private int periodMode;
	private int periodValue;
	private int unsubscribeMode;

	@XmlAttribute
	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	@XmlAttribute
	public int getPeriodMode()
	{
		return periodMode;
	}

	public void setPeriodMode( int periodMode )
	{
		this.periodMode = periodMode;
	}

	@XmlAttribute
	public int getPeriodValue()
	{
		return periodValue;
	}

	public void setPeriodValue( int periodValue )
	{
		this.periodValue = periodValue;
	}

	@XmlAttribute
	public int getUnsubscribeMode()
	{
		return unsubscribeMode;
	}

	public void setUnsubscribeMode( int unsubscribeMode )
	{
		this.unsubscribeMode = unsubscribeMode;
	}
}
