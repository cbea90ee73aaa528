package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Запрос перед изменением продукта договора: обработчик может запретить изменение, сбросив
 * process и указав сообщение.
 */
@XmlRootElement
public class ProductModifyEvent
	extends QueueEvent
{
	private ProductSpec productSpec;
	private Product oldProduct;
	private Product newProduct;
	private boolean sync;
	private boolean process;
	private String message;

	protected ProductModifyEvent()
	{
		super();
	}

	public ProductModifyEvent( int contractId, int userId, ProductSpec productSpec, Product oldProduct, Product newProduct, boolean sync, boolean process )
	{
		super( productSpec != null ? productSpec.getModuleId() : 0, NO_PLUGIN, contractId, userId );
		this.productSpec = productSpec;
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
		this.sync = sync;
		this.process = process;
	}

	public ProductSpec getProductSpec()
	{
		return productSpec;
	}

	public Product getOldProduct()
	{
		return oldProduct;
	}

	public Product getNewProduct()
	{
		return newProduct;
	}

	public boolean isSync()
	{
		return sync;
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
