/*
 * Task that checks each contract's balance against its closesumma limit and steps a list-type
 * status parameter from ON or empty to CALL, then WAIT, then TO_OFF while the balance stays low,
 * and back to ON once it recovers. initTask must succeed first, because it parses the parameter
 * codes, the status values and the two periods that executeTask relies on. executeTask prepares
 * the write statements into fields, and changeStatus, changeDateParam and resetDates reuse them
 * for each contract row. The call and wait start dates are stored as date parameters, so time
 * spent in a state carries over between runs.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Задача мониторинга договоров: по балансу переводит статус договора
 * (параметр-список) через CALL -> WAIT -> TO_OFF и сбрасывает в ON.
 * Коды параметров берутся из task.param "status.list", "call.start.date", "wait.start.date".
 */

public class ContractMonitor
	    extends TaskBase
{
	/**
	 * Codes come from status.list. executeTask also reads a stored status of 0 as "no status" and
	 * treats it like ON.
	 */
	private int CALL = 0;     // значения параметра-списка
	private int WAIT = 0;     // статусов договора
	private int TO_OFF = 0;
	private int OFF = 0;
	private int ON = 0;
	
	private int statusListID = 0; // код параметра статуса договора
	private int callStartDateID = 0;  // дата начала звонков 
	private int waitStartDateID = 0;// дата начала ожидания 
	
	/**
	 * callIch decides when CALL turns into WAIT, and waitIch decides when WAIT turns into TO_OFF.
	 */
	private IntervalChecker callIch;  	// CALL
	private IntervalChecker waitIch;	// WAIT
	
	// PreparedStatement
	private PreparedStatement psUpdateStatus, psInsertStatus, psUpdateDateParameter, psInsertDateParameter, psDeleteDateParameter;
	
	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача мониторинга договоров.";
	}
	
	@Override
	protected boolean initTask()
	{
		String statusList = taskSetup.get( "status.list", null );
		
		if( statusList == null || statusList.length() == 0 )
		{
			getLogger().error( "Wrong param status.list" );
			return false;
		}
		
		// код параметра и список значений статусов договора в формате "id;call:wait:to_off:off:on"
		String id_values[] = statusList.split( ";" );
		// Example: "12;1:2:3:4:5" gives statusListID 12 and CALL 1, WAIT 2, TO_OFF 3, OFF 4, ON 5.
		// A missing or extra ';' fails this check.
		if( id_values .length != 2 )
		{
			getLogger().error( "Wrong param status.list. Mast be id;call:wait:to_off:off:on" );
			return false;
		}
		
		statusListID = Utils.parseInt( id_values[0].trim(), -1 );
		if( statusListID < 0 )
		{
			getLogger().error( "Wrong status list param id!" );
			return false;
		}
			
		String[] codes = id_values[1].split( ":" );
		if( codes .length != 5 )
		{
			getLogger().error( "You must define 5 values for status list param!" );
			return false;
		}
		else
		{
			CALL = Utils.parseInt( codes[0].trim(), -1 );
			WAIT = Utils.parseInt( codes[1].trim(), -1 );
			TO_OFF = Utils.parseInt( codes[2].trim(), -1 );
			OFF = Utils.parseInt( codes[3].trim(), -1 );
			ON = Utils.parseInt( codes[4].trim(), -1 );
			
			if( CALL < 0 || WAIT < 0 || TO_OFF < 0 || OFF < 0 || ON < 0 )
			{
				getLogger().error( "List param values must be positive integer!" );
				return false;
			}
		}
		
		callStartDateID = taskSetup.getInt( "call.start.date", -1 ); 
		if( callStartDateID < 0 )
		{
			getLogger().error( "Wrong call.start.date!" );
			return false;
		}
		
		waitStartDateID = taskSetup.getInt( "wait.start.date", -1 );
		if( waitStartDateID < 0 )
		{
			getLogger().error( "Wrong wait.start.date!" );
			return false;
		}
		
		// Both periods default to three days and are parsed by IntervalChecker, so "2m" would mean
		// two months.
		String periodCall = taskSetup.get( "period.call", "3d" );
		getLogger().debug( "Create call interval checker for period.call=" + periodCall );
		callIch = new IntervalChecker( periodCall );
		
		String waitCall = taskSetup.get( "period.wait", "3d" );
		getLogger().debug( "Create wait interval checker for period.wait=" + waitCall );
		waitIch = new IntervalChecker( waitCall );
		
		return true;
	}
	
	@Override
	protected void executeTask()
	{
		// An exception from any statement below, including an SQLException from changeStatus or
		// changeDateParam, ends the whole pass in the catch block and leaves the remaining
		// contracts unprocessed.
		try( Connection con = setup.getDBConnectionFromPool() ; BalanceUtils bu = new BalanceUtils(con) )
		{
			// PreparedStatement
			String q = "UPDATE contract_parameter_type_7 SET val=? WHERE cid=? AND pid=?";
			psUpdateStatus = con.prepareStatement( q );
			// The pid stays bound across executions, so changeStatus sets only val and cid. Status
			// statements take val, cid, pid, while the date statements take val, pid, cid.
			psUpdateStatus.setInt( 3, statusListID );
			
			q = "INSERT INTO contract_parameter_type_7 SET val=?, cid=?,  pid=?";
			psInsertStatus = con.prepareStatement( q );
			psInsertStatus.setInt( 3, statusListID );
			
			q = "UPDATE contract_parameter_type_6 SET val=? WHERE pid=? AND cid=?";
			psUpdateDateParameter = con.prepareStatement( q );
			
			q = "INSERT INTO contract_parameter_type_6 SET val=?, pid=?, cid=?";
			psInsertDateParameter = con.prepareStatement( q );
			
			q = "DELETE FROM contract_parameter_type_6 WHERE pid=? AND cid=?";
			psDeleteDateParameter = con.prepareStatement( q );
			
			long time = System.currentTimeMillis();
			
			// Get contract list
			StringBuffer query = new StringBuffer( 300 );
			// The LEFT OUTER JOINs keep contracts that have no status or date rows. For those,
			// getInt on the status column returns 0 because JDBC maps SQL NULL to 0.
			query.append( "SELECT t1.id, t1.mode, t1.closesumma, t1.title, t2.val, t3.val, t4.val" );
			query.append( " FROM contract AS t1" );
			query.append( " LEFT OUTER JOIN contract_parameter_type_7 AS t2" );
			query.append( " ON t1.id=t2.cid AND t2.pid=" );
			query.append( statusListID );
			query.append( " LEFT OUTER JOIN contract_parameter_type_6 AS t3" );
			query.append( " ON t1.id=t3.cid AND t3.pid=" );
			query.append( callStartDateID );
			query.append( " LEFT OUTER JOIN contract_parameter_type_6 AS t4" );
			query.append( " ON t1.id=t4.cid AND t4.pid=" );
			query.append( waitStartDateID );

			PreparedStatement ps = con.prepareStatement( query.toString() );
			ResultSet rs = ps.executeQuery();
			getLogger().info( "Query time " + (System.currentTimeMillis() - time) );
			
			int cid = 0, mode = 0, limit = 0, status = 0;
			Calendar callStart = null, waitStart = null;
			float balance = 0;
			String title = null;
			
			// One moment is used for the whole pass: every balance lookup, interval check and date
			// stamp uses it.
			Calendar now = new GregorianCalendar();
			
			while( rs.next() )
			{
				cid = rs.getInt( 1 );
				mode = rs.getInt( 2 );
				limit = rs.getInt( 3 );
				title = rs.getString( 4 );
				status = rs.getInt( 5 );
				callStart = TimeUtils.convertDateToCalendar( rs.getDate( 6 ) );
				waitStart = TimeUtils.convertDateToCalendar( rs.getDate( 7 ) );
				
				getLogger().debug( "Processing {}", title );
				getLogger().debug( "Status: {}", status );
				
				// Contracts in OFF or TO_OFF, or with mode 0, are skipped before any balance
				// lookup, so their status and dates stay untouched.
				if( status == OFF || status == TO_OFF || mode == 0 )
				{
					getLogger().debug( "Contract is OFF or TO_OFF or credit mode." );
					continue;
				}
				
				balance = bu.getBalance( now.getTime(), cid ).floatValue();
				// Example: with limit 0, a balance of -5.5 is not OK and a balance of 0 is OK.
				boolean balanceOk = balance >= limit;
				
				if( balanceOk )
				{
				    getLogger().debug( "Balance is OK." );
					// Dates are deleted for every contract with a good balance, even when none
					// exist. In that case the DELETEs affect no rows.
					resetDates( cid );
					
				    // Any other status, meaning CALL, WAIT or an unknown code, is set to ON, and
				    // changeStatus then clears the dates a second time.
				    if( status == 0 || status == ON ) // нечего менять
				        continue;
				    
				    getLogger().debug( "Seting status to ON" );
					changeStatus( cid, ON );
				}
				else
				{
				    getLogger().debug( "Balance is NOT OK." );

				    // Below the limit a contract advances at most one step per pass. A status
				    // other than empty, ON, CALL or WAIT is left as it is.
				    if( status == 0 || status == ON )
					{
						// статус пуст, ON --> CALL
					    getLogger().debug( "Setting status to CALL" );
						changeStatus( cid, CALL );
						changeDateParam( TimeUtils.convertCalendarToSqlDate( now ), callStartDateID, cid );
					}
					else if( status == CALL )
					{
					    // произошла проверка баланса и он не норм, сейчас статус -> CALL, проверим интервал из CALLа в WAIT
						getLogger().debug( "Processing in CALL status." );
						if( callStart == null )
							continue;
						
						// Example with period.call "3d": if TimeUtils.daysDelta reports 3 between
						// the call start and now, then 3 >= 3, so the contract moves to WAIT and
						// its wait start is stamped with now.
						if( callIch.checkInterval( callStart, now ) )
						{
							getLogger().debug( "Switch to WAIT" );
							changeStatus( cid, WAIT );
							changeDateParam( TimeUtils.convertCalendarToSqlDate( now ), waitStartDateID, cid );
						}
					}
					else if( status == WAIT )
					{
					    // статус ожидания, проверим интервал из WAIT в TO_OFF
						getLogger().debug( "Processing WAIT status." );
						// A null start calendar leaves the contract in its current state for this
						// pass, because no interval can be measured.
						if( waitStart == null )
							continue;
						
						if( waitIch.checkInterval( waitStart, now ) )
						{
						    getLogger().debug( "Switch TO_OFF" );
							// TO_OFF gets no date stamp. From the next pass on, the OFF/TO_OFF
							// check above skips the contract.
							changeStatus( cid, TO_OFF );
						}
					}
				}
			}
			rs.close();
			ps.close();
		}
		catch( Exception ex )
		{
			logError( ex );
			error = ex;
		}
	}
	
	private void changeDateParam( Date value, int pid, int cid )
		    throws SQLException
	{
		// update date field, insert if absent
		psUpdateDateParameter.setDate( 1, value );
		psUpdateDateParameter.setInt( 2, pid );
		psUpdateDateParameter.setInt( 3, cid );
		
		// This is update-then-insert: a zero update count means there is no row for this pid and
		// cid, so one is inserted.
		if( psUpdateDateParameter.executeUpdate() == 0 )
		{
			psInsertDateParameter.setDate( 1, value );
			psInsertDateParameter.setInt( 2, pid );
			psInsertDateParameter.setInt( 3, cid );
			psInsertDateParameter.executeUpdate();
		}
	}
	
	// change status of contract
	private void changeStatus( int cid, int status )
		    throws SQLException
	{
		psUpdateStatus.setInt( 1, status );
		psUpdateStatus.setInt( 2, cid );
		
		if( psUpdateStatus.executeUpdate() == 0 )
		{
			psInsertStatus.setInt( 1, status );
			psInsertStatus.setInt( 2, cid );
			psInsertStatus.executeUpdate();
		}
		
		// Clearing both start dates on ON makes the next drop below the limit start the CALL timer
		// afresh.
		if( status == ON )
		{
			// reset date parameters
			resetDates( cid );
		}
	}
	
	private void resetDates( int cid )
	{
		getLogger().debug( "Reset dates.." );
		// Unlike the other helpers, this method only logs its failures, so a failed delete does
		// not stop the pass.
		try
		{
			// delete date parameters if exist
			psDeleteDateParameter.setInt( 1, callStartDateID );
			psDeleteDateParameter.setInt( 2, cid );
			psDeleteDateParameter.executeUpdate();
			
			psDeleteDateParameter.setInt( 1, waitStartDateID );
			psDeleteDateParameter.setInt( 2, cid );
			psDeleteDateParameter.executeUpdate();
		}
		catch( Exception ex )
		{
		    logError( ex );
		}
	}
	
	@Override
	public List<TaskParameter> taskParameters()
	{
		List<TaskParameter> taskParameters = super.taskParameters();
		// The defaults mirror initTask. An empty status.list or an id of -1 makes initTask fail
		// until the key is configured.
		taskParameters.add( new TaskParameter().setKey( "status.list" ).setTitle( "status.list" ).setDefaultValue( "" ) );
		taskParameters.add( new TaskParameter().setKey( "call.start.date" ).setTitle( "call.start.date" ).setDefaultValue( "-1" ) );
		taskParameters.add( new TaskParameter().setKey( "wait.start.date" ).setTitle( "wait.start.date" ).setDefaultValue( "-1" ) );
		taskParameters.add( new TaskParameter().setKey( "period.call" ).setTitle( "period.call" ).setDefaultValue( "3d" ) );
		taskParameters.add( new TaskParameter().setKey( "period.wait" ).setTitle( "period.wait" ).setDefaultValue( "3d" ) );
		
		return taskParameters;
	}
	
	/**
	 * Parses a period such as "3d" into a count (col) and a unit (type), then tests whether that
	 * many units lie between two calendars.
	 */
	class IntervalChecker
	{
		private final static int DAYS = 1;
		private final static int MONTHS = 2;
		
		private int col = 0;
		private int type = 0;
		
		public IntervalChecker( String reference )
		{
			
			int size = reference.length();
			StringBuffer numberPart = new StringBuffer();
			StringBuffer charPart = new StringBuffer();
			
			// Divide '1d' string to combinations of numbers <1> and symbols <d>
			for( int i = 0; i < size; i++ )
			{
				char ch = reference.charAt( i );
				
				// Digits and other characters are collected separately wherever they appear, so "
				// 1 m" gives col 1 and "m" after trimming.
				if( Character.isDigit( ch ) )
					numberPart.append( ch );
				else
					charPart.append( ch );
			}
			
			col = Utils.parseInt( numberPart.toString(), 0 );
			
			String typeDef = charPart.toString().trim();
			// Only a lone "d" or "m" is accepted. Anything else is logged and type stays 0.
			if( typeDef.equals( "d" ) )
				type = DAYS;
			else if( typeDef.equals( "m" ) )
				type = MONTHS;
			else
				getLogger().error( "Incorrect interval type: " + typeDef + " must be d or m " );
		}
		
		public boolean checkInterval( Calendar fromTime, Calendar toTime )
		{
			int delta = 0;
			
			// With type 0 neither case runs, delta stays 0, and the result is true only when col
			// is 0 or less.
			switch( type )
			{
				case DAYS:
					delta = TimeUtils.daysDelta( fromTime, toTime );
					break;
					
				case MONTHS:
					delta = TimeUtils.monthsDelta( fromTime, toTime );
					break;
			}
			
			// The threshold is inclusive: col 3 with delta 3 gives true, and delta 2 gives false.
			return delta >= col;
		}
	}
}
