/*
 * Builds a TimeType from the id, title and data parameters, stores it through TimeTypeManger and
 * publishes TimeTypesChangedEvent.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeType;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.timetype.event.TimeTypesChangedEvent;

public class ActionTimeTypeUpdate extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);
        // A missing title or data parameter is saved as an empty string, not as null.
        String title = getParameter("title", "");
        String data = getParameter("data", "");

        TimeType type = new TimeType();
        type.setId(id);
        type.setTitle(title);
        type.setData(data);

        TimeTypeManger manger = new TimeTypeManger(con);
        manger.updateType(type);

        // Publishing after the save makes TimeTypeCache schedule its delayed reload of limit sets.
        EventProcessor.getInstance().publish(new TimeTypesChangedEvent());
    }
}
