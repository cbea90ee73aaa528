package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Серии карт модуля (таблица card_series_&lt;mid&gt;).
 */
public class CardSeriesManager
{
	private final Connection con;
	private final int moduleId;

	public CardSeriesManager( Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * Название серии или пустая строка.
	 */
	public String getSeriesTitle( int seriesId )
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM card_series_" + moduleId + " WHERE id=?" ) )
		{
			ps.setInt( 1, seriesId );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : "";
			}
		}
		catch( SQLException ex )
		{
			throw new IllegalStateException( ex );
		}
	}
}
