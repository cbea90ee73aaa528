package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;

/**
 * Режим активации в предложении продукта с ценой активации.
 */
public class ProductOfferingActivationMode
{
	private ProductSpecActivationMode activationMode;
	private BigDecimal price;

	public ProductOfferingActivationMode()
	{
	}

	public ProductOfferingActivationMode( ProductSpecActivationMode activationMode, BigDecimal price )
	{
		this.activationMode = activationMode;
		this.price = price;
	}

	public ProductSpecActivationMode getActivationMode()
	{
		return activationMode;
	}

	public void setActivationMode( ProductSpecActivationMode activationMode )
	{
		this.activationMode = activationMode;
	}

	@XmlAttribute
	public BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice( BigDecimal price )
	{
		this.price = price;
	}
}
