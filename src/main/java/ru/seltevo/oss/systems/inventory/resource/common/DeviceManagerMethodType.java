package ru.seltevo.oss.systems.inventory.resource.common;

/**
 * Объект, к которому применим метод менеджера устройства.
 */
public enum DeviceManagerMethodType
{
	/**
	 * Устройство (команда контекстного меню дерева устройств).
	 */
	DEVICE
}
