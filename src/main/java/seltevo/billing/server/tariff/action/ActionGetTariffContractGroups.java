/*
 * Reads the contract_label_ids value stored for tariff plan tpid and returns it unchanged in the
 * "values" attribute of an "active" element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

//дополнительные настройки тарифа.
//данный класс обрабатывает запрос группы активных групп договоров
public class ActionGetTariffContractGroups
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int id = getIntParameter("tpid", -1);
        // A negative tpid returns without adding any element.
        if (id < 0)
            return;
        // Stays an empty string when no plan row matches, so "values" is then empty.
        String result = "";
        String gettingGroup = "SELECT contract_label_ids FROM tariff_plan WHERE id=?";
        PreparedStatement groupPs = con.prepareStatement(gettingGroup);
        groupPs.setInt(1, id);
        ResultSet groupSet = groupPs.executeQuery();
        if(groupSet.next())
            result = groupSet.getString(1);
        groupSet.close();
        groupPs.close();
        Element element = createElement(rootNode, "active");
        // The stored string is passed through as is; its format is whatever was written to
        // contract_label_ids.
        element.setAttribute("values", result);
    }
}
