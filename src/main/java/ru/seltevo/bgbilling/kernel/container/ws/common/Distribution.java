package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.common.ParameterMap;

/**
 * Параметры распределения вызовов веб-сервисов сервера, заданные в конфигурации.
 */
public class Distribution
{
    private final ParameterMap setup;

    public Distribution( ParameterMap setup )
    {
        this.setup = setup;
    }
}
