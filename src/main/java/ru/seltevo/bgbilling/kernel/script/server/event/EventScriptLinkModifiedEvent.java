package ru.seltevo.bgbilling.kernel.script.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.common.SerialUtils;

/**
 * Добавлена или изменена привязка скрипта к событию.
 */
@XmlRootElement
public class EventScriptLinkModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( EventScriptLinkModifiedEvent.class );

    @XmlElement
    private EventScriptLink link;

    protected EventScriptLinkModifiedEvent()
    {
    }

    public EventScriptLinkModifiedEvent( EventScriptLink link )
    {
        super( 0, -1, -1 );
        this.link = link;
    }

    public EventScriptLink getLink()
    {
        return link;
    }
}
