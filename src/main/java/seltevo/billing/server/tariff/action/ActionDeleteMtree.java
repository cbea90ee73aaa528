/*
 * Deletes the request module's subtree from tariff tree "tree" and notifies listeners. Modified
 * events are collected before the delete, while the subtree still exists, and are published only
 * after the transaction commits. If deleteMtree returns a non-blank error text, BGException is
 * thrown and no events are published.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.common.Utils;

public class ActionDeleteMtree
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int treeId = getIntParameter("tree", -1);
        if (treeId > 0 && mid > 0)
        {
            List<TariffTreeModifiedEvent> events = new ArrayList<>();
            // Collected ahead of deleteMtree so the events are built from the subtree while it is
            // still present.
            new TariffTreeBuilder(con).getMtreeModifiedEvents(treeId, userId, events);
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            String error = ttb.deleteMtree(treeId, mid);
            // deleteMtree reports failure as text rather than by throwing, so the text is turned
            // into an exception here.
            if (Utils.notBlankString(error))
                throw new BGException(error);
            else
            {
                ttb.createPersonalTariffTreeUpdateEvent(userId, -1, -1, treeId, context);
                // Отправляем сообщения после коммита транзакции
                for (TariffTreeModifiedEvent event : events)
                    context.publishAfterCommit(event);
            }
        }
        else
            throw new BGIllegalArgumentException();
    }
}
