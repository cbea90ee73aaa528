package ru.seltevo.bgbilling.modules.inet.common.bean;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Устройство модуля Inet в дереве устройств (инвентаризации).
 */
@XmlRootElement
public class InvDevice
	extends Device<InvDevice, DeviceType>
{
}
