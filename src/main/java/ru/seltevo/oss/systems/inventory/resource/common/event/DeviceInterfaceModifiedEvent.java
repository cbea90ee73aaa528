package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

/**
 * Интерфейс устройства изменён: старое значение (null - добавление) и новое (null - удаление).
 */
@XmlRootElement
public class DeviceInterfaceModifiedEvent
	extends Event
{
	private DeviceInterface oldValue;
	private DeviceInterface newValue;

	protected DeviceInterfaceModifiedEvent()
	{
		super();
	}

	public DeviceInterfaceModifiedEvent( int moduleId, int userId, DeviceInterface oldValue, DeviceInterface newValue )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, userId );
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public DeviceInterface getOldValue()
	{
		return oldValue;
	}

	public DeviceInterface getNewValue()
	{
		return newValue;
	}
}
