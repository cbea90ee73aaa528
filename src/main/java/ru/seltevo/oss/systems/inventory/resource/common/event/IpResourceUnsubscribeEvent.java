package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос на освобождение динамически занятого адреса ресурса (например, при окончании сессии).
 */
@XmlRootElement
public class IpResourceUnsubscribeEvent
	extends Event
{
	private int ipResourceId;
	private byte[] address;
	private Date timeTo;
	private long connectionId;
	private int subscriberType;

	protected IpResourceUnsubscribeEvent()
	{
		super();
	}

	public IpResourceUnsubscribeEvent( int moduleId, int contractId, int subscriberType, int ipResourceId, byte[] address, Date timeTo, long connectionId )
	{
		super( moduleId, NO_PLUGIN, contractId, 0 );
		this.subscriberType = subscriberType;
		this.ipResourceId = ipResourceId;
		this.address = address;
		this.timeTo = timeTo;
		this.connectionId = connectionId;
	}

	public int getIpResourceId()
	{
		return ipResourceId;
	}

	public byte[] getAddress()
	{
		return address;
	}

	public Date getTimeTo()
	{
		return timeTo;
	}

	public long getConnectionId()
	{
		return connectionId;
	}

	public int getSubscriberType()
	{
		return subscriberType;
	}
}
