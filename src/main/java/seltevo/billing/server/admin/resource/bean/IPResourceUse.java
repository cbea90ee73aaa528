package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Использование адресов ip1-ip2 IP-ресурса договором за период (таблица ip_resource_use_MID).
 */
public class IPResourceUse
{
	private int resourceId;
	private int contractId;
	private String contractTitle;
	private String contractComment;
	private long ip1;
	private long ip2;
	private Date dateFrom;
	private Date dateTo;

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

	public long getIp1()
	{
		return ip1;
	}

	public void setIp1( long ip1 )
	{
		this.ip1 = ip1;
	}

	public long getIp2()
	{
		return ip2;
	}

	public void setIp2( long ip2 )
	{
		this.ip2 = ip2;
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
}
