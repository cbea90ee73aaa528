package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.seltevo.common.model.Id;

/**
 * Помечает бин как элемент справочника.
 * <p>
 * serviceClass - веб-сервис, через который клиент получает справочник
 * (методы &lt;bean&gt;Get, &lt;bean&gt;List, &lt;bean&gt;Update, &lt;bean&gt;Delete);
 * eventClass - событие об изменении элемента справочника (наследник DirectoryItemModifiedEvent);
 * deletePrefix - префикс имени класса, отбрасываемый при построении имён методов.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectoryItem
{
	Class<?> serviceClass() default Object.class;

	Class<? extends DirectoryItemModifiedEvent<?>> eventClass() default NoEvent.class;

	String deletePrefix() default "";

	/**
	 * Значение по умолчанию для eventClass: справочник без события изменения.
	 */
	final class NoEvent
		extends DirectoryItemModifiedEvent<Id>
	{
		private static final long serialVersionUID = 1L;

		private NoEvent()
		{
			super();
		}
	}
}
