package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имена параметров фабричного метода или конструктора bean'а (по порядку аргументов),
 * значения которых берутся из параметров bean'а в конфигурации приложения или из JNDI.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR } )
public @interface MethodProperties
{
	String[] value();
}
