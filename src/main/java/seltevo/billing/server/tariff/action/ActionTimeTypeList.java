/*
 * Writes the full list of time types from TimeTypeManger into the response root through the base
 * class's list builder.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

public class ActionTimeTypeList extends ActionBase {
    @Override
    public void doAction() throws Exception {

        buildList(rootNode, new TimeTypeManger(con).getTypeList());
    }
}
