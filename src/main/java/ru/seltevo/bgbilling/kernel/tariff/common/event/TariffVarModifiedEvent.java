/*
 * Event that carries only the id of a modified tariff variable; the no-argument constructor, which
 * JAXB needs for unmarshalling, leaves that id at 0.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class TariffVarModifiedEvent
        extends Event
{
    /**
     * Computed from the class by a shared helper instead of being written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffVarModifiedEvent.class);

    private int tariffVarId = 0;

    public TariffVarModifiedEvent()
    {
    }

    public TariffVarModifiedEvent( int tariffVarId )
    {
        this.tariffVarId = tariffVarId;
    }

    public int getTariffVarId()
    {
        return tariffVarId;
    }
}
