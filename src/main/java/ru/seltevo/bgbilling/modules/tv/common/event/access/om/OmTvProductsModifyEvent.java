package ru.seltevo.bgbilling.modules.tv.common.event.access.om;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductEntry;

/**
 * Запрос менеджеру заказов (OM) модуля ТВ: изменить продукты аккаунта на его устройстве.
 */
public class OmTvProductsModifyEvent
	extends Event
{
	private int deviceId;
	private int accountId;
	private List<ProductEntry> productEntries;
	@XmlTransient
	private Serializable data;

	protected OmTvProductsModifyEvent()
	{
		super();
	}

	/**
	 * @param data дополнительные данные для обработчика, может быть null
	 */
	public OmTvProductsModifyEvent( int moduleId, int contractId, int userId, int deviceId, int accountId,
									List<ProductEntry> productEntries, Serializable data )
	{
		super( moduleId, NO_PLUGIN, contractId, userId );
		this.deviceId = deviceId;
		this.accountId = accountId;
		this.productEntries = productEntries;
		this.data = data;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public List<ProductEntry> getProductEntries()
	{
		return productEntries;
	}

	public Serializable getData()
	{
		return data;
	}
}
