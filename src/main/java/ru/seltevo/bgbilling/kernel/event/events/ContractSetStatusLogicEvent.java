package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Установка статуса договора на пересекающийся период: обработчик может выполнить её сам (processed).
 */
@XmlRootElement
public class ContractSetStatusLogicEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractSetStatusLogicEvent.class );

    private ContractStatus status;

    private ContractStatus newStatus;

    private ContractStatus originalStatus;

    private boolean processed;

    protected ContractSetStatusLogicEvent()
    {
    }

    public ContractSetStatusLogicEvent( int userId, ContractStatus status, ContractStatus newStatus, ContractStatus originalStatus )
    {
        super( 0, newStatus.getContractId(), userId );
        this.status = status;
        this.newStatus = newStatus;
        this.originalStatus = originalStatus;
    }

    public ContractStatus getStatus()
    {
        return status;
    }

    public ContractStatus getNewStatus()
    {
        return newStatus;
    }

    public ContractStatus getOriginalStatus()
    {
        return originalStatus;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    public void setProcessed( boolean processed )
    {
        this.processed = processed;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; processed: " ).append( processed );
    }
}
