/*
 * Imports geographic codes for module mid from the text in the "data" parameter. It passes an
 * optional prefix and the add, update and compact flags to the kernel
 * GeographicCodeManager.importFromFile.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;

public class ActionGeographicCodeImport extends ActionBase {
    @Override
    public void doAction() throws Exception {
        String data = getParameter("data");
        // A flag is true only for the exact value 1, so any other integer or an absent parameter
        // leaves it false.
        boolean add = getIntParameter("add", 0) == 1;
        boolean update = getIntParameter("update", 0) == 1;
        if (mid <= 0 || data == null || data.trim().length() < 0) throw new BGIllegalArgumentException();
        String prefix = getParameter("prefix", "");
        // Compact mode comes from module setup, not the request: any geocode.import.compact value
        // above zero turns it on, and the default 0 leaves it off.
        boolean compact = moduleSetup.getInt("geocode.import.compact", 0) > 0;

        new GeographicCodeManager(con, mid).importFromFile(data, prefix, add, update, compact);
    }
}
