/*
 * Saves a zone map from request parameters. A non-empty title is required, and the id, 0 when
 * absent, is set on a new ZoneMap that goes to ZoneMapManager.updateMap.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionMapUpdate extends ActionBase
{
    @Override
    public void doAction() throws Exception {
        if (mid <= 0) throw new BGIllegalArgumentException();
        String title = getParameter("title");
        // An empty title stops with a user-facing message asking for a name, not a generic
        // argument error.
        if (Utils.isEmptyString(title)) throw new BGMessageException("Введите название!");
        ZoneMapManager man = new ZoneMapManager(con, mid);
        ZoneMap map = new ZoneMap();
        map.setId(getIntParameter("id", 0));
        map.setTitle( title );
        man.updateMap(map);
    }
}
