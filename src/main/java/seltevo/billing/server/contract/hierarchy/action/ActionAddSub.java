/*
 * Links one contract under another as its sub-contract. It reads the super ID, the sub ID and the
 * sub mode, lets event listeners veto the link, and then asks ContractDao to store it. Every
 * refusal surfaces as an exception.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.common.Utils;

public class ActionAddSub
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // A missing parameter defaults to 0, which sends the request to the
        // BGIllegalArgumentException branch.
        final int superId = getIntParameter( "super", 0 );
        final int subId = getIntParameter( "sub", 0 );
        final int subMode = getIntParameter( "sub_mode", 0 );
        if( superId > 0 && subId > 0 )
        {
            if( superId == subId )
                throw new BGMessageException( "Договор не может совпадать с субдоговором!" );
            try( ContractDao contractDao = new ContractDao( con, userId ) )
            {
                // Both contracts are loaded so listeners of the event can inspect the full pair
                // before the link exists.
                final ContractAddingSubEvent event = new ContractAddingSubEvent( userId,
                                                                                 contractDao.get( superId ),
                                                                                 contractDao.get( subId ) );
                // The event is requested before addSub, so a listener that sets an error blocks
                // the change before anything is written.
                EventProcessor.getInstance().request( event );
                if( Utils.notBlankString( event.getError() ) )
                    throw new BGMessageException( "Ошибка добавления субдоговора: " + event.getError() );
                // addSub reports failure by returning a message instead of throwing; a blank
                // result means the link was stored.
                final String error = contractDao.addSub( superId, subId, subMode );
                if( Utils.notBlankString( error ) )
                    throw new BGException( error );
            }
        }
        else
            throw new BGIllegalArgumentException();
    }
}
