/*
 * Lists the values of one contract parameter, given by "pid", as items under "values". The values
 * element is always created, so a missing or non-positive pid yields it empty.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;

public class ActionListValues extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element values = createElement(rootNode, "values");

		int pid = getIntParameter( "pid", -1 );
		if( pid <= 0 )
			return;

        ContractParameterManager manager = new ContractParameterManager(con);

        List<IdTitle> list = manager.getListValues(pid);

        for(IdTitle elem : list)
            addListItem(values, String.valueOf(elem.getId()), elem.getTitle());
    }
}
