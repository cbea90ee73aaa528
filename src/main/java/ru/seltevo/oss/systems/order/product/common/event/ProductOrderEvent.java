package ru.seltevo.oss.systems.order.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Заказ продукта договора: 1 - активация, 2 - деактивация, 4 - повторная активация. Обработчик
 * может изменить или заменить новый продукт либо отклонить заказ, сбросив process и указав
 * сообщение.
 */
@XmlRootElement
public class ProductOrderEvent
	extends QueueEvent
{
	public static final int ACTIVATE = 1;
	public static final int DEACTIVATE = 2;
	public static final int REACTIVATE = 4;

	private int type;
	private boolean customer;
	private ProductSpec productSpec;
	private ProductSpecActivationMode activationMode;
	private Product oldProduct;
	private Product newProduct;
	private boolean sync;
	private boolean process;
	private String message;

	protected ProductOrderEvent()
	{
		super();
	}

	public ProductOrderEvent( int type, int contractId, int userId, boolean customer, ProductSpec productSpec, ProductSpecActivationMode activationMode,
							  Product oldProduct, Product newProduct, boolean sync, boolean process )
	{
		super( productSpec != null ? productSpec.getModuleId() : 0, NO_PLUGIN, contractId, userId );
		this.type = type;
		this.customer = customer;
		this.productSpec = productSpec;
		this.activationMode = activationMode;
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
		this.sync = sync;
		this.process = process;
	}

	public int getType()
	{
		return type;
	}

	public boolean isCustomer()
	{
		return customer;
	}

	public ProductSpec getProductSpec()
	{
		return productSpec;
	}

	public ProductSpecActivationMode getActivationMode()
	{
		return activationMode;
	}

	public Product getOldProduct()
	{
		return oldProduct;
	}

	public Product getNewProduct()
	{
		return newProduct;
	}

	public void setNewProduct( Product newProduct )
	{
		this.newProduct = newProduct;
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
