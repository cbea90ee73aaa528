package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удалён объект договора.
 */
@XmlRootElement
public class ContractDeleteObjectEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractDeleteObjectEvent.class );

    @XmlElement
    private ContractObject object;

    protected ContractDeleteObjectEvent()
    {
    }

    public ContractDeleteObjectEvent( int userId, ContractObject object )
    {
        super( 0, object.getContractId(), userId );
        this.object = object;
    }

    public ContractObject getObject()
    {
        return object;
    }
}
