package ru.seltevo.bgbilling.modules.call.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.TableCopier;

/**
 * Логины модуля Dial-Up (таблица user_login_&lt;mid&gt;). Сессии и прочие данные логина хранятся
 * по коду логина, поэтому перенос логина на другой договор своих данных модуля не трогает.
 */
public class LoginManager
	extends seltevo.billing.server.call.bean.LoginManager
{
	public LoginManager( Connection con, int mid )
	{
		super( con, mid );
	}

	@Override
	protected Login getLoginFromResultSet( ResultSet rs )
		throws SQLException
	{
		Login login = new Login( rs.getInt( "id" ) );
		login.setContractId( rs.getInt( "cid" ) );
		login.setLogin( rs.getLong( "login" ) );
		login.setPswd( rs.getString( "pswd" ) );
		login.setDate1( rs.getDate( "date1" ) );
		login.setDate2( rs.getDate( "date2" ) );
		login.setObjectId( rs.getInt( "object_id" ) );
		return login;
	}

	@Override
	public String checkAliases( Login login, Set<String> aliases )
	{
		return checkConflictAliases( login, aliases );
	}

	/**
	 * Новый логин получает следующий свободный номер ниже top.nocard.login (номера от него и выше
	 * отданы картам), как считает {@link #checkLoginAvailable(Preferences)}.
	 */
	@Override
	public Login addLogin( Login login, Preferences moduleSetup )
	{
		try
		{
			String query = "SELECT MAX(login) FROM " + tableName + " WHERE login<?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, moduleSetup.getInt( "top.nocard.login", 10000 ) );
			ResultSet rs = ps.executeQuery();
			login.setLogin( rs.next() ? rs.getLong( 1 ) + 1 : 1 );
			rs.close();
			ps.close();

			query = "INSERT INTO " + tableName + " ( cid, login, pswd, date1, date2, object_id ) VALUES ( ?, ?, ?, ?, ?, ? )";
			ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
			ps.setInt( 1, login.getContractId() );
			ps.setLong( 2, login.getLogin() );
			ps.setString( 3, login.getPswd() );
			ps.setDate( 4, TimeUtils.convertDateToSqlDate( login.getDate1() ) );
			ps.setDate( 5, TimeUtils.convertDateToSqlDate( login.getDate2() ) );
			ps.setInt( 6, login.getObjectId() );
			ps.executeUpdate();
			login.setId( ServerUtils.lastInsertId( ps ) );
			ps.close();
		}
		catch( Exception e )
		{
			throw new RuntimeException( e );
		}
		return login;
	}

	@Override
	public void updateLogin( Login login )
	{
		try
		{
			String query = "UPDATE " + tableName + " SET date1=?, date2=?, object_id=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setDate( 1, TimeUtils.convertDateToSqlDate( login.getDate1() ) );
			ps.setDate( 2, TimeUtils.convertDateToSqlDate( login.getDate2() ) );
			ps.setInt( 3, login.getObjectId() );
			ps.setInt( 4, login.getId() );
			ps.executeUpdate();
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void moveLoginData( Login login, int cidFrom, int cidTo )
	{
		// данные логина модуля привязаны к коду логина, переносить нечего
	}

	@Override
	protected void doSpecificWrapActions( int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier )
	{
		// своих таблиц, кроме скопированных базовым классом, у логина модуля нет
	}

	@Override
	protected void wrapLoginData( Login login, Login loginTo )
	{
		// сессии остаются за прежним логином
	}

	@Override
	public void recalcAfterMove( MonthForRecalc monthForRecalc, int cid, int objectId )
	{
		// модуль не начисляет по договору, пересчитывать нечего
	}
}
