/*
 * Returns one global script by id as XML. The reply is either just its revision properties,
 * marshalled by JAXB into the root node, or a script element carrying the title, code, author id
 * and revision time.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionGetGlobalScript extends ActionBase {

    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);
        // Only a revision value above zero selects the revision-only reply; a missing parameter
        // defaults to -1, so both missing and 0 give the full script.
        boolean onlyRevision = getIntParameter("revision", -1) > 0;
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        DefaultContext context = ServerContext.get(DefaultContext.class);
        ConnectionSet connectionSet = context.getConnectionSet();
        GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);
        if (onlyRevision) {
            JAXBUtils.marshal(gsm.getRevisionProperties(id), rootNode);
        } else {
            GlobalScript gs = gsm.getScriptById(id);
            Element script = createElement(rootNode, "script");
            script.setAttribute("title", gs.getTitle());
            script.setAttribute("code", gs.getScript());
            script.setAttribute("userId", String.valueOf(gs.getUserId()));
            // The revision time is written as text in year-month-day hours:minutes:seconds form on
            // a 24-hour clock.
            script.setAttribute("timeRevision", TimeUtils.format(gs.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
        }
    }
}
