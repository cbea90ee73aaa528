package ru.seltevo.bgbilling.modules.voice.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;

/**
 * Устройства модуля телефонии.
 */
@WebService
public interface VoiceDeviceService
{
	/**
	 * Устройство по коду, null - не найдено.
	 */
	public Device<?, ?> deviceGet( @WebParam(name = "id") int id )
		throws Exception;
}
