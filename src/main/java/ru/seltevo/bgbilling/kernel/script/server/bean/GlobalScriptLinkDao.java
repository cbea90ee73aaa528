/*
 * Reads and writes global_script_link rows as GlobalScriptLink objects through the AbstractIdDao
 * base. getFromRS builds an immutable-style object from a row through its builder. updateImpl
 * binds title and class name into the base-class statement. getList returns every row sorted by
 * title.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;

/**
 * Object for DB table "global_script_link".
 *
 */
public class GlobalScriptLinkDao
	extends AbstractIdDao<GlobalScriptLink>
{
	public GlobalScriptLinkDao( Connection con )
	{
		super( con, 0, "global_script_link" );
	}

	@Override
	protected GlobalScriptLink getFromRS( ResultSet rs )
		throws SQLException
	{
		// Only id, title and class_name are read, so no other column needs to be present in the
		// query result.
		return GlobalScriptLink.builder()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) )
			.setClassName( rs.getString( "class_name" ) )
			.build();
	}

	@Override
	protected void updateImpl( GlobalScriptLink globalScriptLink )
		throws SQLException
	{
		// Title comes first and class name second, which matches the setString calls below.
		final String querySet = "title=?, class_name=?";

		try ( PreparedStatement ps = prepareStatement( globalScriptLink, querySet ) )
		{
			int index = 1;
			ps.setString( index++, globalScriptLink.getTitle() );
			ps.setString( index++, globalScriptLink.getClassName() );
			// index is 3 here: two placeholders were bound, and the next free position is handed
			// to executeUpdate.
			executeUpdate( globalScriptLink, index, ps );
		}
	}

	public List<GlobalScriptLink> getList()
		throws SQLException
	{
		return list( "", "title" );
	}
}
