/*
 * Pages through one month's web query log for a period, optionally narrowed to listed contracts
 * and to queries containing a substring. Each entry becomes a row, and the total count is set on
 * the table. Two monthly layouts are tried in order: a raw log joined to contract and module for
 * their titles, or a table named by ServerUtils that already holds c_title and m_title. One shared
 * WHERE clause drives both the page query and the COUNT query, and all reads go through conSlave.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@ActionConType( 2 )
public class ActionWebQueryLogTable extends ActionBase
{

	@Override
	public void doAction() throws Exception
	{
		Period period = getPeriod();
		
		String cidList = getParameter( "contracts" );
		// The filter is wrapped in % so LIKE matches the text anywhere in the query. With no
		// filter it becomes "%%", which matches every non-null query.
		String queryFilter = "%"+getParameter( "query_filter", "" )+"%";
		
		StringBuffer filterString = new StringBuffer();
		
		// Dates are written into the SQL text. The upper bound is the day after dateTo and is
		// exclusive, so the whole last day is included.
		filterString.append( " WHERE dtime>='" );
		filterString.append( TimeUtils.formatSQLDate( period.getDateFrom() ) );
		filterString.append( "' AND dtime<'" );
		filterString.append( TimeUtils.formatSQLDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( period.getDateTo() ) ) ) );
		filterString.append( "' " );
		// This LIKE placeholder is the first bind parameter in every statement built from
		// filterString.
		filterString.append( " AND query LIKE ?" );
		
		if( Utils.notEmptyString( cidList ) )
		{
			// only numeric contract ids go into the SQL text
			StringBuilder ids = new StringBuilder();
			// Tokens that are not integers are dropped, so "12, x, -3" becomes "12,-3".
			for( String token : cidList.split( "," ) )
			{
				token = token.trim();
				if( token.matches( "-?\\d+" ) )
				{
					if( ids.length() > 0 )
					{
						ids.append( "," );
					}
					ids.append( token );
				}
			}
			
			filterString.append( " AND cid IN ( " );
			// If no token survives, IN ( 0 ) is used so that the contract filter still applies.
			filterString.append( ids.length() > 0 ? ids.toString() : "0" );
			filterString.append( " ) " );
		}
		
		Page page = getPage();
				
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );
		
		// Only the month of dateFrom chooses which table is read.
		String tableName = "web_query_log_"+TimeUtils.format( period.getDateFrom(), "MMyyyy" );
		String tableName2 = ServerUtils.getMonthTableName( "web_query_log", period.getDateFrom() );
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer stringSql;
		boolean ok = false;
		
		if( ServerUtils.tableExists( conSlave, tableName ) )
		{
			stringSql = new StringBuffer();
			
			stringSql.setLength( 0 );
			stringSql.append( "SELECT log.dtime, contract.title, log.ip, " );
			stringSql.append( "module.title, log.query " );
			stringSql.append( "FROM " );
			stringSql.append( tableName );
			stringSql.append( " AS log " );
			
			stringSql.append( " LEFT JOIN contract ON log.cid=contract.id " );
			stringSql.append( " LEFT JOIN module ON log.mid=module.id " );
			
			stringSql.append( filterString );
			stringSql.append( " ORDER BY dtime " );
			stringSql.append( " LIMIT ? OFFSET ?" );
		
			ps = conSlave.prepareStatement( stringSql.toString() );
			ps.setString( 1, queryFilter );
			ps.setInt( 2, page.getPageSize() );
			// The offset comes from a 1-based page index, so page 3 with size 25 skips 50 rows.
			ps.setInt( 3, (page.getPageIndex()-1)*page.getPageSize() );
			
			rs = ps.executeQuery();
			
			ok = true;
		}
		else if( ServerUtils.tableExists( conSlave, tableName2 ) )
		{
			stringSql = new StringBuffer();
			
			stringSql.setLength( 0 );
			stringSql.append( "SELECT dtime, c_title, ip, " );
			stringSql.append( "m_title, query " );
			stringSql.append( "FROM " );
			stringSql.append( tableName2 );
			stringSql.append( " " );
			
			stringSql.append( filterString );
			stringSql.append( " ORDER BY dtime " );
			stringSql.append( " LIMIT ? OFFSET ?" );
		
			ps = conSlave.prepareStatement( stringSql.toString() );
			ps.setString( 1, queryFilter );
			ps.setInt( 2, page.getPageSize() );
			ps.setInt( 3, (page.getPageIndex()-1)*page.getPageSize() );
			
			rs = ps.executeQuery();
			ok = true;
			
			// The found name is kept so that the COUNT query below reads the same table.
			tableName = tableName2;
		}
		
		// When neither table exists, data stays empty and no count or page attributes are written.
		if( ok )
		{
			String requestQuery;
			while( rs.next() )
			{
				Element row = createElement( data, "row" );
				
				requestQuery = getStringValue( rs.getString( 5 ), "" );
				
				row.setAttribute( "dtime", TimeUtils.formatFullDate( rs.getTimestamp( 1 ) ) );
				row.setAttribute( "contract", getStringValue( rs.getString( 2 ), "" ) );
				row.setAttribute( "ip", rs.getString( 3 ) );
				row.setAttribute( "module", getStringValue( rs.getString( 4 ), "???" ) );
				// Newlines in the stored query become "; " so that it fits in one attribute.
				row.setAttribute( "query", requestQuery.replaceAll( "\n", "; " ) );
			}
			
			rs.close();
			ps.close();
			
			stringSql = new StringBuffer( 400 );
			stringSql.append( "SELECT COUNT(*) FROM " );
			stringSql.append( tableName );
			// The count query has no LIMIT, so only the query_filter parameter is bound.
			stringSql.append( filterString );
			
			int records = 0;
			ps = conSlave.prepareStatement( stringSql.toString() );
			ps.setString( 1, queryFilter );
			rs = ps.executeQuery();
			if( rs.next() )
			{
				records = rs.getInt( 1 );
			}
			
			ps.close();
			
			page.setRecordCount( records );
			table.setAttribute( "allRecord", String.valueOf( records ) );
			
			setPageAttribute( table, page );
		}
	}
	
	/**
	 * Returns defaultValue when value is null; otherwise returns value unchanged.
	 */
	protected String getStringValue( String value, String defaultValue )
	{
		return value != null ? value : defaultValue;
	}

}
