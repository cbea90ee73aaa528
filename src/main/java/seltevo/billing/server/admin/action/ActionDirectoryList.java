/*
 * Returns the items of one balance directory, either payment types or charge types, chosen by the
 * dir parameter. Each item is written as an id and title list item.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Список значений.
 */
@Deprecated
public class ActionDirectoryList
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String dir = getParameter( "dir", "" );
        Element list = createElement( rootNode, "list" );
        List<IdTitle> selectList = new ArrayList<>();

        // An unknown or missing dir matches no case, so the list element stays empty.
        switch (dir) {
            case "contract_payment_types":
                selectList.addAll(new PaymentTypeDao(con).list());
                break;
            case "contract_charge_types":
                selectList.addAll(new ChargeTypeDao(con).list());
                break;
            case "unedit_contract_payment_types":
                // The unedit_ variants call list overloads with extra arguments instead of the
                // plain list() used above.
                selectList.addAll(new PaymentTypeDao(con).list(1, 0));
                break;
            case "unedit_contract_charge_types":
                selectList.addAll(new ChargeTypeDao(con).list(1, 0, false));
                break;
        }

        // Every branch collects IdTitle values, so this one loop writes the items for all
        // directories.
        for (IdTitle entry : selectList) {
            addListItem( list, entry.getId(), entry.getTitle() );
        }
    }
}
