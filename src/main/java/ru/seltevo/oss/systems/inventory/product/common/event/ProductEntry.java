package ru.seltevo.oss.systems.inventory.product.common.event;

import java.io.Serializable;

import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Изменение продукта для передачи устройству: продукт до и после изменения и состояния продукта
 * на устройстве до и после (1 - подключён, 0 - отключён).
 */
public class ProductEntry
	implements Serializable
{
	private Product oldProduct;
	private Product newProduct;
	private short oldState;
	private short newState;

	protected ProductEntry()
	{
	}

	public ProductEntry( Product oldProduct, Product newProduct, short oldState, short newState )
	{
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
		this.oldState = oldState;
		this.newState = newState;
	}

	public Product getOldProduct()
	{
		return oldProduct;
	}

	public Product getNewProduct()
	{
		return newProduct;
	}

	public short getOldState()
	{
		return oldState;
	}

	public short getNewState()
	{
		return newState;
	}
}
