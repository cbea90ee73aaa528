package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Добавление субдоговора к супердоговору (до записи): обработчик может запретить.
 */
@XmlRootElement
public class ContractAddingSubEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractAddingSubEvent.class );

    private Contract superContract;

    private Contract subContract;

    private String error;

    protected ContractAddingSubEvent()
    {
    }

    public ContractAddingSubEvent( int userId, Contract superContract, Contract subContract )
    {
        super( 0, superContract != null ? superContract.getId() : -1, userId );
        this.superContract = superContract;
        this.subContract = subContract;
    }

    public Contract getSuperContract()
    {
        return superContract;
    }

    public Contract getSubContract()
    {
        return subContract;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; error: " ).append( error );
    }
}
