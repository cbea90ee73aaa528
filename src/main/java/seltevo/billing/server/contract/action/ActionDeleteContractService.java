/*
 * Deletes one contract service link by id. When ClosedDateChecker returns a closed-period date for
 * this action, module and user, the service start date is checked against it first. A
 * BeforeServiceDeleteEvent is then requested, and only after the deletion is a
 * ContractServicesChangedEvent scheduled for publishing after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BeforeServiceDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionDeleteContractService extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter( "id", -1 );
        // Id 0 is still looked up; an id with no stored link does nothing.
        if( id > -1 )
        {
            ContractServiceManager csm = new ContractServiceManager( con );

            ContractService contractService = csm.getContractServiceById( id );

            if( contractService != null )
            {
                Calendar closedDate = null;

                // A null date means closed-period checking is off for this action, module and
                // user, so the start date is not checked.
                if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractService", mid, userId )) != null )
                    ClosedDateChecker.checkDatesForDelete( closedDate, contractService.getDateFrom() );

                // Sent before the row is removed, so any exception it raises stops the deletion.
                EventProcessor.getInstance().request( new BeforeServiceDeleteEvent( userId, contractService ) );

                csm.deleteContractService( id );

                // The event carries the action's cid, not a contract id read from the deleted
                // link.
                context.publishAfterCommit( new ContractServicesChangedEvent( cid ) );
            }
        }
    }
}
