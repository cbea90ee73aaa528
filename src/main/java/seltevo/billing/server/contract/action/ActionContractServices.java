/*
 * Lists the services of the current contract in module mid as rows of a table/data element, with
 * attributes f0 to f4 holding the link id, service title, formatted period, comment and service
 * id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.common.TimeUtils;

public class ActionContractServices extends ActionBase {
    @Override
    public void doAction() throws Exception {
        // A negative contract id returns before the table element is created, so the reply has no
        // table at all.
        if (cid<0)
            return;

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");


        ContractServiceManager m = new ContractServiceManager(con);
        List<ContractService> list = m.getContractServiceList(cid,mid);

        // An empty list still leaves an empty data element inside the table.
        for (ContractService service:list) {
            Element row= createElement(data, "row");
            row.setAttribute("f0",String.valueOf(service.getId()));
            row.setAttribute("f1",service.getServiceTitle());
            row.setAttribute("f2",TimeUtils.formatPeriod(service.getDateFrom(),service.getDateTo()));
            row.setAttribute("f3",service.getComment());
            row.setAttribute("f4", String.valueOf(service.getServiceId()));
        }
    }
}
