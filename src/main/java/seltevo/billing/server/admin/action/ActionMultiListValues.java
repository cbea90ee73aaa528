/*
 * Returns the values of one multi-list contract parameter, chosen by pid, as id/title items under
 * a values element. A missing, zero or negative pid throws before any query, though the empty
 * values element has already been created by then.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.model.IdTitle;

public class ActionMultiListValues extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element values = createElement(rootNode, "values");
        int pid = getIntParameter("pid", -1);

        if (pid <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractParameterManager manager = new ContractParameterManager(con);
        List<IdTitle> list = manager.getMultiListValues(pid);

        for (IdTitle elem : list) {
            addListItem(values, String.valueOf(elem.getId()), elem.getTitle());
        }
    }
}
