/*
 * Deletes one custom value of a list-type contract parameter through ContractParameterManager. The
 * parameter is given by pid and the value by customValue.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteListCustomValue
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int pid = getIntParameter( "pid", -1 );

        // Only the -1 default is rejected here, so any other pid, including 0, reaches the
        // manager.
        if ( pid == -1 )
            throw new BGIllegalArgumentException();

        String customValue = getParameter( "customValue", null );

        ContractParameterManager man = new ContractParameterManager( con );

        // A missing value is reported to the user as a message rather than as an illegal argument.
        if ( customValue == null )
            throw new BGMessageException("Значение не выбрано!");

        man.deleteListCustomValue( customValue, pid );
    }
}
