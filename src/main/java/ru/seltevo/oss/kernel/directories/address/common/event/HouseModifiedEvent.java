package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Изменение дома в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class HouseModifiedEvent
	extends Event
{
	private House oldItem;
	private House newItem;

	protected HouseModifiedEvent()
	{
		super();
	}

	public HouseModifiedEvent( int moduleId, int userId, House oldItem, House newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public House getOldItem()
	{
		return oldItem;
	}

	public House getNewItem()
	{
		return newItem;
	}
}
