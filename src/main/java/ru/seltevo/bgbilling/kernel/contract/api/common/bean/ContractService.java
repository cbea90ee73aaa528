package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Услуга, подключенная к договору на период.
 */
public class ContractService extends Id implements Serializable, Cloneable
{
	private int contractId;

	private int serviceId;

	private String serviceTitle;

	private Date dateFrom;

	private Date dateTo;

	private String comment = "";

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public int getServiceId()
	{
		return serviceId;
	}

	public void setServiceId( int serviceId )
	{
		this.serviceId = serviceId;
	}

	@XmlAttribute
	public String getServiceTitle()
	{
		return serviceTitle;
	}

	public void setServiceTitle( String serviceTitle )
	{
		this.serviceTitle = serviceTitle;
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

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch( CloneNotSupportedException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractService result = new ContractService();

		private Builder()
		{
		}

		public Builder setId( int id )
		{
			result.id = id;
			return this;
		}

		public Builder setContractId( int contractId )
		{
			result.contractId = contractId;
			return this;
		}

		public Builder setServiceId( int serviceId )
		{
			result.serviceId = serviceId;
			return this;
		}

		public Builder setServiceTitle( String serviceTitle )
		{
			result.serviceTitle = serviceTitle;
			return this;
		}

		public Builder setDateFrom( Date dateFrom )
		{
			result.dateFrom = dateFrom;
			return this;
		}

		public Builder setDateTo( Date dateTo )
		{
			result.dateTo = dateTo;
			return this;
		}

		public Builder setComment( String comment )
		{
			result.comment = comment;
			return this;
		}

		public ContractService build()
		{
			return result;
		}
	}
}
