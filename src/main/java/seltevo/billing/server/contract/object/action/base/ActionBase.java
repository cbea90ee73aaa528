/*
 * Adds to the shared contract action base a way to change one parameter value of a contract
 * object. The steps run in a fixed order. First the object is loaded to learn its contract, then
 * before-update listeners are asked, then the value is written. Last, an update event is queued to
 * be published after commit.
 */
package seltevo.billing.server.contract.object.action.base;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

public abstract class ActionBase
    extends seltevo.billing.server.contract.action.base.ActionBase
{
    /**
     * The userId argument, not the action's own user, is the one passed to the DAO and to both
     * events.
     */
    protected void changeObjectParam( EntityAttr value, int userId ) throws Exception
    {
        try (ContractObjectDao contractObjectDao = new ContractObjectDao( con, userId ))
        {
            // получить объект
            ContractObject object = contractObjectDao.get( value.getEntityId() );
            // A missing object fails with a user-facing message naming the id, before any event is
            // sent or anything is written.
            if( object == null )
            {
                throw new BGMessageException( "Объект с кодом " + value.getEntityId() + " не найден" );
            }
            int contractId = object.getContractId();

            // обновить параметр
            ContractObjectParameterBeforeUpdateEvent beforeUpdate = new ContractObjectParameterBeforeUpdateEvent( userId,
                    contractId, value );
            // The returned event is the one inspected, so a listener's error must come back on it;
            // a non-blank error aborts with BGException and nothing is written.
            beforeUpdate = EventProcessor.getInstance().request( beforeUpdate );

            String error = beforeUpdate.getError();
            if( Utils.notBlankString( error ) )
            {
                throw new BGException( error );
            }

            contractObjectDao.updateObjectParameter( value.getEntityId(), value );

            // The update event goes through publishAfterCommit rather than EventProcessor, so it
            // is handed over only once the surrounding transaction commits.
            context.publishAfterCommit( new ContractObjectParameterUpdateEvent( userId, contractId, value ) );
        }
    }
}
