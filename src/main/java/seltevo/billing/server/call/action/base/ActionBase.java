/*
 * Gives call-module actions shared helpers built on the fields of the parent action, such as
 * module, the connections, mid, cid, userId, moduleSetup and the request parameters. It hands out
 * LoginManager, VoiceUtils and ReportUtils bound to these fields and writes report header
 * attributes. It also reads NAS data, stores login conditions and turns VOIP filter parameters
 * into SQL WHERE fragments. Finally, it validates and saves a login with its aliases, queuing
 * change events to be published after the commit.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.modules.call.server.event.LoginUpdateEvent;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
	
	protected LoginManager getLoginManager()
	{
		return LoginManager.getLoginManager( module, con, mid );
	}
	
	/**
	 * Reports are given conSlave, while LoginManager and VoiceUtils get con.
	 */
	protected ReportUtils getReportUtils()
	{
		return ReportUtils.getReportUtils( module, conSlave, mid, moduleSetup );
	}
	
	protected VoiceUtils getVoiceUtils() throws BGException
	{
		return VoiceUtils.getVoiceUtils( module, con, mid, moduleSetup );
	}
	
	/**
	 * Sets the period and, when lid is not 0, a login attribute made of the login title followed
	 * directly by its aliases. A failure while loading the contract is only logged, so
	 * contractTitle and comment are then missing.
	 */
	protected void addReportParams( Period period, ReportUtils lu, int lid, Element table ) throws SQLException
	{
		table.setAttribute( "date1", TimeUtils.formatDate( period.getDateFrom() ) );
		table.setAttribute( "date2", TimeUtils.formatDate( period.getDateTo() ) );
		
		LoginManager loginManager = lu.getLoginManager();
		
		if( lid != 0 )
		{
			table.setAttribute( "login", loginManager.getLoginTitle( lid ) + loginManager.getLoginAliases( lid ) );
		}
		
		try (ContractDao contractDao = new ContractDao(con, userId))
		{
			Contract contract = contractDao.get( cid );
			table.setAttribute( "contractTitle", contract.getTitle() );
			table.setAttribute( "comment", contract.getComment() );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}
	
	/**
	 * Joins the title and aliases of each non-zero id with "; " and then trims the trailing
	 * separator, so ids 3, 0, 7 give "T3A3; T7A7", where T and A are the title and aliases. When
	 * there are no non-zero ids, no login attribute is set.
	 */
	protected void addReportParams( Period period, ReportUtils lu, List<Integer> lids, Element table ) throws SQLException
	{
		table.setAttribute( "date1", TimeUtils.formatDate( period.getDateFrom() ) );
		table.setAttribute( "date2", TimeUtils.formatDate( period.getDateTo() ) );
		
		LoginManager loginManager = lu.getLoginManager();
		
		StringBuilder sb = new StringBuilder(20);
		
		for( Integer lid : lids )
		{
			if( lid != 0 )
			{
				sb.append( loginManager.getLoginTitle( lid ) ).append( loginManager.getLoginAliases( lid ) ).append( "; " );
			}
		}
		if( sb.length() > 0 )
		{
			sb.setLength( sb.length() - 2 );
			table.setAttribute( "login", sb.toString() );
		}
		
		try (ContractDao contractDao = new ContractDao(con, userId))
		{
			Contract contract = contractDao.get( cid );
			table.setAttribute( "contractTitle", contract.getTitle() );
			table.setAttribute( "comment", contract.getComment() );
		}
		catch(Exception ex)
		{
			logError( ex );
		}
	}

	/** Ключи - id пулов, а значения - их названия. */
	protected Hashtable<String, String> getPools( int mid ) throws SQLException
	{
		Hashtable<String, String> poolsTitles = new Hashtable<String, String>();
		// Reads the shared nas table filtered by its mid column and, unlike addNASList, applies no
		// date range.
		String query = "SELECT id, identifier FROM nas WHERE mid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, mid );

		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			poolsTitles.put( rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
		ps.close();

		return poolsTitles;
	}

	protected void addNASList( Element rootNode, int mid ) throws SQLException
	{
		Element nas = createElement( rootNode, "nas" );

		// The table name is built from mid. Only rows whose date1 to date2 range covers today are
		// listed, sorted by identifier and labelled as the identifier followed by the comment in
		// brackets.
		String query = "SELECT id, concat( identifier, ' [ ',  comment, ' ]' ) FROM nas_"
				+ mid
				+ " WHERE ( isNull(date1) OR date1<=CURDATE() ) AND ( isNull(date2) OR date2>=CURDATE() ) ORDER BY identifier";

		PreparedStatement ps = con.prepareStatement( query );

		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( nas, rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
		ps.close();
	}

	/**
	 * Parses tc as dash-separated pieces of four underscore-separated integers and inserts one row
	 * per distinct piece, with id in the first column. For example, "1_2_3_4-5_6_7_8-1_2_3_4"
	 * inserts two rows, because the repeat is skipped through copy. When id or tc is null or tc is
	 * empty, it returns without any database work.
	 */
	protected void insertLimitCondition( String id, String tc ) throws SQLException
	{
		if( id == null || tc == null || tc.length() == 0 )
			return;

		String query = "INSERT INTO user_login_condition_" + mid + " VALUES ( ?, ?, ?, ?, ? )";
		PreparedStatement ps = con.prepareStatement( query );
		// The id parameter is set once and kept for every insert in the loop.
		ps.setString( 1, id );

		StringTokenizer st, tt;
		String ss, hh, dw, dm, mm;

		Hashtable<String, String> copy = new Hashtable<String, String>();
		tt = new StringTokenizer( tc, "-" );
		while( tt.hasMoreTokens() )
		{
			ss = tt.nextToken();
			if( copy.containsKey( ss ) )
				continue;
			st = new StringTokenizer( ss, "_" );
			hh = st.hasMoreTokens() ? st.nextToken() : null;
			dw = st.hasMoreTokens() ? st.nextToken() : null;
			dm = st.hasMoreTokens() ? st.nextToken() : null;
			mm = st.hasMoreTokens() ? st.nextToken() : null;

			try
			{
				ps.setInt( 2, Integer.parseInt( hh ) );
				ps.setInt( 3, Integer.parseInt( dw ) );
				ps.setInt( 4, Integer.parseInt( dm ) );
				ps.setInt( 5, Integer.parseInt( mm ) );

				ps.executeUpdate();

				copy.put( ss, "" );
			}
			catch( Exception ex )
			{
				// A piece with fewer than four parts or a non-numeric part fails here and is
				// printed and skipped. It is not added to copy, so a later identical piece is
				// tried again.
				ex.printStackTrace();
			}
		}

		ps.close();
	}

	/**
	 * Возвращает дополнительные условия фильтра для VOIP сессий с учётом параметра nofree.
	 */
	protected String getVoice_VoipFilter()
	{
		// The no-argument form applies the nofree condition whenever that parameter is positive.
		return getVoice_VoipFilter( true );
	}

	/**
	 * Возвращает дополнительные условия фильтра для VOIP сессий.
	 * 
	 * @param withNoFree учитывать ли параметр nofree
	 * @return строка условий для WHERE
	 */
	protected String getVoice_VoipFilter( boolean withNoFree )
	{
		// A mask starting with > filters to_number, and one starting with < or any other character
		// filters from_number, with a leading < or > dropped; for example, >^8495 gives AND
		// to_number REGEXP '^8495'.
		String mask = getParameter( "mask", null );
		int type = getIntParameter( "direct", -1 );
		int dest = getIntParameter( "dest", -1 );

		StringBuffer buf = new StringBuffer();

		if( mask != null && mask.length() > 0 )
		{

			if( mask.charAt( 0 ) == '>' )
			{
				buf.append( " AND to_number REGEXP '" );
				buf.append( escapeSqlString( mask.substring( 1 ) ) );
			}
			else
			{
				buf.append( " AND from_number REGEXP '" );
				buf.append( escapeSqlString( mask.charAt( 0 ) == '<' ? mask.substring( 1 ) : mask ) );
			}
			buf.append( "' " );
		}

		// Only direct values 1 and 2 and positive dest values add conditions, so -1 or any other
		// value leaves them out.
		if( type == 1 || type == 2 )
			buf.append( " AND type=" + type );
		if( dest > 0 )
			buf.append( " AND dest_code=" + dest );

		int nofree = getIntParameter( "nofree", -1 ), noZeroTime = getIntParameter( "noZeroTime", -1 );

		if( withNoFree && nofree > 0 )
			buf.append( " AND session_cost!=0 " );
		if( noZeroTime > 0 )
			buf.append( " AND session_time!=0 " );
		return buf.toString();
	}

	/** Экранирует значение для подстановки внутрь строкового литерала SQL. */
	private static String escapeSqlString( String value )
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added before each
		// quote is not doubled again; for example, a'b becomes a\'b.
		return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
	}

	protected void updateLogin( Login login, LoginManager lm ) throws BGException
	{

		String alias = getParameter( "alias" );

		// A new login with no password gets an empty one, so unless set_pswd is given the password
		// check below runs on it instead of being skipped.
		if( login.getId() == 0 && login.getPswd() == null )
			login.setPswd( "" );

		TimeUtils.checkPeriod( getDateParameter( "date1" ), getDateParameter( "date2" ) );

		if( login.getId() < 0 || mid < 0 || cid < 0 || alias == null )
			throw new BGIllegalArgumentException();

		String error = null;

		// A non-blank set_pswd replaces any given password with a generated one and skips
		// checkPassword; otherwise a given password is checked, being passed as both arguments.
		if( Utils.notBlankString( getParameter( "set_pswd" ) ) )
		{
			login.setPswd( PswdGen.generatePasswordRTU( moduleSetup ) );
		}
		else
		{
			if( login.getPswd() != null )
			{
				error = ContractUtils.checkPassword( moduleSetup, login.getPswd(), login.getPswd() );
				if( error != null )
					throw new BGMessageException( error );
			}
		}

		Set<String> aliases = new HashSet<String>();
		// Aliases are split on spaces into a set, so "a b a" yields a and b.
		StringTokenizer st = new StringTokenizer( alias, " " );
		while( st.hasMoreTokens() )
			aliases.add( st.nextToken().trim() );

		error = lm.checkAliases( login, aliases );
		if( error != null )
			throw new BGMessageException( error );

		// добавляем логин
		if( login.getId() <= 0 )
		{
			// Ids below zero were rejected above, so only id 0 reaches this add branch.
			if( ( error = lm.checkLoginAvailable( moduleSetup ) ) != null )
			{
				throw new BGMessageException( error );
			}
			// The login returned by addLogin replaces the local one, so the alias update and the
			// events below use its id.
			login = lm.addLogin( login, moduleSetup );
		}
		// редактируем логин
		else
		{
			error = lm.checkLogin( login );

			if( error != null )
				throw new BGMessageException( error );

			lm.updateLogin( login );

			if( login.getPswd() != null )
				lm.updatePassword( login.getId(), login.getPswd(), userId );
		}

		// обновляем доп. параметры логина - алиасы
		lm.updateAliases( login.getId(), aliases );

		// публикация событий об изменении логина после коммита
		context.publishAfterCommit( new LoginUpdateEvent( userId, mid, login ) );

		context.publishAfterCommit( new LoginChangedEvent( mid, login.getId(), login.getDate1(), login.getDate2(),
				login.getStatus() ) );

	}
}
