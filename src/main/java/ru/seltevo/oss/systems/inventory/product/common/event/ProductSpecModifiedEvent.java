package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Изменение справочника спецификаций продуктов (и режимов активации).
 */
@XmlRootElement
public class ProductSpecModifiedEvent
	extends DirectoryItemModifiedEvent<ProductSpec>
{
	public ProductSpecModifiedEvent()
	{
		super( 0, 0, null, null );
	}

	public ProductSpecModifiedEvent( int moduleId, int userId, ProductSpec oldValue, ProductSpec newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
