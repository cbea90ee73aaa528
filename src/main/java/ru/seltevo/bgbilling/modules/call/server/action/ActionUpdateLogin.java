package ru.seltevo.bgbilling.modules.call.server.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;

import ru.seltevo.common.Utils;

/**
 * Создание (lid=0) или правка логина договора: пароль (password или set_pswd - сгенерировать),
 * псевдонимы (alias, через пробел), период (date1, date2). В ответе - код логина.
 */
public class ActionUpdateLogin
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		LoginManager loginManager = getLoginManager();

		Login login = new Login( getIntParameter( "lid", -1 ) );
		login.setContractId( cid );
		login.setDate1( getDateParameter( "date1" ) );
		login.setDate2( getDateParameter( "date2" ) );
		login.setObjectId( getIntParameter( "object_id", 0 ) );
		// пустой пароль у существующего логина - не менять
		String pswd = getParameter( "password" );
		if( login.getId() == 0 || Utils.notEmptyString( pswd ) )
			login.setPswd( pswd );

		// номер логина не меняется, по нему проверяется пересечение периодов
		Login stored = login.getId() > 0 ? loginManager.getLoginById( login.getId() ) : null;
		if( stored != null )
			login.setLogin( stored.getLogin() );

		updateLogin( login, loginManager );

		rootNode.setAttribute( "id", String.valueOf( login.getId() ) );
	}
}
