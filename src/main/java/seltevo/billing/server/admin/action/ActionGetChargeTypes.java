/*
 * Lists charge types from ChargeTypeDao as el elements, each with an id and title, under a
 * chargeTypes element. The flag parameter is passed as a filter when given. The DAO is closed by
 * try-with-resources.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;

@Deprecated
public class ActionGetChargeTypes extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao( con ))
        {
            int flag = getIntParameter("flag", -1);

            Element ptNode = createElement(rootNode, "chargeTypes");

            // The default flag of -1 is turned into null, so the DAO gets no flag filter.
            for (ChargeType type : chargeTypeDao.list(flag != -1 ? flag : null, 0, false))
            {
                Element el = createElement(ptNode, "el");
                el.setAttribute("id", String.valueOf(type.getId()));
                el.setAttribute("title", type.getTitle());
            }
        }
    }
}
