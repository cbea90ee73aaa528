/*
 * Lists the zones of module mid, writing each one as a zone item with its id and title under a
 * zones element.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.Zone;
import seltevo.billing.server.tariff.voice.bean.ZoneManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Выводит список зон
 */
public class ActionZone extends ActionBase
{
    @Override
    public void doAction() throws Exception {
        if (mid <= 0) throw new BGIllegalArgumentException();

        Element zones = createElement(rootNode, "zones");
        // A fixed entry with id 0, labelled as having no zone, comes first; the real zones follow
        // in the order getZoneList returns them.
        addListItem(zones, "zone", "0", "Без зоны");

        ZoneManager man = new ZoneManager(con, mid);
        for (Zone zone : man.getZoneList()) {
            addListItem(zones, "zone", String.valueOf(zone.getId()), zone.getTitle());
        }
    }
}
