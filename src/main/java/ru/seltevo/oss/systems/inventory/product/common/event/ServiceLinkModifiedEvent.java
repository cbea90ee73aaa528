package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Изменён список сервисов, привязанных к спецификации продукта.
 */
@XmlRootElement
public class ServiceLinkModifiedEvent
	extends Event
{
	private int productSpecId;
	private List<ProductSpecServiceLink> linkList;

	protected ServiceLinkModifiedEvent()
	{
		super();
	}

	public ServiceLinkModifiedEvent( int moduleId, int userId, int productSpecId, List<ProductSpecServiceLink> linkList )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.productSpecId = productSpecId;
		this.linkList = linkList;
	}

	public int getProductSpecId()
	{
		return productSpecId;
	}

	public List<ProductSpecServiceLink> getLinkList()
	{
		return linkList;
	}
}
