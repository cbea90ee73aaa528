package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Запрос перед изменением периода продукта договора.
 */
@XmlRootElement
public class ProductPeriodModifyEvent
	extends QueueEvent
{
	private ProductSpec productSpec;
	private Product product;
	private ProductPeriod oldProductPeriod;
	private ProductPeriod newProductPeriod;
	private boolean process = true;
	private String message;

	protected ProductPeriodModifyEvent()
	{
		super();
	}

	public ProductPeriodModifyEvent( int moduleId, int contractId, int userId, ProductSpec productSpec, Product product, ProductPeriod oldProductPeriod,
									 ProductPeriod newProductPeriod )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		this.productSpec = productSpec;
		this.product = product;
		this.oldProductPeriod = oldProductPeriod;
		this.newProductPeriod = newProductPeriod;
	}

	public ProductSpec getProductSpec()
	{
		return productSpec;
	}

	public Product getProduct()
	{
		return product;
	}

	public ProductPeriod getOldProductPeriod()
	{
		return oldProductPeriod;
	}

	public ProductPeriod getNewProductPeriod()
	{
		return newProductPeriod;
	}

	public boolean isProcess()
	{
		return process;
	}

	public void setProcess( boolean process )
	{
		this.process = process;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}
}
