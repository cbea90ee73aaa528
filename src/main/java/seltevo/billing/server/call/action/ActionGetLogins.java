/*
 * Lists the current contract's logins for the datefrom..dateto period into a "logins" element.
 * LoginManager.loginsList does the querying and element building.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.LoginManager;

import java.util.Date;

import org.w3c.dom.Element;

@ActionConType(2)
public class ActionGetLogins
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        Date dateFrom = getDateParameter("datefrom");
        Date dateTo = getDateParameter("dateto");

        LoginManager loginManager = getLoginManager();

        Element logins = createElement(rootNode, "logins");
        loginManager.loginsList(logins, cid, dateFrom, dateTo);
    }
}
