/*
 * Loads one zone map by the "id" parameter for module mid and writes its title and id as
 * attributes of a map element under the response root.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMapGet extends ActionBase
{
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);
        if( mid <= 0 || id <= 0 ) throw new BGIllegalArgumentException();

        ZoneMapManager man = new ZoneMapManager(con, mid);
        ZoneMap map = man.getZoneMap( id );

        // An id the manager does not find is not an error; the response is simply left without a
        // map element.
        if (map != null) {
            Element zoneMap = createElement(rootNode, "map");
            zoneMap.setAttribute("title", map.getTitle());
            zoneMap.setAttribute("id", String.valueOf(map.getId()));
        }
    }
}
