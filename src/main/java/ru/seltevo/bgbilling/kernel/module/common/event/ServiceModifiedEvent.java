package ru.seltevo.bgbilling.kernel.module.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Изменение услуги модуля в справочнике: старое значение (null - добавление) и новое (null - удаление).
 */
public class ServiceModifiedEvent
	extends Event
{
	private Service oldItem;
	private Service newItem;

	protected ServiceModifiedEvent()
	{
		super();
	}

	public ServiceModifiedEvent( int moduleId, int userId, Service oldItem, Service newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public Service getOldItem()
	{
		return oldItem;
	}

	public Service getNewItem()
	{
		return newItem;
	}
}
