/*
 * Transfers the login given by lid to the contract cid_to from the date from_date by calling
 * LoginManager.wrapLogin, with the login's current period ending on the previous day. The request
 * parameters are validated first. The login must then exist, must not be closed before from_date,
 * must have no active sessions and must have an open date. Only after these checks is the
 * closed-period check run and the transfer made.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

/**
 * Завершить действие логина датой открытия.
 * В качестве даты закрытия используется предыдущий день.
 *
 */
public class ActionWrapLogin extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int lid = getIntParameter( "lid", -1 );
        Date dateOpen = getDateParameter( "from_date" );
        int cidTo = getIntParameter( "cid_to", -1 );

        if( lid<=0 || dateOpen==null || cidTo<=0 )
            throw new BGIllegalArgumentException();

        LoginManager loginManager = getLoginManager();
        Login login = loginManager.getLoginById( lid );
        if( login == null )
            throw new BGMessageException( "Логин не найден!" );

        if( login.getDate2()!=null && TimeUtils.dateBefore( login.getDate2(), dateOpen ) )
            throw new BGMessageException( "Невозможен перенос с даты позднее даты закрытия логина" );

        // проверка на наличие сессий
        if( loginManager.hasActiveSessions( lid ) )
            throw new BGMessageException( "У логина есть активные сессии, перенос невозможен." );

        if( login.getDate1()==null )
            throw new BGMessageException( "Невозможно перенести логин, т.к. он не имеет даты открытия." );

        // The closed-period check uses the later of from_date and the login's open date, so for a
        // login opened on the 5th and a from_date on the 1st, the 5th is checked.
        Date checkDate = dateOpen;
        if( TimeUtils.dateBefore( checkDate, login.getDate1() ) )
            checkDate = login.getDate1();

        Calendar closedDate = null;
        if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionWrapLogin", mid, userId )) != null )
            ClosedDateChecker.checkDatesForDelete( closedDate, checkDate );

        // For a from_date of the 15th, the old period ends on the 14th and the new one starts on
        // the 15th.
        Date dateClose = TimeUtils.getPrevDay( dateOpen );

        try
        {
            loginManager.wrapLogin( login, cidTo, 0, dateClose, dateOpen, userId );
        }
        catch( BGException e )
        {
            // Rethrown as a new BGException that holds only the message of the original exception.
            throw new BGException( e.getMessage() );
        }
    }
}
