package ru.seltevo.common.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция MBean: метод, вызываемый через JMX.
 * Разбирается {@link AnnotatedMBean}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface MBeanOperation
{
	/**
	 * Описание для консоли JMX.
	 */
	String description() default "";
}
