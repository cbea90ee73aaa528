package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Предложение продукта договору: спецификация, доступные режимы активации с ценами и признак доступности.
 */
public class ProductOffering
{
	private ProductSpec productSpec;
	private List<ProductOfferingActivationMode> activationModeList = new ArrayList<>();
	private boolean enable;

	public ProductSpec getProductSpec()
	{
		return productSpec;
	}

	public void setProductSpec( ProductSpec productSpec )
	{
		this.productSpec = productSpec;
	}

	@XmlElement
	public List<ProductOfferingActivationMode> getActivationModeList()
	{
		return activationModeList;
	}

	public void setActivationModeList( List<ProductOfferingActivationMode> activationModeList )
	{
		this.activationModeList = activationModeList;
	}

	@XmlAttribute
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable( boolean enable )
	{
		this.enable = enable;
	}

	public static Builder builder()
	{
		return new Builder( new ProductOffering() );
	}

	public static class Builder
	{
		private final ProductOffering result;

		private Builder( ProductOffering result )
		{
			this.result = result;
		}

		public Builder setProductSpec( ProductSpec value )
		{
			result.setProductSpec( value );
			return this;
		}

		public Builder setActivationModeList( List<ProductOfferingActivationMode> value )
		{
			result.setActivationModeList( value );
			return this;
		}

		public Builder setEnable( boolean value )
		{
			result.setEnable( value );
			return this;
		}

		public ProductOffering build()
		{
			return result;
		}
	}
}
