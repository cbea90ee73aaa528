package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Выгрузка данных договора модулями.
 */
@XmlRootElement
public class ContractSerializeEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractSerializeEvent.class );

    protected ContractSerializeEvent()
    {
    }

    public ContractSerializeEvent( int userId, int contractId )
    {
        super( 0, contractId, userId );
    }
}
