/*
 * Deletes one login of a module, then publishes a deletion event. Before deleting, it checks the
 * closed period and sends a before-delete request through the event processor. If either the check
 * or the request throws, deleteLogin is not reached and no event is published.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.BeforeLoginDeleteEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionDeleteLogin
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int lid = getIntParameter("id", -1);
        int mid = getIntParameter("mid", -1);

        // A missing or non-positive id or mid makes the call do nothing.
        if((mid > 0) && (lid > 0))
        {
            LoginManager loginManager = getLoginManager();

            Login login = loginManager.getLoginById(lid);
            Calendar closedDate = null;

            // The check runs only when getClosePeriodDateIfChecking returns a date. The login's
            // start date is then checked against it before anything changes.
            if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteLogin", mid, userId)) != null)
                ClosedDateChecker.checkDatesForDelete(closedDate, login.getDate1());

            EventProcessor.getInstance().request(new BeforeLoginDeleteEvent(userId.intValue(), mid, login));

            loginManager.deleteLogin(lid);
            EventProcessor.getInstance().publish(new LoginDeleteEvent(mid, lid));
        }
    }
}
