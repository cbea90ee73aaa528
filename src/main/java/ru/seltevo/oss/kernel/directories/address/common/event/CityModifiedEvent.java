package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * Изменение города в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class CityModifiedEvent
	extends Event
{
	private City oldItem;
	private City newItem;

	protected CityModifiedEvent()
	{
		super();
	}

	public CityModifiedEvent( int moduleId, int userId, City oldItem, City newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public City getOldItem()
	{
		return oldItem;
	}

	public City getNewItem()
	{
		return newItem;
	}
}
