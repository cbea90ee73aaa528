package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.TimeUtils;

/**
 * Использования номерных ресурсов договорами (таблица number_resource_use_MID: resource_id,
 * cid, date1, date2, date_reserve, comment, reserve_user_id).
 */
public class NumberResourceUseManager
{
	private final Connection con;
	private final String tableName;

	public NumberResourceUseManager( Connection con, int mid )
	{
		this.con = con;
		this.tableName = "number_resource_use_" + mid;
	}

	/**
	 * История использования ресурса по дате начала, с номером и комментарием договора.
	 */
	public List<NumberResourceUse> getResourceUse( int resourceId )
		throws SQLException
	{
		List<NumberResourceUse> result = new ArrayList<>();
		String query = "SELECT ruse.*, contract.title, contract.comment AS contract_comment FROM " + tableName + " AS ruse"
			+ " LEFT JOIN contract ON contract.id=ruse.cid WHERE ruse.resource_id=? ORDER BY ruse.date1, ruse.date2";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, resourceId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					NumberResourceUse use = new NumberResourceUse();
					use.setResourceId( rs.getInt( "resource_id" ) );
					use.setContractId( rs.getInt( "cid" ) );
					use.setContractTitle( rs.getString( "title" ) );
					use.setContractComment( rs.getString( "contract_comment" ) );
					use.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) );
					use.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) );
					use.setDateReserve( TimeUtils.convertSqlDateToDate( rs.getDate( "date_reserve" ) ) );
					use.setComment( rs.getString( "comment" ) );
					use.setUserId( rs.getInt( "reserve_user_id" ) );
					result.add( use );
				}
			}
		}
		return result;
	}

	/**
	 * Заменяет все использования ресурса списком.
	 */
	public void updateResourceUse( int resourceId, List<NumberResourceUse> useList )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE resource_id=?" ) )
		{
			ps.setInt( 1, resourceId );
			ps.executeUpdate();
		}

		if( useList == null || useList.isEmpty() )
		{
			return;
		}

		String query = "INSERT INTO " + tableName + " (resource_id, cid, date1, date2, date_reserve, comment, reserve_user_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( NumberResourceUse use : useList )
			{
				ps.setInt( 1, resourceId );
				ps.setInt( 2, use.getContractId() );
				ps.setDate( 3, TimeUtils.convertDateToSqlDate( use.getDateFrom() ) );
				ps.setDate( 4, TimeUtils.convertDateToSqlDate( use.getDateTo() ) );
				ps.setDate( 5, TimeUtils.convertDateToSqlDate( use.getDateReserve() ) );
				ps.setString( 6, use.getComment() );
				ps.setInt( 7, use.getUserId() );
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/**
	 * Был ли использован хотя бы один из ресурсов (коды через запятую).
	 */
	public boolean wasResourceUsed( String ids )
		throws SQLException
	{
		List<Integer> idList = new ArrayList<>();
		for( String part : ids.split( "," ) )
		{
			if( !part.trim().isEmpty() )
			{
				idList.add( Integer.parseInt( part.trim() ) );
			}
		}
		if( idList.isEmpty() )
		{
			return false;
		}

		StringBuilder marks = new StringBuilder();
		for( int i = 0; i < idList.size(); i++ )
		{
			marks.append( i > 0 ? ",?" : "?" );
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id IN (" + marks + ")" ) )
		{
			int index = 1;
			for( Integer id : idList )
			{
				ps.setInt( index++, id );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() && rs.getInt( 1 ) > 0;
			}
		}
	}

	/**
	 * Есть ли использование ресурса, выходящее за период date1-date2 (null - без ограничения).
	 */
	public boolean checkResourceOutRange( int resourceId, Calendar date1, Calendar date2 )
		throws SQLException
	{
		String query = "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id=?"
			+ " AND ( ( ? IS NOT NULL AND ( date1 IS NULL OR date1<? ) )"
			+ " OR ( ? IS NOT NULL AND ( date2 IS NULL OR date2>? ) ) )";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date from = TimeUtils.convertCalendarToSqlDate( date1 );
			java.sql.Date to = TimeUtils.convertCalendarToSqlDate( date2 );
			ps.setInt( 1, resourceId );
			ps.setDate( 2, from );
			ps.setDate( 3, from );
			ps.setDate( 4, to );
			ps.setDate( 5, to );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() && rs.getInt( 1 ) > 0;
			}
		}
	}
}
