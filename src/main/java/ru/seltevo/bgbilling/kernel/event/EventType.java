package ru.seltevo.bgbilling.kernel.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
 * Параметры доставки событий класса через шину.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventType
{
    /**
     * Режим доставки {@link DeliveryMode}.
     */
    int deliveryMode() default DeliveryMode.PERSISTENT;

    int priority() default Message.DEFAULT_PRIORITY;

    /**
     * Время жизни сообщения, мс (0 - без ограничения).
     */
    long timeToLive() default Message.DEFAULT_TIME_TO_LIVE;

    /**
     * false - сообщение подтверждается только после успешной обработки.
     */
    boolean autoAcknowledge() default true;

    /**
     * Не получать события, отправленные через своё же соединение.
     */
    boolean noLocal() default false;
}
