package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * Изменение района в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class AreaModifiedEvent
	extends Event
{
	private Area oldItem;
	private Area newItem;

	protected AreaModifiedEvent()
	{
		super();
	}

	public AreaModifiedEvent( int moduleId, int userId, Area oldItem, Area newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public Area getOldItem()
	{
		return oldItem;
	}

	public Area getNewItem()
	{
		return newItem;
	}
}
