/*
 * Adds a subtree for the request's module to tariff tree "tree", attached under parent_tree, and
 * then raises a personal tariff-tree update event for that tree.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCreateMtree
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int treeId = getIntParameter("tree", -1);
        int parentTreeId = getIntParameter("parent_tree", -1);
        // Tree id and module id must be positive and parent_tree must be 0 or more; anything else
        // throws BGIllegalArgumentException.
        if (treeId > 0 && mid > 0 && parentTreeId >= 0)
        {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            // If this module already has a subtree in the tree, a message exception is thrown
            // instead of creating a second one.
            if (!ttb.checkMtree(treeId, mid))
            {
                ttb.createMtree(treeId, mid, parentTreeId);
                // The event carries the user and the tree id, with -1 for the node and subtree
                // ids.
                ttb.createPersonalTariffTreeUpdateEvent(userId, -1, -1, treeId, context);
            }
            else
                throw new BGMessageException("Поддерево для данного модуля " +
                        "уже существует в дереве!");
        }
        else
            throw new BGIllegalArgumentException();
    }
}
