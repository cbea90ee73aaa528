/*
 * Collects the modified events for subtree mtreeId through TariffTreeBuilder and publishes each
 * one at once through EventProcessor.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;

/**
 * Публикует все сообщения которые потом используются для построения дерева модуля
 */
public class ActionMtreeModified
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int mtreeId = getIntParameter("mtreeId", -1);
        // A missing or non-positive mtreeId throws before any events are gathered.
        if (mtreeId <= 0)
            throw new BGIllegalArgumentException();
        List<TariffTreeModifiedEvent> events = new ArrayList<>();
        new TariffTreeBuilder(con).getMtreeModifiedEvents(mtreeId, userId, events);
        // Published immediately, not deferred to commit as in ActionDeleteMtree.
        for (TariffTreeModifiedEvent event : events)
            EventProcessor.getInstance().publish(event);
    }
}
