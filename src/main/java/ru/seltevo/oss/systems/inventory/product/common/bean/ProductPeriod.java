package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Период действия продукта договора.
 */
public class ProductPeriod
	extends Id
{
	private int contractId;
	private int accountId;
	private int productSpecId;
	private int productId;
	private Date activationTime;
	private Date timeFrom;
	private Date timeTo;
	private Date prolongationTime;
	private int flags;
	private int version;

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
	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId( int accountId )
	{
		this.accountId = accountId;
	}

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
	public int getProductId()
	{
		return productId;
	}

	public void setProductId( int productId )
	{
		this.productId = productId;
	}

	@XmlAttribute
	public Date getActivationTime()
	{
		return activationTime;
	}

	public void setActivationTime( Date activationTime )
	{
		this.activationTime = activationTime;
	}

	@XmlAttribute
	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public void setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
	}

	@XmlAttribute
	public Date getTimeTo()
	{
		return timeTo;
	}

	public void setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
	}

	@XmlAttribute
	public Date getProlongationTime()
	{
		return prolongationTime;
	}

	public void setProlongationTime( Date prolongationTime )
	{
		this.prolongationTime = prolongationTime;
	}

	@XmlAttribute
	public int getFlags()
	{
		return flags;
	}

	public void setFlags( int flags )
	{
		this.flags = flags;
	}

	@XmlAttribute
	public int getVersion()
	{
		return version;
	}

	public void setVersion( int version )
	{
		this.version = version;
	}

	public static Builder builder()
	{
		return new Builder( new ProductPeriod() );
	}

	public static class Builder
	{
		private final ProductPeriod result;

		private Builder( ProductPeriod result )
		{
			this.result = result;
		}

		public Builder setContractId( int value )
		{
			result.setContractId( value );
			return this;
		}

		public Builder setAccountId( int value )
		{
			result.setAccountId( value );
			return this;
		}

		public Builder setProductSpecId( int value )
		{
			result.setProductSpecId( value );
			return this;
		}

		public Builder setProductId( int value )
		{
			result.setProductId( value );
			return this;
		}

		public Builder setActivationTime( Date value )
		{
			result.setActivationTime( value );
			return this;
		}

		public Builder setTimeFrom( Date value )
		{
			result.setTimeFrom( value );
			return this;
		}

		public Builder setTimeTo( Date value )
		{
			result.setTimeTo( value );
			return this;
		}

		public Builder setProlongationTime( Date value )
		{
			result.setProlongationTime( value );
			return this;
		}

		public Builder setFlags( int value )
		{
			result.setFlags( value );
			return this;
		}

		public Builder setVersion( int value )
		{
			result.setVersion( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public ProductPeriod build()
		{
			return result;
		}
	}
}
