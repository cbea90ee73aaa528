package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.PoolEvent;

/**
 * Подписка на адреса IP-ресурса создана (type 1) или удалена (type 2). dynamic - адрес выдан
 * динамически (сессией), а не подпиской из справочника.
 */
@XmlRootElement
public class IpResourceSubscriptionEvent
	extends PoolEvent
{
	private short type;
	private int subscriberType;
	private String subscriberTitle;
	private int ipResourceId;
	private long subscriptionId;
	private byte[] addressFrom;
	private byte[] addressTo;
	private Date timeFrom;
	private Date timeTo;
	private boolean dynamic;

	protected IpResourceSubscriptionEvent()
	{
		super();
	}

	public IpResourceSubscriptionEvent( short type, int moduleId, int subscriberType, int contractId, String subscriberTitle, int ipResourceId,
										long subscriptionId, byte[] addressFrom, byte[] addressTo, Date timeFrom, Date timeTo, boolean dynamic )
	{
		super( moduleId, NO_PLUGIN, contractId, 0 );
		this.type = type;
		this.subscriberType = subscriberType;
		this.subscriberTitle = subscriberTitle;
		this.ipResourceId = ipResourceId;
		this.subscriptionId = subscriptionId;
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.dynamic = dynamic;
	}

	public short getType()
	{
		return type;
	}

	public int getSubscriberType()
	{
		return subscriberType;
	}

	public String getSubscriberTitle()
	{
		return subscriberTitle;
	}

	public int getIpResourceId()
	{
		return ipResourceId;
	}

	public long getSubscriptionId()
	{
		return subscriptionId;
	}

	public byte[] getAddressFrom()
	{
		return addressFrom;
	}

	public byte[] getAddressTo()
	{
		return addressTo;
	}

	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public Date getTimeTo()
	{
		return timeTo;
	}

	public boolean isDynamic()
	{
		return dynamic;
	}
}
