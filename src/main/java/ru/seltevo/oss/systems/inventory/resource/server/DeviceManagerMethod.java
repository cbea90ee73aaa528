package ru.seltevo.oss.systems.inventory.resource.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.seltevo.oss.systems.inventory.resource.common.DeviceManagerMethodType;

/**
 * Отмечает метод менеджера устройства, который можно вызвать из интерфейса как команду.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DeviceManagerMethod
{
	/**
	 * Название команды.
	 */
	String title();

	/**
	 * К чему применима команда.
	 */
	DeviceManagerMethodType[] types() default { DeviceManagerMethodType.DEVICE };
}
