/*
 * Renders the geographic code tree of zone map map_id as nested XML under the response root.
 * doAction checks both ids and fetches the root code from GeographicCodeManager. build then
 * appends one element per code, descending depth first through each sub list.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.GeographicCode;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGeographicCodeTree extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int mapId = getIntParameter("map_id", 0);
        if (mid <= 0 || mapId <= 0) throw new BGIllegalArgumentException();
        GeographicCodeManager man = new GeographicCodeManager(con, mid);
        GeographicCode code = man.getRootCode(mapId);

        build(code, rootNode, rootNode.getOwnerDocument());
    }

    /**
     * Each code becomes an "n" element with the code in c and the destination in t. The zone title
     * z and zone id i are added only when the zone id is positive.
     */
    private void build(final GeographicCode code, final Element parent, final Document doc)
    {
        Element curr = doc.createElement("n");
        parent.appendChild(curr);

        curr.setAttribute("c", code.getCode());
        curr.setAttribute("t", code.getDest());
        if (code.getZoneId() > 0) {
            curr.setAttribute("z", code.getZone());
            curr.setAttribute("i", String.valueOf(code.getZoneId()));
        }

        List<GeographicCode> list = code.getSubList();
        // A null sub list marks a leaf, and its element gets no children.
        if (list != null) {
            for (GeographicCode c : list) {
                build( c, curr, doc );
            }
        }
    }
}
