package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Привязка сервиса (спецификации сервиса) к спецификации продукта на период.
 */
public class ProductSpecServiceLink
	extends Id
{
	private int productSpecId;
	private int serviceSpecId;
	private Date dateFrom;
	private Date dateTo;
	private String comment;

	@XmlAttribute
	public int getProductSpecId()
	{
		return productSpecId;
	}

	public void setProductSpecId( int productSpecId )
	{
		this.productSpecId = productSpecId;
	}

	@XmlAttribute
	public int getServiceSpecId()
	{
		return serviceSpecId;
	}

	public void setServiceSpecId( int serviceSpecId )
	{
		this.serviceSpecId = serviceSpecId;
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
}
