package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;

/**
 * Обработчик действия, которому разрешено бросать исключения (их показывает панель).
 */
@FunctionalInterface
public interface BGThrowingConsumer
{
    public void accept( ActionEvent e ) throws Exception;
}
