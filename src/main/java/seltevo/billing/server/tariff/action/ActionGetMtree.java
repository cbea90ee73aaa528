/*
 * Returns the items of tariff tree tree_id for each module id in the "mids" parameter, each module
 * in its own treeItem element under a single treeItems element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetMtree
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int treeId = getIntParameter("tree_id", -1);

        Set<Integer> moduleIds = Utils.toIntegerSet(getParameter("mids"));

        // Needs a positive tree id and at least one module id; otherwise no treeItems element is
        // added.
        if (treeId > 0 && !moduleIds.isEmpty())
        {
            Element treeItems = XMLUtils.createElement(rootNode, "treeItems");

            TariffTreeBuilder tariffTreeBuilder = new TariffTreeBuilder(con);

            for (Integer mid : moduleIds)
            {
                // One treeItem per module, in the set's iteration order, filled by addMTreeItems
                // with the same extra arguments TariffModuleTree.loadTree uses.
                Element treeItem = XMLUtils.createElement(treeItems, "treeItem");
                tariffTreeBuilder.addMTreeItems(treeId, mid, treeItem, true, 0);
            }
        }
    }

}
