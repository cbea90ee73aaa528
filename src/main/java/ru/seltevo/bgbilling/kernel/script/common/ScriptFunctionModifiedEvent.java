package ru.seltevo.bgbilling.kernel.script.common;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены функции скриптов или библиотеки (0 - все): кеши скриптов нужно сбросить.
 */
@XmlRootElement
public class ScriptFunctionModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ScriptFunctionModifiedEvent.class );

    @XmlAttribute
    private int functionId;

    protected ScriptFunctionModifiedEvent()
    {
    }

    public ScriptFunctionModifiedEvent( int functionId )
    {
        super( 0, -1, -1 );
        this.functionId = functionId;
    }

    public int getFunctionId()
    {
        return functionId;
    }
}
