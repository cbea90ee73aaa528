/*
 * Runs a fixed list of consistency checks over contract rows when the object is constructed, then
 * mails the joined report. The constructor builds one pooled DataSource from the db.* settings and
 * calls each check in turn. Every check borrows its own connection from that pool, lists offending
 * contract titles numbered from 1, and returns a section that ends in OK when nothing was found.
 * The checks share only the dataSource field, so their order affects only the order of sections in
 * the report. main just constructs the object.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Standalone consistency check over contracts; every check appends a text section and the combined
 * report is mailed. A failed check is logged and its section states the error instead of OK.
 */
public class Checker
	extends BGLogger
{	
	/**
	 * Pool sizing used when db.minIdle, db.maxIdle or db.maxActive is absent; maxActive becomes
	 * the pool's maxTotal.
	 */
	private static final int MIN_IDLE_DEFAULT = 1;
	private static final int MAX_IDLE_DEFAULT = 20;
	private static final int MAX_ACTIVE_DEFAULT = 300;
	/**
	 * Keys of the JDBC connection Properties that DriverManagerConnectionFactory passes to the
	 * driver.
	 */
	private static final String PROPERTY_USER = "user";
	private static final String PROPERTY_PASSWORD = "password";
	
	/**
	 * Set once in the constructor before any check runs; stays null if getDataSource fails while
	 * loading the driver or building the pool.
	 */
	private DataSource dataSource = null;
	
	public Checker()
		throws BGException
	{
		// The mail setup used below comes from "data.data", the db.* pool parameters from
		// "data.database", as the server reads them.
		DefaultServerSetup setup = new DefaultServerSetup( "data.data" );
		
		dataSource = getDataSource( new DefaultServerSetup( "data.database" ) );
		
		// Sections are concatenated in call order, and each one starts with a newline so they read
		// as separate blocks.
		StringBuilder result = new StringBuilder();
		
		result.append( checkContractCheckFlag() );
		result.append( checkContractPatternCommentId() );
		
		// проверка модулей
		result.append( checkContractModule( "^DU", "6,10,17" ) );
		// Each mask is a MySQL REGEXP on the contract title. The id list is parsed into a set, so
		// "3,4,5,6,17" expects exactly those five modules, no more and no fewer.
		result.append( checkContractModule( "^DF", "3,4,5,6,17" ) );
		
		result.append( checkContractModule( "^HU", "6,10,17" ) );
		result.append( checkContractModule( "^HF", "3,4,5,6,17" ) );
		
		// проверка групп параметров
		result.append( checkContractParamGroupIdByContractMask( "^DF", 5 ) );
		// Each mask is paired with the single parameter group id that every matching contract must
		// carry.
		result.append( checkContractParamGroupIdByContractMask( "^HF", 2 ) );
		result.append( checkContractParamGroupIdByContractMask( "^DU", 4 ) );
		result.append( checkContractParamGroupIdByContractMask( "^HU", 3 ) );
		
		// проверка режима helpdesk
		result.append( checkHelpdfeskModeByContractMask( "^BS", "package" ) );
		// "^B[0-9]+" only matches titles whose second character is a digit, so it does not overlap
		// "^BS". "^[DH]" covers every title starting with D or H, which includes all four masks
		// checked above.
		result.append( checkHelpdfeskModeByContractMask( "^B[0-9]+", "off" ) );
		result.append( checkHelpdfeskModeByContractMask( "^[DH]", "on" ) );
		
		// проверка балансов
		result.append( checkBalanceByContractMask( "^H[FU]", 0 ) );
							
		// A mail failure is logged and swallowed, so the constructor still completes and main
		// returns normally.
		try
		{
			new MailMsg( setup )
				.sendMessage( new MailData( "seltevo.checker" )
					.setRecipients( "admin@mail.example" )
					.setSubject( "BILLING CHECKER" )
					.addTextPart( "text", result.toString() ) );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}
	
	/**
	 * Logs the failed query of a check and ends its section with the error instead of OK.
	 */
	private String failedSection( StringBuilder result, SQLException ex )
	{
		// Rows listed before the failure stay in the section, so a partial list followed by the
		// error line is returned.
		logError( ex );
		result.append( "\n\tОШИБКА: " ).append( ex.getMessage() ).append( "\n" );
		return result.toString();
	}
	
	/**
	 * Lists contracts with del=1 whose end date is unset or still in the future.
	 */
	private String checkContractCheckFlag()
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка флага СКРЫТЫЙ для договоров закрытых на текущую дату..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		try
		{
			con = dataSource.getConnection();
			
			Statement st = con.createStatement();
			
			// isNull is MySQL's function form. A row counts when del is 1 and the contract has no
			// date2, or its date2 lies after the current server time.
			String query = "SELECT title, del, date1, date2 FROM contract WHERE del=1 AND ( isNull(date2) OR date2>now() )";
			ResultSet rs = st.executeQuery( query );
			while( rs.next() )
			{
				result.append( "\n\t" );
				// count numbers the listed titles from 1; if it stays 0, the OK below is appended.
				result.append( ++count );
				result.append( ") " );
				result.append( rs.getString( "title" ) );
			}
			rs.close();
			
			st.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			// Runs on both the normal and the catch path, so the connection is handed back even
			// when failedSection returns early.
			ServerUtils.closeConnection( con );
		}
		
		// When rows were found, the section ends with the last title and no trailing newline; the
		// next section's leading newline separates them.
		if( count == 0 )
			result.append( "OK\n" );
		
		return result.toString();
	}
	
	/**
	 * Lists every contract whose title_pattern_id is 0, using the same numbering and OK rule as
	 * the del check.
	 */
	private String checkContractPatternCommentId()
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка \"код шаблона коментария в договоре == 0\"..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		try
		{
			con = dataSource.getConnection();
			
			Statement st = con.createStatement();
			
			ResultSet rs = st.executeQuery( "SELECT title FROM contract WHERE title_pattern_id=0" );
			while( rs.next() )
			{
				result.append( "\n\t" );
				result.append( ++count );
				result.append( ") " );
				result.append( rs.getString( "title" ) );
			}
			rs.close();
			
			st.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		
		if( count == 0 )
			result.append( "OK\n" );
		
		return result.toString();
	}
	
	/**
	 * Compares each matching contract's module set, read through ContractModuleManager, with the
	 * expected set in both directions. Example with expected {6,10,17}: a contract with {6,10}
	 * gets only [не все модули], one with {6,10,17,3} gets only [лишние модули], and one with
	 * {6,3} gets both tags.
	 */
	private String checkContractModule( String contractMask, String moduleIds )
		throws BGException
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка соответствия списка модулей (" + moduleIds + ") по шаблону договора (" + contractMask + ")..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		try
		{
			Set<Integer> moduleSet = new HashSet<Integer>();
			// Spaces around ids are trimmed. A non-numeric id throws NumberFormatException, which
			// the SQLException handler does not catch, so it propagates out of the constructor.
			for( String moduleId : moduleIds.split( "," ) )
			{
				moduleSet.add( Integer.parseInt( moduleId.trim() ) );
			}
			
			con = dataSource.getConnection();
			
			// One manager over the borrowed connection serves every contract row in the loop.
			ContractModuleManager manager = new ContractModuleManager( con );
			
			String query = "SELECT id, title FROM contract WHERE title REGEXP ?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, contractMask );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Set<Integer> contractModuleSet = manager.getContractModuleSet( rs.getInt( "id" ) );
				
				boolean missingModules = false;
				// Each of the two loops stops at its first mismatch, because a tag only needs to
				// know that one exists.
				for( int moduleId : moduleSet )
				{
					if( !contractModuleSet.contains( moduleId ) )
					{
						missingModules = true;
						break;
					}
				}
				
				boolean extraModules = false;
				for( int moduleId : contractModuleSet )
				{
					if( !moduleSet.contains( moduleId ) )
					{
						extraModules = true;
						break;
					}
				}
				
				if( missingModules || extraModules )
				{
					result.append( "\n\t" );
					result.append( ++count );
					result.append( ") " );
					result.append( rs.getString( "title" ) );
					
					if( missingModules )
						result.append( " [не все модули]" );
					if( extraModules )
						result.append( " [лишние модули]" );
				}
			}
			rs.close();
			
			ps.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		
		if( count == 0 )
			result.append( "OK\n" );
		
		return result.toString();
	}
	
	/**
	 * Lists contracts matching the mask whose pgid differs from paramGroupId; column 1 of the
	 * select is pgid.
	 */
	private String checkContractParamGroupIdByContractMask( String contractMask, int paramGroupId )
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка соответствия группы параметров (" + paramGroupId + ") по шаблону договора (" + contractMask + ")..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		try
		{
			con = dataSource.getConnection();
			
			String query = "SELECT pgid, title FROM contract WHERE title REGEXP ?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, contractMask );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				if( rs.getInt( 1 ) != paramGroupId )
				{
					result.append( "\n\t" );
					result.append( ++count );
					result.append( ") " );
					result.append( rs.getString( "title" ) );
				}
			}
			rs.close();
			
			ps.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		
		if( count == 0 )
			result.append( "OK\n" );
		
		return result.toString();
	}
	
	/**
	 * The LEFT JOIN keeps contracts that have no mode.id row in helpdesk_param_13. Their value is
	 * null, and they are listed as mismatches, as is any value not equal to helpdeskMode.
	 */
	private String checkHelpdfeskModeByContractMask( String contractMask, String helpdeskMode )
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка соответствия режима helpdesk (" + helpdeskMode + ") по шаблону договора (" + contractMask + ")..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		try
		{
			con = dataSource.getConnection();
			
			String query = "SELECT title, value FROM contract AS c LEFT JOIN helpdesk_param_13 AS p ON c.id=p.cid AND p.name='mode.id' WHERE c.title REGEXP ?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, contractMask );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String value = rs.getString( "value" );
				if( value == null || !helpdeskMode.equals( value ) )
				{
					result.append( "\n\t" );
					result.append( ++count );
					result.append( ") " );
					result.append( rs.getString( "title" ) );
				}
			}
			rs.close();
			
			ps.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		
		if( count == 0 )
			result.append( "OK\n" );
		
		return result.toString();
	}
	
	/**
	 * Lists open contracts matching the mask whose latest balance is below summa or that have no
	 * balance row, then totals the listed balances.
	 */
	private String checkBalanceByContractMask( String contractMask, int summa )
	{
		final StringBuilder result = new StringBuilder();
		
		result.append( "\nПроверка договоров у которых баланс меньше - " + summa + " по шаблону договора (" + contractMask + ")..." );
		result.append( "\t" );
		
		int count = 0;
		
		Connection con = null;
		
		// Only balances of listed contracts are added; a contract without a balance row adds
		// nothing.
		BigDecimal summaBalance = BigDecimal.ZERO;
		
		try
		{
			String query = null;
			con = dataSource.getConnection();
			
			// The balance is summa1 + summa2 - summa3 - summa4 of the newest month. yy*12+mm
			// orders months across years: year y month 1 gives 12y+1, which sorts above year y-1
			// month 12 at 12y, so LIMIT 1 takes the newest. The statement is prepared once and
			// reused for every contract.
			query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy*12+mm DESC LIMIT 1";
			PreparedStatement psBalance = con.prepareStatement( query );
			
			// Only contracts with no end date, or one after now, are checked.
			query = "SELECT id, title FROM contract WHERE title REGEXP ? AND ( date2 is null OR date2>now() )";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, contractMask );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				// Stays null when the contract has no balance row or the computed sum is SQL NULL.
				BigDecimal balance = null;
				
				int contractId = rs.getInt( "id" );
				psBalance.setInt( 1, contractId );
				
				ResultSet rsBalance = psBalance.executeQuery();
				while( rsBalance.next() )
				{
					balance = rsBalance.getBigDecimal( 1 );
				}
				rsBalance.close();
				
				// intValue truncates toward zero. With summa 0, a balance of -0.50 compares as 0
				// and is not listed, while -1.20 compares as -1 and is listed.
				if( balance == null || balance.intValue() < summa )
				{
					result.append( "\n\t" );
					result.append( ++count );
					result.append( ") " );
					result.append( rs.getString( "title" ) );
					
					if( balance != null )
					{
						result.append( " [" );
						result.append( balance.toPlainString() );
						result.append( "]" );
						
						summaBalance = summaBalance.add( balance );
					}
				}
			}
			rs.close();
			
			ps.close();
			
			psBalance.close();
		}
		catch( SQLException ex )
		{
			return failedSection( result, ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		
		// A non-empty list ends with Итого and the sum of the listed balances; for example, -1.20
		// and -3.00 give -4.20.
		if( count == 0 )
			result.append( "OK\n" );
		else
		{
			result.append( "\nИтого: " );
			result.append( summaBalance.toPlainString() );
		}
		
		return result.toString();
	}
	
	/**
	 * Создаёт пул соединений с базой данных по параметрам db.* из настроек.
	 * @param setup настройки сервера
	 * @return источник данных или null при ошибке
	 */
	public final DataSource getDataSource( DefaultServerSetup setup )
	{	
		PoolingDataSource source = null;
		
		// A missing key reads as null; a null user or password is then left out of the connection
		// properties by setDataSourceProperty.
		String dbDriver = setup.get( "db.driver", null );
		String dbURL = setup.get( "db.url", null );
		String dbUser = setup.get( "db.user", null );
		String dbPswd = setup.get( "db.pswd", null );
		
		int minIdle = setup.getInt( "db.minIdle", MIN_IDLE_DEFAULT );
		int maxIdle = setup.getInt( "db.maxIdle", MAX_IDLE_DEFAULT );
		int maxActive = setup.getInt( "db.maxActive", MAX_ACTIVE_DEFAULT );
		
		Properties properties = new Properties();
		
		setDataSourceProperty( properties, PROPERTY_USER, dbUser );
	    setDataSourceProperty( properties, PROPERTY_PASSWORD, dbPswd );
	    
	    // Each connection is validated with the validation query set below when it is borrowed,
	    // but not when it is returned.
	    boolean testOnBorrow = true;
	    boolean testOnReturn = false;
		
		try
		{		
			// Instantiating the driver class lets a JDBC driver register with DriverManager, which
			// DriverManagerConnectionFactory then uses to open dbURL. A null or unknown driver
			// name lands in the catch, leaving source null.
			Class.forName( dbDriver ).getConstructor().newInstance();
			
			// The pool is created with its factory and the pool is bound to the factory afterwards
			// through setPool, so the two reference each other.
			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory( dbURL, properties );
			PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory( connectionFactory, null );
			GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>( poolableConnectionFactory );
			connectionPool.setMinIdle( minIdle );
			connectionPool.setMaxIdle( maxIdle );
			connectionPool.setMaxTotal( maxActive );
			connectionPool.setTestOnBorrow( testOnBorrow );
			connectionPool.setTestOnReturn( testOnReturn );
			
			// Connections start in autocommit, read-write mode, so each statement a check runs
			// commits on its own.
			poolableConnectionFactory.setDefaultAutoCommit( true );
			poolableConnectionFactory.setDefaultReadOnly( false );
			poolableConnectionFactory.setValidationQuery( "SELECT 1" );
			poolableConnectionFactory.setPool( connectionPool );
			
			source = new PoolingDataSource( connectionPool );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		
		return (DataSource)source;
	}
		
	/**
	 * Skips a null key or value, because Properties.setProperty rejects nulls.
	 */
	private static final void setDataSourceProperty( Properties properties, String key, String value )
	{
		if( key != null && value != null )
		{
			properties.setProperty( key, value );
		}
	}
	
	/**
	 * Construction runs all checks and the mail send; nothing else happens here.
	 */
	public static void main( String[] args )
		throws Exception
	{
		new Checker();		
	}
}
