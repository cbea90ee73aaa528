package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён статус договора (топик).
 */
@XmlRootElement
public class ContractStatusChangedTopicEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangedTopicEvent.class );

    @XmlElement
    private ContractStatus status;

    protected ContractStatusChangedTopicEvent()
    {
    }

    public ContractStatusChangedTopicEvent( ContractStatus status, int userId )
    {
        super( 0, status.getContractId(), userId );
        this.status = status;
    }

    public ContractStatus getStatus()
    {
        return status;
    }
}
