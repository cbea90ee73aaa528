package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * Изменение страны в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class CountryModifiedEvent
	extends Event
{
	private Country oldItem;
	private Country newItem;

	protected CountryModifiedEvent()
	{
		super();
	}

	public CountryModifiedEvent( int moduleId, int userId, Country oldItem, Country newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public Country getOldItem()
	{
		return oldItem;
	}

	public Country getNewItem()
	{
		return newItem;
	}
}
