package ru.seltevo.bgbilling.kernel.directory.api.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.model.Id;

/**
 * Событие изменения элемента справочника: старое и новое значения
 * (null в oldValue - добавление, null в newValue - удаление).
 *
 * @param <K>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DirectoryItemModifiedEvent<K extends Id>
	extends Event
{
	private K oldValue;
	private K newValue;

	protected DirectoryItemModifiedEvent()
	{
		super();
	}

	public DirectoryItemModifiedEvent( int moduleId, int userId, K oldValue, K newValue )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public K getOldValue()
	{
		return oldValue;
	}

	public K getNewValue()
	{
		return newValue;
	}
}
