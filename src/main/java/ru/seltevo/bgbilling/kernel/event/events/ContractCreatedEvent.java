package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Договор создан.
 */
@XmlRootElement
public class ContractCreatedEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractCreatedEvent.class );

    private Contract contract;

    private int patternId;

    protected ContractCreatedEvent()
    {
    }

    public ContractCreatedEvent( Contract contract )
    {
        super( 0, contract.getId(), -1 );
        this.contract = contract;
    }

    public ContractCreatedEvent( Contract contract, int userId, int patternId )
    {
        super( 0, contract.getId(), userId );
        this.contract = contract;
        this.patternId = patternId;
    }

    public Contract getContract()
    {
        return contract;
    }

    public int getPatternId()
    {
        return patternId;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; patternId: " ).append( patternId );
    }
}
