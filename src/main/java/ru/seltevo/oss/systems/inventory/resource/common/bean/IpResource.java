package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * IP-ресурс категории: диапазон адресов (или подсеть), период действия и параметры сети.
 */
public class IpResource
	extends Id
{
	private int categoryId;
	private byte[] addressFrom;
	private byte[] addressTo;
	private short prefixLength;
	private Date dateFrom;
	private Date dateTo;
	private String subnetMask;
	private String router;
	private String dns;
	private boolean reserveStart;
	private boolean reserveEnd;
	private String config;
	private String comment;

	@XmlAttribute
	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId( int categoryId )
	{
		this.categoryId = categoryId;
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
	public short getPrefixLength()
	{
		return prefixLength;
	}

	public void setPrefixLength( short prefixLength )
	{
		this.prefixLength = prefixLength;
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
	public String getSubnetMask()
	{
		return subnetMask;
	}

	public void setSubnetMask( String subnetMask )
	{
		this.subnetMask = subnetMask;
	}

	@XmlAttribute
	public String getRouter()
	{
		return router;
	}

	public void setRouter( String router )
	{
		this.router = router;
	}

	@XmlAttribute
	public String getDns()
	{
		return dns;
	}

	public void setDns( String dns )
	{
		this.dns = dns;
	}

	@XmlAttribute
	public boolean isReserveStart()
	{
		return reserveStart;
	}

	public void setReserveStart( boolean reserveStart )
	{
		this.reserveStart = reserveStart;
	}

	@XmlAttribute
	public boolean isReserveEnd()
	{
		return reserveEnd;
	}

	public void setReserveEnd( boolean reserveEnd )
	{
		this.reserveEnd = reserveEnd;
	}

	@XmlAttribute
	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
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

	public static Builder builder()
	{
		return new Builder( new IpResource() );
	}

	public static class Builder
	{
		private final IpResource result;

		private Builder( IpResource result )
		{
			this.result = result;
		}

		public Builder setCategoryId( int value )
		{
			result.setCategoryId( value );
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

		public Builder setPrefixLength( short value )
		{
			result.setPrefixLength( value );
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

		public Builder setSubnetMask( String value )
		{
			result.setSubnetMask( value );
			return this;
		}

		public Builder setRouter( String value )
		{
			result.setRouter( value );
			return this;
		}

		public Builder setDns( String value )
		{
			result.setDns( value );
			return this;
		}

		public Builder setReserveStart( boolean value )
		{
			result.setReserveStart( value );
			return this;
		}

		public Builder setReserveEnd( boolean value )
		{
			result.setReserveEnd( value );
			return this;
		}

		public Builder setConfig( String value )
		{
			result.setConfig( value );
			return this;
		}

		public Builder setComment( String value )
		{
			result.setComment( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public IpResource build()
		{
			return result;
		}
	}
}
