package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Продукт договора изменён: старое значение (null - добавление) и новое (null - удаление).
 */
@XmlRootElement
public class ProductModifiedEvent
	extends Event
{
	private Product oldProduct;
	private Product newProduct;

	protected ProductModifiedEvent()
	{
		super();
	}

	public ProductModifiedEvent( int moduleId, int contractId, int userId, Product oldProduct, Product newProduct )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
	}

	public Product getOldProduct()
	{
		return oldProduct;
	}

	public Product getNewProduct()
	{
		return newProduct;
	}
}
