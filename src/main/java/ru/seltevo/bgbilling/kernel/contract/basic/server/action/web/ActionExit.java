/*
 * Ends the client session by redirecting. The target is the session's "backUrl" when that is
 * non-empty; otherwise it is the "web.exit.redirect" setting, which defaults to about:blank. An
 * "invalidate" marker is stored in the session before the redirect is sent.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.ActionResultContentType;

import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.Utils;

public class ActionExit extends AbstractAction {

    public ActionExit() {
        super("contract");
    }

    @Override
    public void execute() throws Exception {
        String address = setup.get("web.exit.redirect", "about:blank");
        String sessionAdress = (String) context.getRequest().getSession().getAttribute("backUrl");
        if (!Utils.isEmptyString(sessionAdress)) {
            address = sessionAdress;
        }
        context.getRequest().getSession().setAttribute("invalidate", "invalidate");
        try {
            // Any exception from setting the content type or sending the redirect is only printed
            // and is not rethrown.
            context.getRequest().setAttribute("contentType", ActionResultContentType.binary);
            context.getResponse().sendRedirect(address);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
