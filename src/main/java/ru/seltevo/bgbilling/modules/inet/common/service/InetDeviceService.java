package ru.seltevo.bgbilling.modules.inet.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.modules.inet.common.bean.InetDevice;
import ru.seltevo.bgbilling.modules.inet.common.bean.InvDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * Устройства модуля Inet.
 */
@WebService
public interface InetDeviceService
	extends DeviceService<InvDevice, DeviceType>
{
	/**
	 * Устройство модуля Inet, null - не найдено.
	 */
	public InetDevice inetDeviceGet( @WebParam(name = "id") int id )
		throws Exception;

	/**
	 * Должны ли названия интерфейсов устройств этого типа быть уникальными
	 * (иначе название интерфейса можно менять).
	 */
	public boolean isUniqueInterface( @WebParam(name = "deviceTypeId") int deviceTypeId )
		throws Exception;
}
