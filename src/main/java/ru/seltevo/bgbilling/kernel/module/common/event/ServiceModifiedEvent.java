package ru.seltevo.bgbilling.kernel.module.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Изменение услуги модуля в справочнике: старое значение (null - добавление) и новое (null - удаление).
 */
@XmlRootElement
public class ServiceModifiedEvent
	extends DirectoryItemModifiedEvent<Service>
{
	public ServiceModifiedEvent()
	{
		super( 0, 0, null, null );
	}

	public ServiceModifiedEvent( int moduleId, int userId, Service oldValue, Service newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
