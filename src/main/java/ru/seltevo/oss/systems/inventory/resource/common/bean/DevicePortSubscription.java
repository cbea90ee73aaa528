package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка абонента на порт устройства в период.
 */
public class DevicePortSubscription
	extends Id
{
	private int deviceId;
	private int portId;
	private Date dateFrom;
	private Date dateTo;
	private int subscriberId;
	private String subscriberTitle;

	@XmlAttribute
	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId( int deviceId )
	{
		this.deviceId = deviceId;
	}

	@XmlAttribute
	public int getPortId()
	{
		return portId;
	}

	public void setPortId( int portId )
	{
		this.portId = portId;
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
	public int getSubscriberId()
	{
		return subscriberId;
	}

	public void setSubscriberId( int subscriberId )
	{
		this.subscriberId = subscriberId;
	}

	@XmlAttribute
	public String getSubscriberTitle()
	{
		return subscriberTitle;
	}

	public void setSubscriberTitle( String subscriberTitle )
	{
		this.subscriberTitle = subscriberTitle;
	}
}
