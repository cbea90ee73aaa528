package ru.seltevo.oss.systems.order.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;
import java.util.Set;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

/**
 * Запрос списка предложений продуктов договору (или тарифу, если договор не указан): обработчик
 * может изменить или заменить список предложений.
 */
@XmlRootElement
public class ProductOfferingListEvent
	extends QueueEvent
{
	private int accountId;
	private Date date;
	private Contract contract;
	private Set<Integer> tariffIds;
	private List<Product> activeProductList;
	private boolean availableOnly;
	private List<ProductOffering> productOfferingList;

	protected ProductOfferingListEvent()
	{
		super();
	}

	public ProductOfferingListEvent( int moduleId, int contractId, int accountId, int userId, Date time, Contract contract, Set<Integer> tariffIds,
									 List<Product> activeProductList, boolean availableOnly, List<ProductOffering> productOfferingList )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		this.accountId = accountId;
		this.date = time;
		this.contract = contract;
		this.tariffIds = tariffIds;
		this.activeProductList = activeProductList;
		this.availableOnly = availableOnly;
		this.productOfferingList = productOfferingList;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public Date getDate()
	{
		return date;
	}

	public Contract getContract()
	{
		return contract;
	}

	public Set<Integer> getTariffIds()
	{
		return tariffIds;
	}

	public List<Product> getActiveProductList()
	{
		return activeProductList;
	}

	public boolean isAvailableOnly()
	{
		return availableOnly;
	}

	public List<ProductOffering> getProductOfferingList()
	{
		return productOfferingList;
	}

	public void setProductOfferingList( List<ProductOffering> productOfferingList )
	{
		this.productOfferingList = productOfferingList;
	}
}
