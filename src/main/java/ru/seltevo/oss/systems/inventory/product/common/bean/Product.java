package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Id;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Продукт договора (подключённый экземпляр спецификации продукта) с периодом действия.
 */
public class Product
	extends Id
	implements Cloneable
{
	private int contractId;
	private int accountId;
	private int productSpecId;
	private Date timeFrom;
	private Date timeTo;
	private int activationModeId;
	private Date activationTime;
	private BigDecimal activationPrice;
	private Date deactivationTime;
	private int userId;
	private String deviceProductId;
	private short deviceState;
	private String comment;
	private String description;
	private String productSpecTitle;
	private Date subscriptionTimeFrom;
	private Date subscriptionTimeTo;
	private List<Service> serviceList;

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
	public int getActivationModeId()
	{
		return activationModeId;
	}

	public void setActivationModeId( int activationModeId )
	{
		this.activationModeId = activationModeId;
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
	public BigDecimal getActivationPrice()
	{
		return activationPrice;
	}

	public void setActivationPrice( BigDecimal activationPrice )
	{
		this.activationPrice = activationPrice;
	}

	@XmlAttribute
	public Date getDeactivationTime()
	{
		return deactivationTime;
	}

	public void setDeactivationTime( Date deactivationTime )
	{
		this.deactivationTime = deactivationTime;
	}

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	@XmlAttribute
	public String getDeviceProductId()
	{
		return deviceProductId;
	}

	public void setDeviceProductId( String deviceProductId )
	{
		this.deviceProductId = deviceProductId;
	}

	@XmlAttribute
	public short getDeviceState()
	{
		return deviceState;
	}

	public void setDeviceState( short deviceState )
	{
		this.deviceState = deviceState;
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
	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	@XmlAttribute
	public String getProductSpecTitle()
	{
		return productSpecTitle;
	}

	public void setProductSpecTitle( String productSpecTitle )
	{
		this.productSpecTitle = productSpecTitle;
	}

	@XmlAttribute
	public Date getSubscriptionTimeFrom()
	{
		return subscriptionTimeFrom;
	}

	public void setSubscriptionTimeFrom( Date subscriptionTimeFrom )
	{
		this.subscriptionTimeFrom = subscriptionTimeFrom;
	}

	@XmlAttribute
	public Date getSubscriptionTimeTo()
	{
		return subscriptionTimeTo;
	}

	public void setSubscriptionTimeTo( Date subscriptionTimeTo )
	{
		this.subscriptionTimeTo = subscriptionTimeTo;
	}

	@XmlElement
	public List<Service> getServiceList()
	{
		return serviceList;
	}

	public void setServiceList( List<Service> serviceList )
	{
		this.serviceList = serviceList;
	}

	@Override
	public Product clone()
	{
		try
		{
			return (Product)super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static Builder builder()
	{
		return new Builder( new Product() );
	}

	public static class Builder
	{
		private final Product result;

		private Builder( Product result )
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

		public Builder setActivationModeId( int value )
		{
			result.setActivationModeId( value );
			return this;
		}

		public Builder setActivationTime( Date value )
		{
			result.setActivationTime( value );
			return this;
		}

		public Builder setActivationPrice( BigDecimal value )
		{
			result.setActivationPrice( value );
			return this;
		}

		public Builder setDeactivationTime( Date value )
		{
			result.setDeactivationTime( value );
			return this;
		}

		public Builder setUserId( int value )
		{
			result.setUserId( value );
			return this;
		}

		public Builder setDeviceProductId( String value )
		{
			result.setDeviceProductId( value );
			return this;
		}

		public Builder setDeviceState( short value )
		{
			result.setDeviceState( value );
			return this;
		}

		public Builder setComment( String value )
		{
			result.setComment( value );
			return this;
		}

		public Builder setDescription( String value )
		{
			result.setDescription( value );
			return this;
		}

		public Builder setProductSpecTitle( String value )
		{
			result.setProductSpecTitle( value );
			return this;
		}

		public Builder setSubscriptionTimeFrom( Date value )
		{
			result.setSubscriptionTimeFrom( value );
			return this;
		}

		public Builder setSubscriptionTimeTo( Date value )
		{
			result.setSubscriptionTimeTo( value );
			return this;
		}

		public Builder setServiceList( List<Service> value )
		{
			result.setServiceList( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public Product build()
		{
			return result;
		}
	}
}
