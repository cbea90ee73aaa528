package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос на динамическое занятие адреса (например, при начале сессии): адрес ищется среди
 * ресурсов указанных категорий.
 */
@XmlRootElement
public class IpResourceSubscribeEvent
	extends Event
{
	private Set<Integer> categorieIds;
	private byte[] address;
	private Date timeFrom;
	private long connectionId;
	private int subscriberType;
	private String subscriberTitle;

	protected IpResourceSubscribeEvent()
	{
		super();
	}

	public IpResourceSubscribeEvent( int moduleId, int contractId, int subscriberType, String subscriberTitle, Set<Integer> categorieIds, byte[] address,
									 Date timeFrom, long connectionId )
	{
		super( moduleId, NO_PLUGIN, contractId, 0 );
		this.subscriberType = subscriberType;
		this.subscriberTitle = subscriberTitle;
		this.categorieIds = categorieIds;
		this.address = address;
		this.timeFrom = timeFrom;
		this.connectionId = connectionId;
	}

	public Set<Integer> getCategorieIds()
	{
		return categorieIds;
	}

	public byte[] getAddress()
	{
		return address;
	}

	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public long getConnectionId()
	{
		return connectionId;
	}

	public int getSubscriberType()
	{
		return subscriberType;
	}

	public String getSubscriberTitle()
	{
		return subscriberTitle;
	}
}
