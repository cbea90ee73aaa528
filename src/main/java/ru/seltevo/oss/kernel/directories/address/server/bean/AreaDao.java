/*
 * DAO for the address_area table that takes reads and writes from the city-item base and adds a
 * paged search and a count of areas per city.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

public class 
AreaDao extends AbstractCityItemDao<Area>
{
	public AreaDao( Connection con )
	{
		super(con, "address_area");
	}

	@Override
	protected Area newBean()
	{
		return new Area();
	}

	public void searchAreaList( final SearchResult<Area> searchResult, int cityId, String areaMask )
	{
		if( searchResult != null )
			super.searchStreetList(searchResult, cityId, areaMask, rs -> {
				try
				{
					return getFromRS( rs );
				}
				catch( Exception ex )
				{
					logError( ex );
				}
				return null;
			});
	}

	public int cityAreaCount( int cityId )
		throws BGException
	{
		return getEntityCount(cityId, "cityid");
	}
}
