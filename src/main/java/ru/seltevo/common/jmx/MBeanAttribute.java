package ru.seltevo.common.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Атрибут MBean: метод чтения или public поле, доступное через JMX.
 * Разбирается {@link AnnotatedMBean}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface MBeanAttribute
{
	/**
	 * Описание для консоли JMX.
	 */
	String description() default "";
}
