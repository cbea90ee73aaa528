package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Привязка класса-обработчика (динамический код) к событию.
 * Ключ события - "&lt;код модуля&gt;_&lt;код события&gt;", см. {@link EventType#toKey()}.
 */
public class EventScriptLink
    extends IdTitle
{
    private String eventKey;
    private String className;
    private int scriptId;

    public String getEventKey()
    {
        return eventKey;
    }

    public void setEventKey( String eventKey )
    {
        this.eventKey = eventKey;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName( String className )
    {
        this.className = className;
    }

    public int getScriptId()
    {
        return scriptId;
    }

    public void setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
    }
}
