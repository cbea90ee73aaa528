/*
 * When the request has no contentType parameter, sets attributes to render login.jsp as JSP
 * output, with the mobile-link flag read from setup and defaulting to false.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.ActionBase;

public class ActionLogin extends ActionBase
{
	@Override
	public void doAction() throws Exception {
		if (request.getParameter("contentType") == null) {
			request.setAttribute("contentType", ActionResultContentType.jsp.getType());
			request.setAttribute("showMobileLink", setup.getBoolean("web.show.mobile.link", false));
			request.setAttribute("page", "login.jsp");
		}
	}
}
