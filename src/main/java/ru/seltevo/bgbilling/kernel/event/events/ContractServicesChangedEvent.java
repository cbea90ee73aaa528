package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменился список услуг договора.
 */
@XmlRootElement
public class ContractServicesChangedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractServicesChangedEvent.class );

    protected ContractServicesChangedEvent()
    {
    }

    public ContractServicesChangedEvent( int contractId )
    {
        super( 0, contractId, -1 );
    }
}
