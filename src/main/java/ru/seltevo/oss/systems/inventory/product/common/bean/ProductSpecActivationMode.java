package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации продукта: длительность периода (periodMode = единица + начало*10 + конец*100, periodAmount единиц), режимы деактивации и повторной активации.
 */
public class ProductSpecActivationMode
	extends IdTitle
	implements Cloneable
{
	private int moduleId;
	private Date dateFrom;
	private Date dateTo;
	private int periodMode;
	private int periodAmount;
	private int deactivationMode;
	private int reactivationMode;

	@XmlAttribute
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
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
	public int getPeriodMode()
	{
		return periodMode;
	}

	public void setPeriodMode( int periodMode )
	{
		this.periodMode = periodMode;
	}

	@XmlAttribute
	public int getPeriodAmount()
	{
		return periodAmount;
	}

	public void setPeriodAmount( int periodAmount )
	{
		this.periodAmount = periodAmount;
	}

	@XmlAttribute
	public int getDeactivationMode()
	{
		return deactivationMode;
	}

	public void setDeactivationMode( int deactivationMode )
	{
		this.deactivationMode = deactivationMode;
	}

	@XmlAttribute
	public int getReactivationMode()
	{
		return reactivationMode;
	}

	public void setReactivationMode( int reactivationMode )
	{
		this.reactivationMode = reactivationMode;
	}

	/**
	 * Разбирает код режима периода на единицу, начало и конец периода.
	 */
	public static int[] mode( int periodMode )
	{
		return new int[] { periodMode % 10, periodMode / 10 % 10, periodMode / 100 % 10 };
	}

	@Override
	public ProductSpecActivationMode clone()
	{
		try
		{
			return (ProductSpecActivationMode)super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static Builder builder()
	{
		return new Builder( new ProductSpecActivationMode() );
	}

	public static class Builder
	{
		private final ProductSpecActivationMode result;

		private Builder( ProductSpecActivationMode result )
		{
			this.result = result;
		}

		public Builder setModuleId( int value )
		{
			result.setModuleId( value );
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

		public Builder setPeriodMode( int value )
		{
			result.setPeriodMode( value );
			return this;
		}

		public Builder setPeriodAmount( int value )
		{
			result.setPeriodAmount( value );
			return this;
		}

		public Builder setDeactivationMode( int value )
		{
			result.setDeactivationMode( value );
			return this;
		}

		public Builder setReactivationMode( int value )
		{
			result.setReactivationMode( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public Builder setTitle( String value )
		{
			result.setTitle( value );
			return this;
		}

		public ProductSpecActivationMode build()
		{
			return result;
		}
	}
}
