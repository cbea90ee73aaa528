/*
 * Deletes one custom value of a multi-list contract parameter through ContractParameterManager.
 * The parameter is given by pid and the value by customValue.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteMultiListCustomValue
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int pid = getIntParameter( "pid", -1 );

        // Only the -1 default is rejected, so pid 0 and other values reach the manager unchanged.
        if ( pid == -1 )
            throw new BGIllegalArgumentException();

        String customValue = getParameter( "customValue", null );

        ContractParameterManager man = new ContractParameterManager( con );

        // A missing value produces a user-facing message rather than an illegal-argument error.
        if ( customValue == null )
            throw new BGMessageException("Значение не выбрано!");

        man.deleteMultiListCustomValue( customValue, pid );
    }
}
