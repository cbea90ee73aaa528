package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * IP-ресурс категории изменён или удалён; получатели перечитывают ресурс.
 */
@XmlRootElement
public class IpResourceModifiedEvent
	extends Event
{
	private int ipResourceCategoryId;
	private int ipResourceId;

	protected IpResourceModifiedEvent()
	{
		super();
	}

	public IpResourceModifiedEvent( int moduleId, int userId, int ipResourceCategoryId, int ipResourceId )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.ipResourceCategoryId = ipResourceCategoryId;
		this.ipResourceId = ipResourceId;
	}

	public int getIpResourceCategoryId()
	{
		return ipResourceCategoryId;
	}

	public int getIpResourceId()
	{
		return ipResourceId;
	}
}
