/*
 * Deletes the zone map given by the "id" parameter in module mid, rejecting a non-positive id or
 * mid before the manager is created.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMapDelete extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);
        if( mid <= 0 || id <= 0 ) throw new BGIllegalArgumentException();

        new ZoneMapManager(con, mid).deleteMap( id );
    }
}
