package ru.seltevo.oss.systems.inventory.resource.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип устройства.
 */
public class DeviceType
	extends IdTitle
{
}
