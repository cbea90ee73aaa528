/*
 * Lists every contract group from ContractGroupManager as a table row. When contracts is true, f5
 * carries the value that getStatMap holds for the group id; otherwise f5 is 0 for every group.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionGetContractGroupList extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        ContractGroupManager contractGroupManager = new ContractGroupManager( con );

        // The map starts empty, so the f5 lookup still works when contracts is false.
        Map<Integer,Integer> contractsMap = new HashMap<Integer,Integer>();

        boolean contracts = getBooleanParameter("contracts", false);

        if(contracts)
        {
            contractsMap = contractGroupManager.getStatMap();
        }

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        for (ContractGroup contractGroup : contractGroupManager.getGroupList())
        {
            Element element = createElement(data, "row");

            // The columns are f0 id, f1 enabled, f2 title, f3 editable, f4 comment and f5 the
            // statistic value.
            element.setAttribute("f0", String.valueOf(contractGroup.getId()));
            element.setAttribute("f1", contractGroup.isEnabled()?"true":"false");
            element.setAttribute("f2", contractGroup.getTitle());
            element.setAttribute("f3", contractGroup.isEditable()?"true":"false");
            element.setAttribute("f4", contractGroup.getComment());
            // Groups with no entry in the map get 0.
            element.setAttribute("f5", String.valueOf(contractsMap.containsKey(contractGroup.getId())?contractsMap.get(contractGroup.getId()):0));
        }
    }
}
