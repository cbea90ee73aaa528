package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция (метод) действия личного кабинета; title - название в редакторе меню кабинета.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebOperation
{
	String title();
}
