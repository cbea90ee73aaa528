package ru.seltevo.bgbilling.kernel.admin.plugincfg.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;

/**
 * Плагины: установленные компоненты типа plugin (таблица installed_modules) и их конфигурация
 * (таблица plugin_config: pid, config).
 */
public class PlugincfgDao
{
	private static final String SELECT = "SELECT im.id, im.name, im.title, im.enabled, pc.config FROM installed_modules AS im"
		+ " LEFT JOIN plugin_config AS pc ON pc.pid=im.id WHERE im.type='plugin'";

	private final Connection con;

	public PlugincfgDao( Connection con )
	{
		this.con = con;
	}

	public List<PluginItem> getPlugins()
		throws SQLException
	{
		List<PluginItem> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( SELECT + " ORDER BY im.title" );
			ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		return result;
	}

	public PluginItem getPlugin( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT + " AND im.id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					return getFromRS( rs );
				}
			}
		}
		return null;
	}

	public void updatePluginConfig( int id, String config )
		throws SQLException
	{
		String query = "INSERT INTO plugin_config (pid, config) VALUES (?, ?) ON DUPLICATE KEY UPDATE config=VALUES(config)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, config );
			ps.executeUpdate();
		}
	}

	public void updateEnable( int id, boolean enabled )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE installed_modules SET enabled=? WHERE id=? AND type='plugin'" ) )
		{
			ps.setInt( 1, enabled ? 1 : 0 );
			ps.setInt( 2, id );
			ps.executeUpdate();
		}
	}

	private PluginItem getFromRS( ResultSet rs )
		throws SQLException
	{
		PluginItem item = new PluginItem();
		item.setId( rs.getInt( 1 ) );
		item.setName( rs.getString( 2 ) );
		item.setTitle( rs.getString( 3 ) );
		item.setEnabled( rs.getInt( 4 ) > 0 );
		String config = rs.getString( 5 );
		item.setConfig( config != null ? config : "" );
		return item;
	}
}
