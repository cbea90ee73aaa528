package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * IP-ресурсы модуля: диапазоны адресов (таблица ip_resource_MID: id, date1, date2, category_id,
 * ip1, ip2; адреса числами).
 */
public class IPResourceManager
	extends ResourceManager<IPResource>
{
	public IPResourceManager( Connection con, int mid )
	{
		super( con, mid );
	}

	@Override
	protected String getTableName()
	{
		return "ip_resource";
	}

	@Override
	protected IPResource getResourceFromRs( ResultSet rs )
		throws SQLException
	{
		IPResource result = new IPResource();
		loadStandartResourceFromRs( rs, result );
		result.setIp1( rs.getLong( "ip1" ) );
		result.setIp2( rs.getLong( "ip2" ) );
		return result;
	}

	/**
	 * Добавляет (код меньше 1) или изменяет диапазон; у нового диапазона устанавливается код.
	 */
	@Override
	public void updateResource( IPResource res )
		throws SQLException
	{
		if( res.getId() <= 0 )
		{
			String query = "INSERT INTO " + tableName + " (date1, date2, category_id, ip1, ip2) VALUES (?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				setResource( ps, res );
				ps.executeUpdate();
				res.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		else
		{
			String query = "UPDATE " + tableName + " SET date1=?, date2=?, category_id=?, ip1=?, ip2=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				setResource( ps, res );
				ps.setInt( 6, res.getId() );
				ps.executeUpdate();
			}
		}
	}

	private void setResource( PreparedStatement ps, IPResource res )
		throws SQLException
	{
		ps.setDate( 1, TimeUtils.convertDateToSqlDate( res.getDateFrom() ) );
		ps.setDate( 2, TimeUtils.convertDateToSqlDate( res.getDateTo() ) );
		ps.setInt( 3, res.getCategoryId() );
		ps.setLong( 4, res.getIp1() );
		ps.setLong( 5, res.getIp2() );
	}

	/**
	 * Диапазоны по адресам.
	 *
	 * @param categoryId не 0 - только этой категории и её подкатегорий
	 * @param date не null - только действующие на дату
	 * @param ip1 не меньше 0 - только диапазоны, кончающиеся не раньше этого адреса
	 * @param ip2 не меньше 0 - только диапазоны, начинающиеся не позже этого адреса
	 */
	public List<IPResource> getResourceList( int categoryId, Calendar date, long ip1, long ip2 )
		throws SQLException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName + " WHERE 1>0" );
		if( categoryId > 0 )
		{
			List<Integer> categories = getSubCategories( categoryId );
			if( !categories.isEmpty() )
			{
				query.append( " AND category_id IN (" ).append( placeholders( categories.size() ) ).append( ")" );
				params.addAll( categories );
			}
		}
		if( date != null )
		{
			java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate( date );
			query.append( " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" );
			params.add( sqlDate );
			params.add( sqlDate );
		}
		if( ip1 >= 0 )
		{
			query.append( " AND ip2>=?" );
			params.add( ip1 );
		}
		if( ip2 >= 0 )
		{
			query.append( " AND ip1<=?" );
			params.add( ip2 );
		}
		query.append( " ORDER BY ip1, date1" );

		List<IPResource> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			int index = 1;
			for( Object param : params )
			{
				ps.setObject( index++, param );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getResourceFromRs( rs ) );
				}
			}
		}
		return result;
	}

	/**
	 * Диапазоны по списку кодов через запятую.
	 */
	public List<IPResource> getResourceListByIds( String ids )
		throws SQLException
	{
		List<Integer> idList = parseIdList( ids );
		List<IPResource> result = new ArrayList<>();
		if( idList.isEmpty() )
		{
			return result;
		}
		String query = "SELECT * FROM " + tableName + " WHERE id IN (" + placeholders( idList.size() ) + ")";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			for( Integer id : idList )
			{
				ps.setInt( index++, id );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getResourceFromRs( rs ) );
				}
			}
		}
		return result;
	}

	/**
	 * Новый период действия диапазонов (коды через запятую); null - без ограничения.
	 */
	public void updateResourcePeriod( String ids, Calendar date1, Calendar date2 )
		throws SQLException
	{
		List<Integer> idList = parseIdList( ids );
		if( idList.isEmpty() )
		{
			return;
		}
		String query = "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN (" + placeholders( idList.size() ) + ")";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date1 ) );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date2 ) );
			int index = 3;
			for( Integer id : idList )
			{
				ps.setInt( index++, id );
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Категория со всеми подкатегориями (пустой список, если категории нет в дереве).
	 */
	private List<Integer> getSubCategories( int categoryId )
	{
		List<Integer> result = new ArrayList<>();
		collectCategories( new IPResourceCategoryManager( con, mid ).getCategoryTree(), categoryId, false, result );
		return result;
	}

	private void collectCategories( List<IPResourceCategory> categories, int categoryId, boolean add, List<Integer> result )
	{
		if( categories == null )
		{
			return;
		}
		for( IPResourceCategory category : categories )
		{
			boolean addThis = add || category.getId() == categoryId;
			if( addThis )
			{
				result.add( category.getId() );
			}
			collectCategories( category.getSubCategories(), categoryId, addThis, result );
		}
	}

	private static List<Integer> parseIdList( String ids )
		throws SQLException
	{
		List<Integer> result = new ArrayList<>();
		if( ids != null )
		{
			for( String part : ids.split( "," ) )
			{
				String value = part.trim();
				if( !value.isEmpty() )
				{
					try
					{
						result.add( Integer.parseInt( value ) );
					}
					catch( NumberFormatException e )
					{
						throw new SQLException( "Invalid id: " + value, e );
					}
				}
			}
		}
		return result;
	}

	private static String placeholders( int count )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			sb.append( i > 0 ? ",?" : "?" );
		}
		return sb.toString();
	}
}
