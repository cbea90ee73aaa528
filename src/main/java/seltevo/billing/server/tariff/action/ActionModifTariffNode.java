/*
 * Applies one edit command to the nodes of a module subtree through TariffTreeBuilder: delete,
 * create, update, setpos, change_parent, changepos, checkForSwap, check or fix. Each command needs
 * its own parameters, and when they are missing or invalid nothing is changed. The personal tree
 * update event is still raised for any non-null command, even an unknown one. Results of create,
 * checkForSwap and check are returned as attributes on the root element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

public class ActionModifTariffNode
        extends ActionBase
{
    @Override
    @SuppressWarnings("unused")
    public void doAction()
            throws Exception
    {
        String command = this.getParameter("command");
        int id = getIntParameter("id", -1);
        int id2 = getIntParameter("id2", -1);
        int parent = getIntParameter("parent", -1);
        int mtree_id = getIntParameter("mtree_id", -1);
        String type = getParameter("type");
        String data = getParameter("data");

        TariffTreeBuilder ttb = new TariffTreeBuilder(this.con);

        // With no command nothing happens at all, not even the update event.
        if (command != null)
        {
            if (command.equals("delete") && id > 0)
            {
                ttb.deleteMtreeNode(id);
            }
            else if (command.equals("create") && type != null && parent >= 0
                    && mtree_id > 0)
            {
                // The new node's id goes back in the "id" attribute; parent 0 is allowed here,
                // unlike in change_parent.
                int node_id = ttb.createMtreeNode(mtree_id, parent, type);
                this.rootNode.setAttribute("id", String.valueOf(node_id));
            }
            else if (command.equals("update") && data != null && id > 0)
            {
                ttb.updateMtreeNode(id, data);
            }
            else if (command.equals("setpos") && id > 0)
            {
                // The target position comes from a separate "pos" parameter; a missing or negative
                // value is ignored.
                int pos = getIntParameter("pos", -1);
                if (pos >= 0)
                    ttb.setNodePos(id, pos);
            }
            else if (command.equals("change_parent"))
            {
                // "value" is the new parent id; it must be positive, so this command cannot set
                // parent 0.
                int value = getIntParameter("value", -1);
                if (id > 0 && value > 0)
                {
                    ttb.changeParent(id, value);
                }
            }
            else if (command.equals("changepos") && id > 0 && id2 > 0)
            {
                // Both positions are read before either is written; for example, id at 2 and id2
                // at 5 end with id at 5 and id2 at 2. A negative position from getNodePos skips
                // the swap.
                int pos = ttb.getNodePos(id);
                int pos2 = ttb.getNodePos(id2);
                if (pos >= 0 && pos2 >= 0)
                {
                    ttb.setNodePos(id, pos2);
                    ttb.setNodePos(id2, pos);
                }
            }
            else if (command.equals("checkForSwap") && id > 0 && id2 > 0)
            {
                rootNode.setAttribute("result",
                        String.valueOf(ttb.checkOneTree(id, id2)));
            }
            else if (command.equals("check") && id > 0 && mtree_id > 0)
            {
                rootNode.setAttribute("result", String.valueOf(ttb
                        .checkOrderChildren(id, mtree_id)));
            }
            else if (command.equals("fix") && id > 0 && mtree_id > 0)
            {
                ttb.fixOrder(id, mtree_id);
            }
            // Runs after whichever branch matched, or none; id and mtree_id are -1 when they were
            // not given.
            ttb.createPersonalTariffTreeUpdateEvent(userId, id, mtree_id, -1, context);
        }
    }
}
