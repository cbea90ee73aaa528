package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Период продукта договора изменён: старый период (null - добавление) и новый (null - удаление).
 */
@XmlRootElement
public class ProductPeriodModifiedEvent
	extends Event
{
	private int accountId;
	private int productSpecId;
	private int productId;
	private int productPeriodId;
	private Date oldProductPeriodTimeFrom;
	private Date oldProductPeriodTimeTo;
	private Date newProductPeriodTimeFrom;
	private Date newProductPeriodTimeTo;
	private Date prolongationTime;

	protected ProductPeriodModifiedEvent()
	{
		super();
	}

	public ProductPeriodModifiedEvent( int moduleId, int contractId, int userId, Product product, ProductPeriod oldProductPeriod, ProductPeriod newProductPeriod )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		ProductPeriod period = newProductPeriod != null ? newProductPeriod : oldProductPeriod;
		this.accountId = product != null ? product.getAccountId() : (period != null ? period.getAccountId() : 0);
		this.productSpecId = product != null ? product.getProductSpecId() : (period != null ? period.getProductSpecId() : 0);
		this.productId = product != null ? product.getId() : (period != null ? period.getProductId() : 0);
		if( period != null )
		{
			this.productPeriodId = period.getId();
			this.prolongationTime = period.getProlongationTime();
		}
		if( oldProductPeriod != null )
		{
			this.oldProductPeriodTimeFrom = oldProductPeriod.getTimeFrom();
			this.oldProductPeriodTimeTo = oldProductPeriod.getTimeTo();
		}
		if( newProductPeriod != null )
		{
			this.newProductPeriodTimeFrom = newProductPeriod.getTimeFrom();
			this.newProductPeriodTimeTo = newProductPeriod.getTimeTo();
		}
	}

	public int getAccountId()
	{
		return accountId;
	}

	public int getProductSpecId()
	{
		return productSpecId;
	}

	public int getProductId()
	{
		return productId;
	}

	public int getProductPeriodId()
	{
		return productPeriodId;
	}

	public Date getOldProductPeriodTimeFrom()
	{
		return oldProductPeriodTimeFrom;
	}

	public Date getOldProductPeriodTimeTo()
	{
		return oldProductPeriodTimeTo;
	}

	public Date getNewProductPeriodTimeFrom()
	{
		return newProductPeriodTimeFrom;
	}

	public Date getNewProductPeriodTimeTo()
	{
		return newProductPeriodTimeTo;
	}

	public Date getProlongationTime()
	{
		return prolongationTime;
	}
}
