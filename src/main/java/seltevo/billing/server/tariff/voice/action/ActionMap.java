/*
 * Lists the zone maps of module mid as a table. Each ZoneMap from ZoneMapManager becomes a row
 * element under table/data carrying its id and title.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Выводит список карт зон
 */
public class ActionMap extends ActionBase
{
    @Override
    public void doAction() throws Exception {
        if (mid <= 0) throw new BGIllegalArgumentException();

        ZoneMapManager man = new ZoneMapManager(con, mid);
        List<ZoneMap> mapList = man.getZoneMapList();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // An empty map list still produces the table and data elements, only with no rows.
        for (ZoneMap map : mapList) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(map.getId()));
            row.setAttribute("title", map.getTitle());
        }
    }
}
