/*
 * Sets a zone and/or start and end levels on a comma-separated list of geographic codes within one
 * zone map. A single ZoneMapItem is reused: its map id is set once, and for each requested change
 * its code is switched per code before it is passed to ZoneMapItemManager. When a positive zone is
 * set, that zone's id and title are returned in a zone element.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.Zone;
import seltevo.billing.server.tariff.voice.bean.ZoneManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionZoneMapItemUpdate extends ActionBase {
    @Override
    public void doAction() throws Exception {
        String _codes = getParameter("codes");
        int mapId = getIntParameter("map_id", 0);
        if (mid <= 0 || mapId <= 0) throw new BGIllegalArgumentException();
        // An empty code list returns without changes, but only after the ids have passed the check
        // above.
        if (Utils.isEmptyString(_codes) ) return;
        int zoneId = getIntParameter("zone_id", -1);
        int levelStart = getIntParameter("level_start", -1);
        int levelEnd = getIntParameter("level_end", -1);
        // The list is split on commas with any surrounding whitespace, so "a , b" gives the codes
        // a and b.
        String[] codes = _codes.split("\\s*,\\s*");
        ZoneMapItemManager man = new ZoneMapItemManager(con, mid);
        Element zoneEl = createElement(rootNode, "zone");
        ZoneMapItem item = new ZoneMapItem();
        item.setMapId(mapId);

        // A parameter left at -1 means that value is not changed. Zone 0 is still written but is
        // not looked up, so the zone element stays without attributes.
        if (zoneId >= 0) {
            item.setZoneId(zoneId);

            for (String code : codes) {
                item.setGCode(code);
                man.updateItem(item);
            }

            if (zoneId > 0) {
                Zone zone = new ZoneManager(con, mid).getZone(zoneId);
                zoneEl.setAttribute("id", String.valueOf(zone.getId()));
                zoneEl.setAttribute("title", zone.getTitle());
            }
        }
        // The reused item still carries the zone id set above. updateItemLevel gets true here for
        // the start level and false in the next block for the end level.
        if (levelStart >= 0) {
            item.setLevelStart(levelStart);
            for (String code : codes) {
                item.setGCode(code);
                man.updateItemLevel(item, true);
            }
        }
        if (levelEnd >= 0) {
            item.setLevelEnd(levelEnd);
            for (String code : codes) {
                item.setGCode(code);
                man.updateItemLevel(item, false);
            }
        }
    }
}
