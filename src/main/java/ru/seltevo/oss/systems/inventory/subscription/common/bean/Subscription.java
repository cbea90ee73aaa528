package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка договора на опцию (тип подписки) в период: режим, время подписки и отписки.
 */
public class Subscription
	extends Id
{
	private int contractId;
	private int servId;
	private int typeId;
	private Date timeFrom;
	private Date timeTo;
	private int subscribeMode;
	private Date subscribeTime;
	private Date unsubscribeTime;
	private int userId;
	private String typeTitle;

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public int getServId()
	{
		return servId;
	}

	public void setServId( int servId )
	{
		this.servId = servId;
	}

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
	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public void setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
	}

	@XmlAttribute
	public Date getTimeTo()
	{
		return timeTo;
	}

	public void setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
	}

	@XmlAttribute
	public int getSubscribeMode()
	{
		return subscribeMode;
	}

	public void setSubscribeMode( int subscribeMode )
	{
		this.subscribeMode = subscribeMode;
	}

	@XmlAttribute
	public Date getSubscribeTime()
	{
		return subscribeTime;
	}

	public void setSubscribeTime( Date subscribeTime )
	{
		this.subscribeTime = subscribeTime;
	}

	@XmlAttribute
	public Date getUnsubscribeTime()
	{
		return unsubscribeTime;
	}

	public void setUnsubscribeTime( Date unsubscribeTime )
	{
		this.unsubscribeTime = unsubscribeTime;
	}

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	@XmlAttribute
	public String getTypeTitle()
	{
		return typeTitle;
	}

	public void setTypeTitle( String typeTitle )
	{
		this.typeTitle = typeTitle;
	}
}
