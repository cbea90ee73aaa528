package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имя класса пользовательского REST API в пути /api/&lt;модуль&gt;/&lt;код&gt;/&lt;name&gt;/&lt;метод&gt;.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface CustomApiClass
{
	String name();
}
