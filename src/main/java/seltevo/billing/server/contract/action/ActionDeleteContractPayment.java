/*
 * Deletes one payment of the current contract through the PaymentService for module mid; a missing
 * id parameter is passed on as -1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;

@Deprecated
public class ActionDeleteContractPayment
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        context.getService( PaymentService.class, mid )
            .paymentDelete( cid, getIntParameter( "id", -1 ) );
    }
}
