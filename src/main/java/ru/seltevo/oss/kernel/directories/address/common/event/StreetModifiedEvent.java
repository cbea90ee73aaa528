package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Изменение улицы в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class StreetModifiedEvent
	extends Event
{
	private Street oldItem;
	private Street newItem;

	protected StreetModifiedEvent()
	{
		super();
	}

	public StreetModifiedEvent( int moduleId, int userId, Street oldItem, Street newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public Street getOldItem()
	{
		return oldItem;
	}

	public Street getNewItem()
	{
		return newItem;
	}
}
