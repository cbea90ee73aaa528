package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Диапазон VLAN категории в период.
 */
public class VlanResource
	extends IdTitle
{
	private int vlanFrom;
	private int vlanTo;
	private Date dateFrom;
	private Date dateTo;
	private String comment;
	private int categoryId;

	@XmlAttribute
	public int getVlanFrom()
	{
		return vlanFrom;
	}

	public void setVlanFrom( int vlanFrom )
	{
		this.vlanFrom = vlanFrom;
	}

	@XmlAttribute
	public int getVlanTo()
	{
		return vlanTo;
	}

	public void setVlanTo( int vlanTo )
	{
		this.vlanTo = vlanTo;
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
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId( int categoryId )
	{
		this.categoryId = categoryId;
	}
}
