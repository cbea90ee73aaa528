/*
 * Exports the geographic codes of module mid, optionally from the "from_prefix" parameter, as text
 * and writes that text into the response root node as lines.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGeographicCodeExport extends ActionBase {
    @Override
    public void doAction() throws Exception {
        if (mid <= 0) throw new BGIllegalArgumentException();
        String fromPrefix = getParameter("from_prefix");
        GeographicCodeManager man = new GeographicCodeManager(con, mid);
        // Each tab in the exported text is replaced by the " x000A " marker before the text is
        // handed to stringToLines.
        stringToLines(rootNode, man.exportToFile(fromPrefix).replaceAll("\t", " x000A "));
    }
}
