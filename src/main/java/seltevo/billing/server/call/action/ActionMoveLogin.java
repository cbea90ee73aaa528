/*
 * Moves a login to another contract after checking that the module, login, source and target
 * contract ids are all positive. It refuses logins that have active sessions or cannot be found,
 * records the months spanned by the login's dates, moves the login and recalculates those months
 * for both contracts.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.util.MonthForRecalc;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * перенос логина в другой договор
 */
public class ActionMoveLogin extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
         int lid = getIntParameter("lid", 0);
         int cidTo = getIntParameter("cid_to", -1);
         if( mid > 0 && lid > 0 && cid > 0 && cidTo > 0 )
         {
	         LoginManager loginManage = getLoginManager();

	         // A login with active sessions is never moved.
	         if( loginManage.hasActiveSessions(lid) )
	             throw new BGMessageException("У логина есть активные сессии, перенос невозможен.");

	         Login login = loginManage.getLoginById(lid);
	         if( login == null )
	             throw new BGMessageException("Логин не найден.");
	         try
	         {
	             // The months come from the login's dates before moveLogin runs, and
	             // recalcAfterMove applies them to both cid and cidTo.
	             MonthForRecalc months = new MonthForRecalc();
	             months.addPeriod(login.getDate1(), login.getDate2());

	             loginManage.moveLogin(login, cid, cidTo, 0, userId);
	             loginManage.recalcAfterMove(months, cid, cidTo);
	         }
	         catch (BGException e)
	         {
	             // Rethrown as a new BGException whose message is e.toString().
	             throw new BGException(e.toString());
	         }
         }
         else
             throw new BGIllegalArgumentException();
    }
}
