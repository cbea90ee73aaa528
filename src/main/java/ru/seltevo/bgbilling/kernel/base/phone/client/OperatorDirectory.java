/*
 * Read-only operator directory whose entries are requested from the server for a given module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class OperatorDirectory extends DefaultDirectory {
    @Override
    protected void loadDir(int moduleId) throws Exception {
        Request req = new Request();
        req.setModule("base.phone");
        req.setAction("Operator");
        req.setAttribute("mid", moduleId);

        // A null document leaves items unchanged. Otherwise each matching item element becomes one
        // IdTitle built from its id and title attributes, and a non-numeric id makes
        // Integer.parseInt throw NumberFormatException.
        Document doc = getDoc(req);
        if (doc != null) {
            for (Element e : XMLUtils.selectElements(doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']/data/item")) {
                IdTitle di = new IdTitle();
                di.setTitle(e.getAttribute("title"));
                di.setId(Integer.parseInt(e.getAttribute("id")));
                items.add(di);
            }
        }
    }

    @Override
    public int addValue(String shortTitle) {
        // Nothing is added; -1 is returned for every title, so entries come only from loadDir.
        return -1;
    }

    @Override
    public void removeValue(int id) {
    }
}
