package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Динамический код перекомпилирован: перечислены обновлённые классы.
 */
@XmlRootElement
public class ScriptUpdatedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ScriptUpdatedEvent.class );

    @XmlElement(name = "class")
    private List<String> classNames = new ArrayList<String>();

    protected ScriptUpdatedEvent()
    {
    }

    public ScriptUpdatedEvent( List<String> classNames )
    {
        super( 0, -1, -1 );
        this.classNames = new ArrayList<String>( classNames );
    }

    public List<String> getClassNames()
    {
        return classNames;
    }
}
