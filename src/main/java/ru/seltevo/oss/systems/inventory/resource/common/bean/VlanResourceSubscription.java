package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Выделение VLAN абоненту в период.
 */
public class VlanResourceSubscription
	extends Id
{
	private int vlanResourseId;
	private int vlan;
	private Date dateFrom;
	private Date dateTo;
	private short subscriberType;
	private int subscriberId;
	private String subscriberTitle;

	@XmlAttribute
	public int getVlanResourseId()
	{
		return vlanResourseId;
	}

	public void setVlanResourseId( int vlanResourseId )
	{
		this.vlanResourseId = vlanResourseId;
	}

	@XmlAttribute
	public int getVlan()
	{
		return vlan;
	}

	public void setVlan( int vlan )
	{
		this.vlan = vlan;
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
	public short getSubscriberType()
	{
		return subscriberType;
	}

	public void setSubscriberType( short subscriberType )
	{
		this.subscriberType = subscriberType;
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
