package ru.seltevo.bgbilling.kernel.script.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удалена привязка скрипта к событию.
 */
@XmlRootElement
public class EventScriptLinkDeletedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( EventScriptLinkDeletedEvent.class );

    @XmlAttribute
    private int linkId;

    protected EventScriptLinkDeletedEvent()
    {
    }

    public EventScriptLinkDeletedEvent( int linkId )
    {
        super( 0, -1, -1 );
        this.linkId = linkId;
    }

    public int getLinkId()
    {
        return linkId;
    }
}
