package ru.seltevo.bgbilling.kernel.pc.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Фильтр, устанавливаемый также сервером личного кабинета.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface BGPCFilter
{
}
