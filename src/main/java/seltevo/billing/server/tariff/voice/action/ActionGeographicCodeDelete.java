/*
 * Deletes geographic codes of module mid. It removes either the one code named by the "code"
 * parameter or, when "deleteAll" is true, all codes. Each deletion is made first through
 * GeographicCodeManager and then through ZoneMapItemManager.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGeographicCodeDelete extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String code = getParameter("code");
        boolean isDeleteAll = getBooleanParameter("deleteAll", false);
        // A missing code is accepted only when deleteAll is set, and a non-positive mid rejects
        // both forms.
        if (mid <= 0 || (Utils.isEmptyString(code) && !isDeleteAll)) throw new BGIllegalArgumentException();

        GeographicCodeManager man = new GeographicCodeManager(con, mid);
        ZoneMapItemManager mapItemManager = new ZoneMapItemManager(con, mid);
        if (!isDeleteAll) {
            man.deleteCode(code);
            mapItemManager.deleteCode(code);
        } else {
            man.deleteAllCodes();
            mapItemManager.deleteAllCodes();
        }
    }
}
