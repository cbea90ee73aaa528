package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Статус договора изменяется (до записи).
 */
@XmlRootElement
public class ContractStatusChangingEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangingEvent.class );

    private ContractStatus status;

    private ContractStatus originalStatus;

    protected ContractStatusChangingEvent()
    {
    }

    public ContractStatusChangingEvent( int userId, ContractStatus status, ContractStatus originalStatus )
    {
        super( 0, status.getContractId(), userId );
        this.status = status;
        this.originalStatus = originalStatus;
    }

    public ContractStatus getStatus()
    {
        return status;
    }

    public ContractStatus getOriginalStatus()
    {
        return originalStatus;
    }
}
