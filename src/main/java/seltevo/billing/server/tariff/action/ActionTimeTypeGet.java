/*
 * Looks up one time type by a positive id parameter and returns its title and data as attributes
 * of a type element under the response root.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeType;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTimeTypeGet extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        Element typeEl = createElement(rootNode, "type");
        TimeType type = new TimeTypeManger(con).getType(id);

        // The type element is created before the lookup, so an unknown id still returns an empty
        // type element.
        if (type != null) {
            typeEl.setAttribute("title", type.getTitle());
            typeEl.setAttribute("data", type.getData());
        }
    }
}
