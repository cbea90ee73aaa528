package ru.seltevo.bgbilling.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Сведения об установленных компонентах, имеющих клиентскую часть (для выдачи клиенту).
 */
public class ScanUtils
{
	/**
	 * Установленный компонент: название, имя пакета и сборка (версия).
	 */
	public static class ModuleInfo
	{
		public String name;
		public String packetName;
		public String build;
		public String type;
	}

	private final Connection con;

	public ScanUtils( Connection con )
	{
		this.con = con;
	}

	/**
	 * Включённые компоненты с клиентским пакетом.
	 *
	 * @param type тип компонента (module, plugin), null - все
	 */
	public List<ModuleInfo> getModulesInfo( String type )
		throws SQLException
	{
		List<ModuleInfo> result = new ArrayList<ModuleInfo>();
		String query = "SELECT name, title, version, type FROM installed_modules WHERE enabled=1 AND pack_client IS NOT NULL AND pack_client<>''"
					   + ( type != null ? " AND type=?" : "" ) + " ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( type != null )
			{
				ps.setString( 1, type );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ModuleInfo info = new ModuleInfo();
					info.packetName = rs.getString( 1 );
					info.name = rs.getString( 2 );
					info.build = rs.getString( 3 );
					info.type = rs.getString( 4 );
					result.add( info );
				}
			}
		}
		return result;
	}
}
