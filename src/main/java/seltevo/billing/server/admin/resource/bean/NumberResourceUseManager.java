package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.TimeUtils;

/**
 * Использования номерных ресурсов договорами (таблица number_resource_use_MID: resource_id,
 * cid, date1, date2, date_reserve, comment, reserve_user_id).
 */
public class NumberResourceUseManager
	extends ResourceUseManager
{
	public NumberResourceUseManager( Connection con, int mid )
	{
		super( con, "number_resource_use_" + mid );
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
}
