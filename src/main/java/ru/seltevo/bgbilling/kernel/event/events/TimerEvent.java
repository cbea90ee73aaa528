package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие таймера для договора (генерируется заданием по группам договоров), несёт флаг задания.
 */
@XmlRootElement
public class TimerEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TimerEvent.class );

    @XmlAttribute
    private int flag;

    protected TimerEvent()
    {
    }

    public TimerEvent( int contractId, int flag )
    {
        super( 0, contractId, -1 );
        this.flag = flag;
    }

    public int getFlag()
    {
        return flag;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; flag: " ).append( flag );
    }
}
