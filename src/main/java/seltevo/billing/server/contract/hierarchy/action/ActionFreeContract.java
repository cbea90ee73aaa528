/*
 * Detaches the contract given by cid from its super-contract. It then queues a modification event
 * for both the contract and its former parent, and these events are published after commit.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.Utils;

/**
 * Сделать договор свободным.
 */
public class ActionFreeContract
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        if( cid <= 0 )
            throw new BGIllegalArgumentException();

        try( ContractDao contractDao = new ContractDao( con, userId ) )
        {
            // Read before freeContract so the old super ID is still available for the second
            // event.
            Contract contract = contractDao.get( cid );
            String error = contractDao.freeContract( cid );
            // A non-blank message means failure and aborts before any event is queued.
            if( Utils.notBlankString( error ) )
                throw new BGException( error );

            context.publishAfterCommit( new ContractModifiedEvent( userId, cid ) );
            context.publishAfterCommit( new ContractModifiedEvent( userId, contract.getSuperCid() ) );
        }
    }
}
