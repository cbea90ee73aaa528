package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * Изменение квартала в справочнике адресов: старое значение (null - добавление) и новое.
 */
@XmlRootElement
public class QuarterModifiedEvent
	extends Event
{
	private Quarter oldItem;
	private Quarter newItem;

	protected QuarterModifiedEvent()
	{
		super();
	}

	public QuarterModifiedEvent( int moduleId, int userId, Quarter oldItem, Quarter newItem )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldItem = oldItem;
		this.newItem = newItem;
	}

	public Quarter getOldItem()
	{
		return oldItem;
	}

	public Quarter getNewItem()
	{
		return newItem;
	}
}
