/*
 * Maps rows of the event_script_link table to EventScriptLink beans and back, on top of the
 * AbstractIdDao base. getFromRS builds one bean from the current result-set row. updateImpl binds
 * the editable columns into the statement that the base class prepares. The two list methods hand
 * a filter and the "title" sort column to the inherited list helper.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

/**
 * Object for DB table "event_script_link".
 *
 */
public class EventScriptLinkDao
	extends AbstractIdDao<EventScriptLink>
{
	public EventScriptLinkDao( Connection con )
	{
		super( con, 0, "event_script_link" );
	}

	@Override
	protected EventScriptLink getFromRS( ResultSet rs )
		throws SQLException
	{
		// Each of the five columns read here must exist in the result set, or getString/getInt
		// throws SQLException.
		EventScriptLink link = new EventScriptLink();
		link.setClassName( rs.getString( "class_name" ) );
		link.setEventKey( rs.getString( "event_key" ) );
		link.setId( rs.getInt( "id" ) );
		link.setScriptId( rs.getInt( "script_id" ) );
		link.setTitle( rs.getString( "title" ) );
		return link;
	}

	@Override
	protected void updateImpl( EventScriptLink eventScriptLink )
		throws SQLException
	{
		// The placeholder order in this SET clause must match the order of the setter calls below;
		// swapping one without the other writes values into the wrong columns.
		final String querySet = "class_name=?, event_key=?, script_id=?, title=?";

		try ( PreparedStatement ps = prepareStatement( eventScriptLink, querySet ) )
		{
			int index = 1;
			ps.setString( index++, eventScriptLink.getClassName() );
			ps.setString( index++, eventScriptLink.getEventKey() );
			ps.setInt( index++, eventScriptLink.getScriptId() );
			ps.setString( index++, eventScriptLink.getTitle() );
			// After four binds, index is 5, the next unused placeholder position, and that is what
			// executeUpdate receives.
			executeUpdate( eventScriptLink, index, ps );
		}
	}

	public List<EventScriptLink> getScriptLinkListByScript( int scriptId )
		throws SQLException
	{
		// Returns only the links for the given script, sorted by title.
		return list( "script_id=?", "title", scriptId );
	}

	public List<EventScriptLink> getScriptLinkList()
		throws SQLException
	{
		// The empty filter applies no condition, so every link is returned, sorted by title.
		return list( "", "title" );
	}
}
