/*
 * Deprecated action that looks up one charge by id. It writes the charge to the response as a
 * single charge element with its date, type id as pt, formatted sum and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionContractCharge extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter("id", -1);
        // Both zero and the -1 default used for a missing id are rejected here.
        if (id <= 0)
            throw new BGIllegalArgumentException();

        Charge charge = new ChargeDao(con).get(id); 
        if (charge != null)
        {
            Element chargeEl = createElement(rootNode, "charge");
            chargeEl.setAttribute("date", TimeUtils.formatDate(charge.getDate()));
            chargeEl.setAttribute("pt", String.valueOf(charge.getTypeId()));
            chargeEl.setAttribute("summa", Utils.formatBigDecimalSumm(charge.getSum()));
            chargeEl.setAttribute("comment", charge.getComment());
        }
        else
            throw new BGException("расход id="+id+" не найден");
    }
}
