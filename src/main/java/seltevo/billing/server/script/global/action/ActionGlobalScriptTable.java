/*
 * Lists all global scripts as a table element whose data child holds one row per script with its
 * id and title, in the order GlobalScriptManager.getScripts returns them. No request parameters
 * are read, and an empty list yields a table with an empty data element.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionGlobalScriptTable extends ActionBase {

    public void doAction() throws Exception {
        DefaultContext context = ServerContext.get(DefaultContext.class);
        ConnectionSet connectionSet = context.getConnectionSet();
        GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);
        List<GlobalScript> scriptList = gsm.getScripts();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        for (GlobalScript gs : scriptList) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(gs.getId()));
            row.setAttribute("title", gs.getTitle());
        }
    }
}
