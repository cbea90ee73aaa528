package ru.seltevo.bgbilling.modules.call.server.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

/**
 * Данные логина lid для редактора: номер, период, объект, псевдонимы через пробел.
 */
public class ActionGetLogin
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Login login = getLoginManager().getLoginById( getIntParameter( "lid", -1 ) );
		if( login == null )
			return;

		StringBuilder alias = new StringBuilder();
		PreparedStatement ps = con.prepareStatement( "SELECT login_alias FROM user_alias_" + mid + " WHERE login_id=?" );
		ps.setInt( 1, login.getId() );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
			alias.append( alias.length() > 0 ? " " : "" ).append( rs.getString( 1 ) );
		rs.close();
		ps.close();

		Element item = createElement( rootNode, "login" );
		item.setAttribute( "id", String.valueOf( login.getId() ) );
		item.setAttribute( "login", String.valueOf( login.getLogin() ) );
		item.setAttribute( "date1", TimeUtils.formatDate( login.getDate1() ) );
		item.setAttribute( "date2", TimeUtils.formatDate( login.getDate2() ) );
		item.setAttribute( "object_id", String.valueOf( login.getObjectId() ) );
		item.setAttribute( "alias", alias.toString() );
	}
}
