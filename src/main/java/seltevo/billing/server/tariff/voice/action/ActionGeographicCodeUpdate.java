/*
 * Saves one geographic code for module mid. It builds a GeographicCode from the code, the
 * destination id and the start and end levels, then passes it to GeographicCodeManager.updateCode.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.GeographicCode;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionGeographicCodeUpdate extends ActionBase {
    @Override
    public void doAction() throws Exception {
        if (mid <= 0) throw new BGIllegalArgumentException();
        String code = getParameter("code");
        // An empty code, or a missing or non-positive destId, stops with a user-facing message
        // asking to enter a code or choose a direction, not a generic argument error.
        if (Utils.isEmptyString(code)) throw new BGMessageException("Введите код");
        int dest = getIntParameter("destId", -1);
        if (dest <= 0) throw new BGMessageException("Выберите направление");
        GeographicCode c = new GeographicCode();
        c.setDestId(dest);
        c.setCode(code);
        // Both levels default to 0 when their parameters are absent.
        c.setStartLevel(getIntParameter("start_level", 0));
        c.setEndLevel(getIntParameter("end_level", 0));

        new GeographicCodeManager(con, mid).updateCode(c);
    }
}
