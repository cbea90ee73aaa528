package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Выделение адресов IP-ресурса абоненту в период.
 */
public class IpResourceSubscription
	extends Id
{
	private int ipResourseId;
	private byte[] addressFrom;
	private byte[] addressTo;
	private Date dateFrom;
	private Date dateTo;
	private int subscriberId;
	private String subscriberTitle;

	@XmlAttribute
	public int getIpResourseId()
	{
		return ipResourseId;
	}

	public void setIpResourseId( int ipResourseId )
	{
		this.ipResourseId = ipResourseId;
	}

	public byte[] getAddressFrom()
	{
		return addressFrom;
	}

	public void setAddressFrom( byte[] addressFrom )
	{
		this.addressFrom = addressFrom;
	}

	public byte[] getAddressTo()
	{
		return addressTo;
	}

	public void setAddressTo( byte[] addressTo )
	{
		this.addressTo = addressTo;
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

	public static Builder builder()
	{
		return new Builder( new IpResourceSubscription() );
	}

	public static class Builder
	{
		private final IpResourceSubscription result;

		private Builder( IpResourceSubscription result )
		{
			this.result = result;
		}

		public Builder setIpResourseId( int value )
		{
			result.setIpResourseId( value );
			return this;
		}

		public Builder setAddressFrom( byte[] value )
		{
			result.setAddressFrom( value );
			return this;
		}

		public Builder setAddressTo( byte[] value )
		{
			result.setAddressTo( value );
			return this;
		}

		public Builder setDateFrom( Date value )
		{
			result.setDateFrom( value );
			return this;
		}

		public Builder setDateTo( Date value )
		{
			result.setDateTo( value );
			return this;
		}

		public Builder setSubscriberId( int value )
		{
			result.setSubscriberId( value );
			return this;
		}

		public Builder setSubscriberTitle( String value )
		{
			result.setSubscriberTitle( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public IpResourceSubscription build()
		{
			return result;
		}
	}
}
