package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Описание подписки на событие: класс, модуль, плагин и запрос-фильтр.
 */
public class EventKey
{
    private final Class<? extends Event> clazz;
    private final int moduleId;
    private final int pluginId;
    private final String query;

    public EventKey( Class<? extends Event> clazz, int moduleId, int pluginId, String query )
    {
        this.clazz = clazz;
        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.query = query;
    }

    public Class<? extends Event> getClazz()
    {
        return clazz;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getPluginId()
    {
        return pluginId;
    }

    public String getQuery()
    {
        return query;
    }

    @Override
    public String toString()
    {
        return EventProcessor.getKey( clazz, moduleId, pluginId, query );
    }
}
