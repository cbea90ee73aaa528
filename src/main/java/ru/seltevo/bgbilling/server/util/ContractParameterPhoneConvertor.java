/*
 * Moves phone parameters from contract_parameter_type_9 and its _log table into three new tables,
 * then renames both source tables with an _old suffix. The constructor builds a pooled DataSource
 * from the db.* settings and runs convert once. convert creates the targets if needed, probes that
 * the source table exists, and empties the targets. It then copies current rows together with up
 * to five phone slots each, copies history rows as text, and finally renames the sources. Because
 * the pool sets autocommit, every statement commits by itself, so a failure midway keeps the rows
 * written up to that point.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class ContractParameterPhoneConvertor
	extends BGLogger
{	
	/**
	 * Pool sizing used when the matching db.* setting is absent.
	 */
	private static final int MIN_IDLE_DEFAULT = 1;
	private static final int MAX_IDLE_DEFAULT = 20;
	private static final int MAX_ACTIVE_DEFAULT = 300;
	private static final String PROPERTY_USER = "user";
	private static final String PROPERTY_PASSWORD = "password";
	
	/**
	 * Null when getDataSource fails.
	 */
	private DataSource dataSource = null;
	
	public ContractParameterPhoneConvertor()
	{
		DefaultServerSetup setup = new DefaultServerSetup( "data.database" );
		
		dataSource = getDataSource( setup );
		
		convert();
	}
	
	public static void main( String[] args )
	{
		new ContractParameterPhoneConvertor();		
	}

	private void convert()
	{
		Connection con = null;
		try
		{
			ResultSet rs = null;
			
			PreparedStatement selectCurrentPs = null;
			PreparedStatement insertCurrentPs = null;
			PreparedStatement insertCurrentItemPs = null;
			
			PreparedStatement selectHistoryPs = null;
			PreparedStatement insertHistoryPs = null;
			
			con = dataSource.getConnection();
			
			Statement st = con.createStatement();
			
			// IF NOT EXISTS lets a rerun reuse existing tables; their contents are wiped further
			// down anyway.
			st.executeUpdate( "CREATE TABLE IF NOT EXISTS contract_parameter_type_phone ( "
				+ "pid int(11) NOT NULL, "
				+ "cid int(11) NOT NULL, "
				+ "value varchar(255) NOT NULL, "
				+ "PRIMARY KEY (`pid`,`cid`) "
				+ ")" );
			
			st.executeUpdate( "CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item ( "
				+ "`pid` int(11) NOT NULL, "
				+ "`cid` int(11) NOT NULL, "
				+ "`n` tinyint(4) NOT NULL, "
				+ "`phone` varchar(11) DEFAULT NULL, "
				+ "`format` varchar(2) DEFAULT NULL, "
				+ "`comment` varchar(255) DEFAULT NULL, "
				+ "PRIMARY KEY (`pid`,`cid`,`n`), "
				+ "KEY `phone` (`phone`) "
				+ ")" );
			
			st.executeUpdate( "CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_log ( "
				+ "`pid` int(11) NOT NULL, "
				+ "`cid` int(11) NOT NULL, "
				+ "`val` varchar(255) DEFAULT NULL, "
				+ "`data` text, "
				+ "`dt_change` datetime NOT NULL, "
				+ "`user_id` int(11) NOT NULL, "
				+ "KEY `cid_pid` (`cid`,`pid`) "
				+ ")" );
			
			// проверка наличия таблицы contract_parameter_type_9
			st.executeQuery( "SELECT * FROM contract_parameter_type_9 LIMIT 1" );
			
			// The probe above runs before these deletes. Once the source tables have been renamed,
			// a rerun fails at the probe with an SQLException, and the converted rows are kept.
			st.executeUpdate( "DELETE FROM contract_parameter_type_phone" );
			st.executeUpdate( "DELETE FROM contract_parameter_type_phone_item" );
			st.executeUpdate( "DELETE FROM contract_parameter_type_phone_log" );
			
			// Rows are read by column name: pid, cid, value, and phone1..phone5, phone_format1..5
			// and phone_comm1..5.
			selectCurrentPs = con.prepareStatement( "SELECT * FROM contract_parameter_type_9" );
			selectHistoryPs = con.prepareStatement( "SELECT * FROM contract_parameter_type_9_log" );
			
			insertCurrentPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone SET pid=?, cid=?, value=?" );
			insertCurrentItemPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone_item SET pid=?, cid=?, n=?, phone=?, format=?, comment=?" );
			insertHistoryPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone_log SET pid=?, cid=?, val=?, data=?, dt_change=?, user_id=?" );
			
			rs = selectCurrentPs.executeQuery();
			while( rs.next() )
			{
				int pid = rs.getInt( "pid" );
				int cid = rs.getInt( "cid" );
				
				insertCurrentPs.setInt( 1, pid );
				insertCurrentPs.setInt( 2, cid );
				insertCurrentPs.setString( 3, rs.getString( "value" ) );
				insertCurrentPs.executeUpdate();
				
				// pid and cid stay bound across the slot loop; only n, phone, format and comment
				// change per slot.
				insertCurrentItemPs.setInt( 1, pid );
				insertCurrentItemPs.setInt( 2, cid );
					
				// Slots 1 to 5 map to n 1 to 5. A slot with a null or empty phone is skipped, so
				// phones in slots 1 and 3 yield item rows n=1 and n=3 and no n=2.
				for( int i=1; i<6; i++ )
				{
					String phone = rs.getString( "phone" + i );
					String format = rs.getString( "phone_format" + i );
					String comment = rs.getString( "phone_comm" + i );
					
					insertCurrentItemPs.setInt( 3, i );
					insertCurrentItemPs.setString( 4, phone );
					insertCurrentItemPs.setString( 5, format );
					insertCurrentItemPs.setString( 6, comment );
					
					if( phone != null && !phone.isEmpty() )
						insertCurrentItemPs.executeUpdate();
				}
			}
			rs.close();
			
			selectCurrentPs.close();
			
			rs = selectHistoryPs.executeQuery();
			while( rs.next() )
			{
				// History rows get no item rows. Their five slots are folded into one text value,
				// one line per slot, with phone, format and comment separated by spaces.
				StringBuilder data = new StringBuilder();
				for( int i=1; i<6; i++ )
				{
					data.append( "phone." )
						.append( i+1 )
						.append( "=" )
						.append( maskNull( rs.getString( "phone" + i ) ) )
						.append( " " )
						.append( maskNull( rs.getString( "phone_format" + i ) ) )
						.append( " " )
						.append( maskNull( rs.getString( "phone_comm" + i ) ) )
						.append( "\n" );
				}
				
				insertHistoryPs.setInt( 1, rs.getInt( "pid" ) );
				insertHistoryPs.setInt( 2, rs.getInt( "cid" ) );
				insertHistoryPs.setString( 3, rs.getString( "val" ) );
				insertHistoryPs.setString( 4, data.toString() );
				// The original change time and user id are copied unchanged.
				insertHistoryPs.setTimestamp( 5, rs.getTimestamp( "dt_change" ) );
				insertHistoryPs.setInt( 6, rs.getInt( "user_id" ) );
				insertHistoryPs.executeUpdate();
			}
			rs.close();
			
			selectHistoryPs.close();
			
			// Reached only after both copies finished without an SQLException; the renamed tables
			// keep the original data.
			st.executeUpdate( "ALTER TABLE contract_parameter_type_9 RENAME TO contract_parameter_type_9_old" );
			st.executeUpdate( "ALTER TABLE contract_parameter_type_9_log RENAME TO contract_parameter_type_9_log_old" );
			
			st.close();
		}
		catch( SQLException ex )
		{
			// Errors are only logged; statements before the failing one have already committed.
			logError( ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
	
	/**
	 * Turns null into an empty string and newlines into spaces, so each slot stays on one line of
	 * the log text.
	 */
	private String maskNull( String val )
	{
		String result = "";
		if( val != null )
		{
			result = val;
			result = result.replace( '\n', ' ' );
		}
		return result;
	}
	
	/**
	 * Создаёт пул соединений с базой данных по параметрам db.* из настроек.
	 * @param setup настройки сервера
	 * @return источник данных или null при ошибке
	 */
	public final DataSource getDataSource( DefaultServerSetup setup )
	{	
		PoolingDataSource source = null;
		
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
	    
	    boolean testOnBorrow = true;
	    boolean testOnReturn = false;
		
		try
		{		
			// Instantiating the driver class lets it register with DriverManager. Any failure here
			// or below is logged, and null is returned.
			Class.forName( dbDriver ).getConstructor().newInstance();
			
			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory( dbURL, properties );
	        PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory( connectionFactory, null );
			
	        GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>( poolableConnectionFactory );
	        connectionPool.setMinIdle( minIdle );
	        connectionPool.setMaxIdle( maxIdle );
	        connectionPool.setMaxTotal( maxActive );
	        connectionPool.setTestOnBorrow( testOnBorrow );
	        connectionPool.setTestOnReturn( testOnReturn );
	        
	        // Connections autocommit, so each statement in convert commits on its own.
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
}
