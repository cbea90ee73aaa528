package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена запись периода статуса договора (старое и новое значения).
 */
@XmlRootElement
public class ContractStatusModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusModifiedEvent.class );

    @XmlElement
    private ContractStatus oldContractStatus;

    @XmlElement
    private ContractStatus newContractStatus;

    protected ContractStatusModifiedEvent()
    {
    }

    public ContractStatusModifiedEvent( int contractId, int userId, ContractStatus oldContractStatus, ContractStatus newContractStatus )
    {
        super( 0, contractId, userId );
        this.oldContractStatus = oldContractStatus;
        this.newContractStatus = newContractStatus;
    }

    public ContractStatus getOldContractStatus()
    {
        return oldContractStatus;
    }

    public ContractStatus getNewContractStatus()
    {
        return newContractStatus;
    }
}
