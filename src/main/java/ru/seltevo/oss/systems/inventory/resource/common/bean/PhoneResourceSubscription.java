package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Выделение телефонного номера абоненту в период.
 */
public class PhoneResourceSubscription
	extends Id
{
	private int phoneResourseId;
	private long phone;
	private Date dateFrom;
	private Date dateTo;
	private int subscriberId;
	private String subscriberTitle;

	@XmlAttribute
	public int getPhoneResourseId()
	{
		return phoneResourseId;
	}

	public void setPhoneResourseId( int phoneResourseId )
	{
		this.phoneResourseId = phoneResourseId;
	}

	@XmlAttribute
	public long getPhone()
	{
		return phone;
	}

	public void setPhone( long phone )
	{
		this.phone = phone;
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
