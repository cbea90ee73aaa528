/*
 * DAO for the address_city table. Each read joins address_country aliased country, so a City comes
 * back with its Country, and updateImpl inserts or updates by id. The list and get methods filter
 * by country and title. searchCityList pages the results and reads the total match count, and
 * countryCityCount counts the cities of one country.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

public class
CityDao extends AbstractAddressDao<City>
	implements Directory<City>
{
	public CityDao( Connection con )
	{
		super( con, "address_city" );
	}

	@Override
	protected City newBean()
	{
		return new City();
	}

	/**
	 * Base fields come from getBaseFromRS using city-qualified names, country_id is read
	 * unqualified and the country comes from its alias; a missing country gives id 0 and a null
	 * title.
	 */
	@Override
	protected City getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		final Country country = new Country();
		country.setId( rs.getInt( "country.id" ) );
		country.setTitle( rs.getString( "country.title" ) );

		final City result = super.getBaseFromRS( rs );
		result.setCountryId( rs.getInt( "country_id" ) );
		result.setCountry( country );
		return result;
	}

	protected List<City> listImpl( Page page, String filter, String orderBy, Object... params )
			throws BGException, SQLException
	{
		final String join = "LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id ";
		return super.listImpl(page, "*", join, filter, orderBy, params);
	}

	protected String getQueryById()
	{
		return "SELECT * FROM " + tableName + 
				" LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id" +
				" WHERE " + tableName + ".id=?";
	}
	
	@Override
	protected String getQuery()
	{
		return "SELECT " + tableName + ".*, country.* FROM " + tableName
				+ " LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id "
				+ " WHERE ";
	}

	@Override
	protected void updateImpl( City city )
			throws BGException, SQLException
	{
		// A positive id with no stored row still takes the INSERT path and writes that id;
		// otherwise the generated key is stored back into the city.
		final City old = city.getId() > 0 ? get( city.getId() ) : null;
		final boolean update = old != null;

		// The binds below follow this column order: country_id, title_prefix, title, title_suffix,
		// with id last in both forms.
		final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName +
			" SET country_id=?, title_prefix=?, title=?, title_suffix=?" + (update ? " WHERE " : ", ") + "id=?";

		try(
			PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			)
		{
			int index = 1;
			ps.setInt( index++, city.getCountryId() );
			ps.setString( index++, city.getTitlePrefix() );
			ps.setString( index++, city.getTitle() );
			ps.setString( index++, city.getTitleSuffix() );
			ps.setInt( index++, city.getId() );
			ps.executeUpdate();
			if( !update )
				city.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	@Override
	public List<City> list()
		throws BGException
	{
		try
		{
			// A null filter lists every city, sorted by title; if processException returns, an
			// empty list comes back.
			return super.listImpl(new Page(), "country.*, " + tableName + ".*", "LEFT JOIN address_country AS country ON country.id=country_id", null, tableName + ".title");
		}
		catch( SQLException e )
		{
			processException( e );
		}
		return Collections.emptyList();
	}

	public List<City> list( int countryId )
		throws BGException
	{
		// "title" here is qualified with the city table, like the other list methods.
		return list( "country_id=?", tableName + ".title", countryId );
	}

	public List<City> list( int countryId, String title )
		throws BGException
	{
		// A true flag disables the test beside it: countryId 5 and an empty title give (false OR
		// country_id=5) AND (true OR title LIKE '%'), so all cities of country 5 match.
		return list(
			"(? OR country_id=?) AND (? OR " + tableName + ".title LIKE ?)",
			tableName + ".title",
			countryId <= 0,
			countryId,
			Utils.isBlankString(title),
			title + "%");
	}

	@Override
	public City get( String title )
		throws BGException
	{
		return super.get( tableName + ".title=?", title );
	}

	public City get( String title, int countryId )
		throws BGException
	{
		return super.get( tableName + ".title=? AND " + tableName + ".country_id=?", title, countryId );
	}

	public void searchCityList( final SearchResult<City> searchResult, int countryId, String cityMask )
		throws BGException
	{
		if( searchResult != null )
		{
			final Page page = searchResult.getPage();
			final List<City> list = searchResult.getList();
			// Placeholders exist only for a positive countryId and a non-empty mask and are bound
			// in that order; the mask goes to LIKE as given.
			final String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName +
				" LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id " +
				" WHERE true" + (countryId > 0 ? " AND " + tableName + ".country_id=?" : "") + (cityMask != null && !cityMask.isEmpty() ?
				" AND " + tableName + ".title LIKE ?" : "") + " ORDER BY " + tableName + ".title" + sqlLimit(page);
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				int index = 1;
				if( countryId > 0 )
					ps.setInt( index++, countryId );
				if( cityMask != null && !cityMask.isEmpty() )
					ps.setString( index++, cityMask );
				try(ResultSet rs = ps.executeQuery(); )
				{
					while( rs.next() )
						list.add( getFromRS( rs ) );
				}
				// Read right after the select on the same connection, giving the total without the
				// limit.
				page.setRecordCount( ServerUtils.foundRows( con ) );
			}
			catch( Exception ex )
			{
				// Failures here are rethrown, while the area search only logs them.
				throw new BGException(ex);
			}
		}
	}

	public int countryCityCount( int countryId )
		throws BGException
	{
		return getEntityCount( countryId, "country_id" );
	}
}
