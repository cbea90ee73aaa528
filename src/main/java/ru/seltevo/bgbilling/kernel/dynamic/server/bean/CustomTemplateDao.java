/*
 * Persists custom templates in the script_custom_template table through the shared id-based DAO
 * base. updateImpl inserts or updates one row, getFromRS maps a row back to a CustomTemplate, and
 * getList fills a search result with one page of rows. The database sets create_date and
 * date_last_mod itself with NOW(), so callers never supply those dates.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class CustomTemplateDao
	extends AbstractIdDao<CustomTemplate>
{
	public CustomTemplateDao( Connection con )
	{
		super( con, -1, "script_custom_template" );
	}

	@Override
	protected void updateImpl( CustomTemplate customTemplate )
		throws SQLException
	{
		Objects.requireNonNull( customTemplate );
		// An id above zero selects UPDATE; zero or a negative id means a new row. For example, id
		// 0 takes the INSERT branch and receives the generated key afterwards.
		final boolean update = customTemplate.getId() > 0;
		final String query = update ? "UPDATE " : "INSERT INTO ";
		// Both statements use the MySQL SET form so they share one column list. create_date is set
		// only on insert, so an update keeps the creation time, while date_last_mod is refreshed
		// on every save.
		final String sql = query + tableName +	" SET" +
							" title=?," +
							" date_last_mod=NOW()," +
							" user_id=?," +
							" template_data=?," +
							" comment=?," +
							" extension=?" +
							( update ? " WHERE id=?" : ", create_date=NOW()");
		try( PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
		{
			// Parameter order must follow the column order in the SQL above; the id is bound last
			// because it belongs to the WHERE clause.
			int index = 1;
			ps.setString( index++, customTemplate.getTitle() );
			ps.setInt( index++, customTemplate.getUserId() );
			ps.setString( index++, customTemplate.getTemplateData() );
			ps.setString( index++, customTemplate.getComment() );
			ps.setString( index++, customTemplate.getExtension() );
			if ( update )
			{
				ps.setInt( index++, customTemplate.getId() );
			}
			ps.executeUpdate();
			if ( !update )
			{
				// Writes the generated key back into the object, so saving the same instance again
				// becomes an UPDATE.
				customTemplate.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	public void getList( SearchResult<CustomTemplate> searchResult )
		throws SQLException
	{
		List<CustomTemplate> result = searchResult.getList();
		if ( result == null )
		{
			result = new ArrayList<>();
		}

		final Page page = searchResult.getPage();
		// SQL_CALC_FOUND_ROWS makes MySQL count every matching row despite the LIMIT, which is
		// what lets the total be read back below for paging.
		final String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + sqlLimit( page );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
			if ( page != null )
			{
				// The total is read on the same connection right after the select, and only when a
				// page was given.
				page.setRecordCount( ServerUtils.foundRows(con) );
			}
		}
	}

	@Override
	protected CustomTemplate getFromRS( ResultSet resultSet )
		throws SQLException
	{
		// Column names here must match those written in updateImpl; both timestamps are converted
		// to dates.
		final CustomTemplate customTemplate = new CustomTemplate();
		customTemplate.setId( resultSet.getInt( "id" ) );
		customTemplate.setTitle( resultSet.getString( "title" ) );
		customTemplate.setCreateDate( TimeUtils.convertTimestampToDate( resultSet.getTimestamp("create_date") ) );
		customTemplate.setLastModificationDate( TimeUtils.convertTimestampToDate( resultSet.getTimestamp("date_last_mod") ) );
		customTemplate.setUserId( resultSet.getInt( "user_id" ) );
		customTemplate.setTemplateData( resultSet.getString( "template_data" ) );
		customTemplate.setComment( resultSet.getString( "comment" ) );
		customTemplate.setExtension( resultSet.getString( "extension" ) );

		return customTemplate;
	}
}
