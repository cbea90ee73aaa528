package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод пользовательского REST API: имя в пути запроса и HTTP метод (GET, POST, ...),
 * при совпадении которого метод выбирается в первую очередь.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface CustomApiMethod
{
	String name();

	String method() default "GET";
}
