package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Диапазон телефонных номеров категории в период.
 */
public class PhoneResource
	extends Id
{
	private long phoneFrom;
	private long phoneTo;
	private Date dateFrom;
	private Date dateTo;
	private String comment;
	private int categoryId;

	public PhoneResource()
	{
	}

	public PhoneResource( int id )
	{
		this.id = id;
	}

	@XmlAttribute
	public long getPhoneFrom()
	{
		return phoneFrom;
	}

	public PhoneResource setPhoneFrom( long phoneFrom )
	{
		this.phoneFrom = phoneFrom;
		return this;
	}

	@XmlAttribute
	public long getPhoneTo()
	{
		return phoneTo;
	}

	public PhoneResource setPhoneTo( long phoneTo )
	{
		this.phoneTo = phoneTo;
		return this;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public PhoneResource setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public PhoneResource setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public PhoneResource setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	@XmlAttribute
	public int getCategoryId()
	{
		return categoryId;
	}

	public PhoneResource setCategoryId( int categoryId )
	{
		this.categoryId = categoryId;
		return this;
	}
}
