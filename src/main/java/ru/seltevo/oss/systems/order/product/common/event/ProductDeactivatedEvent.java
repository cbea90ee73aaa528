package ru.seltevo.oss.systems.order.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Продукт договора деактивирован (заказ деактивации обработан и сохранён).
 */
@XmlRootElement
public class ProductDeactivatedEvent
	extends Event
{
	private int productId;
	private int productSpecId;
	private int accountId;

	protected ProductDeactivatedEvent()
	{
		super();
	}

	public ProductDeactivatedEvent( int productId, int productSpecId, int accountId, int contractId, int userId, int moduleId )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		this.productId = productId;
		this.productSpecId = productSpecId;
		this.accountId = accountId;
	}

	public int getProductId()
	{
		return productId;
	}

	public int getProductSpecId()
	{
		return productSpecId;
	}

	public int getAccountId()
	{
		return accountId;
	}
}
