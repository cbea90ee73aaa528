/*
 * Base DAO for address items that belong to a city, such as areas. Every read joins the item table
 * to address_city aliased city and address_country aliased country, and getFromRS rebuilds the
 * item with its City and Country from those aliased columns. updateImpl inserts or updates by id.
 * The list and search methods add city and title filters to the same join.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

abstract class AbstractCityItemDao<B extends CityItem>
	extends AbstractAddressDao<B>
	implements Directory<B>
{
	public AbstractCityItemDao( Connection con, String tableName )
	{
		super(con, tableName);
	}

	/**
	 * Depends on the city and country aliases; when no city matches, the LEFT JOIN gives NULL
	 * columns, which getInt reads as 0 and getString as null.
	 */
	@Override
	@SuppressWarnings(
		{
			"unchecked",
			"deprecation"
		})
	protected B getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		final Country country = new Country();
		country.setId( rs.getInt( "country.id" ) );
		country.setTitle( rs.getString( "country.title" ) );

		final City city = new City();
		city.setId( rs.getInt( "city.id" ) );
		city.setCountryId( rs.getInt( "city.country_id" ) );
		city.setTitle( rs.getString( "city.title" ) );
		city.setCountry( country );

		final B result = newBean();
		result.setId( rs.getInt( tableName + ".id" ) );
		result.setTitle( rs.getString( tableName + ".title" ) );
		result.setTitlePrefix( rs.getString( tableName + ".title_prefix" ) );
		result.setTitleSuffix(  rs.getString( tableName + ".title_suffix" ) );
		result.setCity( city );
		result.setCityId( city.getId() );
		return result;
	}

	@Override
	protected void updateImpl( B b )
			throws BGException, SQLException
	{
		// An existing row is detected by loading it, so a positive id with no row takes the INSERT
		// path and writes that id explicitly.
		final B old = b.getId() > 0 ? get( b.getId() ) : null;
		final boolean update = old != null;

		// Both forms use SET, so the id placeholder is last either way: UPDATE ... WHERE id=? or
		// INSERT ... SET ..., id=?; after an insert the generated key is stored back into the
		// bean.
		final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName +
			" SET cityid=?, title=?, title_prefix=?, title_suffix=?" + (update ? " WHERE " : ", ") + "id=?";

		try(
			final PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			)
		{
			int index = 1;
			// An attached City takes precedence over the plain cityId field.
			ps.setInt(index++, b.getCity() != null ? b.getCity().getId() : b.getCityId());
			ps.setString(index++, b.getTitle());
			ps.setString(index++, b.getTitlePrefix());
			ps.setString(index++, b.getTitleSuffix());
			ps.setInt(index++, b.getId());
			ps.executeUpdate();
			if (!update)
				b.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	@Override
	public List<B> list()
			throws BGException
	{
		return super.list(null, tableName + ".title" );
	}

	@Override
	public B get( String title )
			throws BGException
	{
		return super.get( tableName + ".title=?", title );
	}

	public B get( String title, int cityId )
		throws BGException
	{
		return super.get( tableName + ".title=? AND " + tableName + ".cityid=?", title, cityId );
	}

	public List<B> list( int cityId )
		throws BGException
	{
		return list("cityid=?", tableName + ".title", cityId);
	}

	public List<B> list( int cityId, String title )
		throws BGException
	{
		// A true flag disables the test beside it: cityId 0 and title Len give (true OR cityid=0)
		// AND (false OR title LIKE 'Len%'), so items of every city whose title starts with Len
		// match.
		return list(
			"(? OR cityid=?) AND (? OR " + tableName + ".title LIKE ?)",
			tableName + ".title",
			cityId <= 0,
			cityId,
			Utils.isBlankString(title),
			title + "%");
	}

	@Override
	protected List<B> list( String filter, String orderBy, Object... params )
			throws BGException
	{
		// Lists on a default Page; if processException returns, an empty list comes back.
		try
		{
			return listImpl(new Page(), filter, orderBy, params);
		}
		catch( SQLException e )
		{
			processException(e);
		}

		return Collections.emptyList();
	}

	protected List<B> listImpl( Page page, String filter, String orderBy, Object... params )
		throws BGException, SQLException
	{
		// The aliases must match the column names that getFromRS reads.
		final String join = "LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id " +
			"LEFT JOIN address_country AS country on city.country_id=country.id ";
		return super.listImpl(page, "country.*, city.*, " + tableName + ".*", join, filter, orderBy, params);
	}

	protected String getQueryById()
	{
		return "SELECT * FROM " + tableName +
			" LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id" +
			" LEFT JOIN address_country AS country ON city.country_id=country.id" +
			" WHERE " + tableName + ".id=?";
	}

	@Override
	protected String getQuery()
	{
		return "SELECT " + tableName + ".*, city.*, country.* FROM " + tableName +
			" LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id" +
			" LEFT JOIN address_country AS country ON city.country_id=country.id" +
			" WHERE ";
	}

	protected <T> void searchStreetList( final SearchResult<T> searchResult, int cityId, String mask, final Function<ResultSet, T> function )
	{
		if( searchResult != null )
		{
			final Page page = searchResult.getPage();
			final List<T> list = searchResult.getList();
			// Placeholders are added only for a positive cityId and a non-empty mask and are bound
			// below in that order; the mask is passed to LIKE as given. SQL_CALC_FOUND_ROWS lets
			// foundRows report the total without the page limit.
			final String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName +
				" LEFT JOIN address_city AS city on " + tableName + ".cityid=city.id" +
				" LEFT JOIN address_country AS country on city.country_id=country.id" +
				" WHERE true" + (cityId > 0 ? " AND " + tableName + ".cityid=?" : "") +
				(mask != null && !mask.isEmpty() ? " AND " + tableName + ".title LIKE ?" : "") +
				" ORDER BY " + tableName + ".title" + sqlLimit(page);
			try(
				final PreparedStatement ps = con.prepareStatement(query);
				)
			{
				int index = 1;
				if (cityId > 0)
					ps.setInt(index++, cityId);

				if (mask != null && !mask.isEmpty())
					ps.setString(index++, mask);

				try( final ResultSet rs = ps.executeQuery(); )
				{
					while( rs.next() )
						list.add( function.apply( rs ) );
				}

				// Read on the same connection right after the select, so the page gets the full
				// match count.
				page.setRecordCount( ServerUtils.foundRows( con ) );
			}
			catch( Exception ex )
			{
				// Errors are only logged, and the list may be empty or partly filled.
				BGLogger.error(ex);
			}
		}
	}
}
