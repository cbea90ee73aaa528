/*
 * Imports zone map items for map map_id in module mid from the text in the "data" parameter
 * through ZoneMapItemManager.importFromFile.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionZoneMapItemImport extends ActionBase {
    @Override
    public void doAction() throws Exception {
        String data = getParameter("data");
        int mapId = getIntParameter("map_id", 0);
        // Empty data is rejected as an argument error, just like a non-positive mid or map id.
        if ( mid <= 0 || Utils.isEmptyString(data) || mapId <= 0 )  throw new BGIllegalArgumentException();
        ZoneMapItemManager man = new ZoneMapItemManager(con, mid);
        man.importFromFile(mapId, data);
    }
}
