/*
 * Stores a list-type attribute as one integer list-entry id per entity and attribute spec, and
 * reads back the entry's title by joining the list-value table. get reads the first row of
 * getSelectPS. insert and updateImpl do nothing, or delete, when there is neither a positive id
 * nor a custom text; otherwise updateImpl updates the row if one exists and inserts it if not.
 * insertHistory writes a row to the companion "_log" table with the id, a display title, the
 * current time and the acting user id.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

class EntityAttrListDao
	extends EntityAttrDefaultDao<EntityAttrList>
{
	/**
	 * Table of list entries; its id column is matched against the stored value to get the title.
	 */
	private String listValueTable;

	public EntityAttrListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String listTable, String listValueTable )
	{
		super( con, entityAttrDao, listTable );
		this.listValueTable = listValueTable;
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			// The primary key on (entityId, entitySpecAttrId) allows at most one stored id per
			// entity and attribute. Failures are only logged, not rethrown.
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table
					+ "` ( "
					+ "`entityId` int(11) NOT NULL DEFAULT 0, "
					+ "`entitySpecAttrId` int(11) NOT NULL DEFAULT 0, "
					+ "`value` int(11) NOT NULL DEFAULT 0, "
					+ "PRIMARY KEY (`entityId`,`entitySpecAttrId`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	protected PreparedStatement getSelectPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// LEFT JOIN keeps the value row even when the stored id has no entry in the list table, in
		// which case title comes back null.
		final String query = "SELECT v." + valueName() + ", t.title AS title " +
				"FROM " + table + " as v " +
				"LEFT JOIN " + listValueTable + " as t ON t.id=v." + valueName() + " " +
				"WHERE v." + idName() + "=? AND v." + typeName() + "=?";
		final PreparedStatement selectPS = con.prepareStatement( query );
		selectPS.setInt( 1, entityId );
		selectPS.setInt( 2, entitySpecAttrId );
		return selectPS;
	}

	@Override
	public EntityAttrList get( int entityId, int attrSpecId )
		throws BGException
	{
		EntityAttrList result = null;

		try
		{
			try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
			{
				// Only the first row is read, and null is returned when there is none.
				if( rs.next() )
				{
					result = new EntityAttrList( entityId, attrSpecId, rs.getInt( 1 ), rs.getString( "title" ) );
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		return result;
	}

	@Override
	public void insert( final int entityId, final EntityAttr entityAttr )
		throws SQLException
	{
		final EntityAttrList attr = (EntityAttrList)entityAttr;
		// Nothing is written when the id is 0 or less and the custom text is blank. With value 0
		// and custom text "abc", 0 is still inserted, since only the id column is written here.
		if( attr.getValue() <= 0 && Utils.isBlankString( attr.getCustomValue() ) ){
			return;
		}
		try( final PreparedStatement ps = getInsertPS( entityId, entityAttr.getEntitySpecAttrId() ) )
		{
			// Only the value, parameter 3, is bound here.
			ps.setInt( 3, attr.getValue() );
			ps.executeUpdate();
		}
	}

	@Override
	public boolean updateImpl( final int entityId, final EntityAttrList attr )
		throws SQLException
	{
		// The same empty condition as insert removes the stored row, and the result is whatever
		// deleteImpl reports.
		if( attr.getValue() <= 0 && Utils.isBlankString( attr.getCustomValue() ) ){
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}

		boolean update = false;
		int oldValue = 0;

		// Reads the current id; if several rows come back, the last one wins.
		try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				oldValue = rs.getInt( 1 );
				update = true;
			}
		}

		if( update )
		{
			try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
			{
				ps.setInt( 1, attr.getValue() );
				ps.executeUpdate();
				// Reports a change only when the id differs, e.g. old 5 and new 5 gives false, old
				// 5 and new 7 gives true.
				return attr.getValue() != oldValue;
			}
		}
		else
		{
			try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
			{
				ps.setInt( 3, attr.getValue() );
				ps.executeUpdate();
				// A newly inserted row always counts as a change.
				return true;
			}
		}
	}

	@Override
	protected void insertHistory( int contractId, int entitySpecAttrId, EntityAttrList attr )
		throws SQLException
	{
		// The logged title is the custom text when the id is 0 or less, otherwise the list title.
		// A null attr logs a null title.
		final String title = attr != null ? ( attr.getValue() <= 0 ? attr.getCustomValue() : attr.getTitle() ) : null;
		final String query = "INSERT INTO "+table+"_log SET "
				+" "+idName()+"=?"
				+", "+typeName()+"=?"
				+", "+valueName()+"=?"
				+", title=?"
				+", dt_change=?"
				+", user_id=?";
		try( final PreparedStatement insertHistoryPS = con.prepareStatement( query ) )
		{
			insertHistoryPS.setInt( 1, contractId );
			insertHistoryPS.setInt( 2, entitySpecAttrId );
			if( attr != null )
			{
				insertHistoryPS.setInt( 3, attr.getValue() );
			}
			else
			{
				// A null attr is logged with an SQL NULL value.
				insertHistoryPS.setNull( 3, Types.INTEGER );
			}
			insertHistoryPS.setString( 4, title );
			// The change time is the server's current clock.
			insertHistoryPS.setTimestamp( 5, new Timestamp( System.currentTimeMillis() ) );
			insertHistoryPS.setInt( 6, entityAttrDao.userId );
			insertHistoryPS.executeUpdate();
		}
	}
}
