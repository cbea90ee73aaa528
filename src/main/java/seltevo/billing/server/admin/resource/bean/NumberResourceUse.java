package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Использование номерного ресурса договором за период (таблица number_resource_use_MID), возможно с резервом номера до даты.
 */
public class NumberResourceUse
{
	private int resourceId;
	private int contractId;
	private String contractTitle;
	private String contractComment;
	private Date dateFrom;
	private Date dateTo;
	private Date dateReserve;
	private String comment;
	private int userId;

	public int getResourceId()
	{
		return resourceId;
	}

	public void setResourceId( int resourceId )
	{
		this.resourceId = resourceId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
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

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
