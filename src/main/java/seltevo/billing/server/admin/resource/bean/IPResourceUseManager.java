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
 * Использования IP-ресурсов договорами (таблица ip_resource_use_MID: resource_id, cid, ip1, ip2,
 * date1, date2).
 */
public class IPResourceUseManager
	extends ResourceUseManager
{
	public IPResourceUseManager( Connection con, int mid )
	{
		super( con, "ip_resource_use_" + mid );
	}

	/**
	 * История использования диапазона: использования этого ресурса и адресов ip1-ip2 (если
	 * ip1 не больше ip2), по дате начала, с номером и комментарием договора.
	 */
	public List<IPResourceUse> getResourceUse( int resourceId, long ip1, long ip2 )
		throws SQLException
	{
		boolean byAddress = ip1 <= ip2 && ip2 > 0;
		String query = "SELECT ruse.*, contract.title, contract.comment AS contract_comment FROM " + tableName + " AS ruse"
			+ " LEFT JOIN contract ON contract.id=ruse.cid WHERE ruse.resource_id=?"
			+ (byAddress ? " OR (ruse.ip1<=? AND ruse.ip2>=?)" : "")
			+ " ORDER BY ruse.date1, ruse.date2, ruse.ip1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, resourceId );
			if( byAddress )
			{
				ps.setLong( 2, ip2 );
				ps.setLong( 3, ip1 );
			}
			return getUseList( ps );
		}
	}

	/**
	 * Использования, действующие на дату, с номером и комментарием договора, по адресам.
	 */
	public List<IPResourceUse> getResourceUse( Calendar date )
		throws SQLException
	{
		String query = "SELECT ruse.*, contract.title, contract.comment AS contract_comment FROM " + tableName + " AS ruse"
			+ " LEFT JOIN contract ON contract.id=ruse.cid"
			+ " WHERE (ruse.date1 IS NULL OR ruse.date1<=?) AND (ruse.date2 IS NULL OR ruse.date2>=?)"
			+ " ORDER BY ruse.ip1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate( date );
			ps.setDate( 1, sqlDate );
			ps.setDate( 2, sqlDate );
			return getUseList( ps );
		}
	}

	private List<IPResourceUse> getUseList( PreparedStatement ps )
		throws SQLException
	{
		List<IPResourceUse> result = new ArrayList<>();
		try( ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				IPResourceUse use = new IPResourceUse();
				use.setResourceId( rs.getInt( "resource_id" ) );
				use.setContractId( rs.getInt( "cid" ) );
				use.setContractTitle( rs.getString( "title" ) );
				use.setContractComment( rs.getString( "contract_comment" ) );
				use.setIp1( rs.getLong( "ip1" ) );
				use.setIp2( rs.getLong( "ip2" ) );
				use.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) );
				use.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) );
				result.add( use );
			}
		}
		return result;
	}
}
