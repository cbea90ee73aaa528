/*
 * Deletes the time type named by the id parameter through TimeTypeManger, then publishes
 * TimeTypesChangedEvent.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.timetype.event.TimeTypesChangedEvent;

public class ActionTimeTypeDelete extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);

        TimeTypeManger manger = new TimeTypeManger(con);
        manger.deleteType(id);

        // The event is published after the delete, so TimeTypeCache schedules a reload that no
        // longer contains the removed type.
        EventProcessor.getInstance().publish(new TimeTypesChangedEvent());
    }
}
