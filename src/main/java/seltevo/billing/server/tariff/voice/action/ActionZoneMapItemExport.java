/*
 * Exports the items of zone map map_id for module mid by letting ZoneMapItemManager.exportToFile
 * write directly into the response root node. Both mid and map_id must be positive.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionZoneMapItemExport extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int mapId = getIntParameter("map_id", 0);
        if( mid <= 0 || mapId <= 0 ) throw new BGIllegalArgumentException();
        ZoneMapItemManager man = new ZoneMapItemManager(con, mid);
        man.exportToFile(mapId, rootNode);
    }
}
