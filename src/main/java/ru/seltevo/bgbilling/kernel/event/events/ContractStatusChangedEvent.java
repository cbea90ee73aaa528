package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён статус договора (очередь, обработка баланса).
 */
@XmlRootElement
public class ContractStatusChangedEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangedEvent.class );

    @XmlElement
    private ContractStatus status;

    protected ContractStatusChangedEvent()
    {
    }

    public ContractStatusChangedEvent( ContractStatus status, int userId )
    {
        super( 0, status.getContractId(), userId );
        this.status = status;
    }

    public ContractStatus getStatus()
    {
        return status;
    }
}
