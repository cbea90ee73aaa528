package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Ресурс модуля: код, период действия и категория.
 */
public class Resource
{
	private int id;
	private Date dateFrom;
	private Date dateTo;
	private int categoryId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId( int categoryId )
	{
		this.categoryId = categoryId;
	}
}
