/*
 * Looks up one payment by its numeric id and writes its date, type id, formatted sum and comment
 * as attributes of a single payment element under rootNode. A missing or non-positive id fails
 * before any database access, and an id with no stored payment raises a BGException instead of an
 * empty reply.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionContractPayment extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // The -1 default makes an absent id fail the check below, as does an explicit 0.
        int id = getIntParameter( "id", -1 );
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        PaymentDao paymentDao = new PaymentDao( con );
        Payment payment = paymentDao.get( id );

        if (payment != null) {
            Element pay = createElement( rootNode, "payment" );
            pay.setAttribute( "date", TimeUtils.formatDate( payment.getDate() ) );
            pay.setAttribute( "pt", String.valueOf( payment.getTypeId() ) );
            pay.setAttribute( "summa", Utils.formatBigDecimalSumm( payment.getSum() ) );
            pay.setAttribute( "comment", payment.getComment() );
        } else {
            // The message text carries the requested id, so the caller can see which lookup
            // failed.
            throw new BGException( "платёж id=" + id + " не найден" );
        }
    }
}
