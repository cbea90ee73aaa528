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
 * Общее для использований ресурсов договорами (таблица с resource_id, cid, date1, date2):
 * проверки использования ресурсов.
 */
public abstract class ResourceUseManager
{
	protected final Connection con;
	protected final String tableName;

	protected ResourceUseManager( Connection con, String tableName )
	{
		this.con = con;
		this.tableName = tableName;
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
