/*
 * Stores a free-text attribute as one varchar row per entity and attribute spec. get returns null
 * when there is no row. updateImpl deletes on blank text; otherwise it updates the row if one
 * exists and inserts it if not, and reports whether the text changed.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

class EntityAttrTextDao
	extends EntityAttrDefaultDao<EntityAttrText>
{
	public EntityAttrTextDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			// The primary key allows one text per entity and attribute, and the text is limited to
			// 255 characters. Failures are only logged.
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table
					+ "` ( "
					+ "`entityId` int(11) NOT NULL DEFAULT 0, "
					+ "`entitySpecAttrId` int(11) NOT NULL DEFAULT 0, "
					+ "`value` varchar(255) NOT NULL DEFAULT '', "
					+ "PRIMARY KEY (`entityId`,`entitySpecAttrId`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public EntityAttrText get( int entityId, int attrSpecId )
		throws BGException
	{
		EntityAttrText result = null;

		try
		{
			try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					// Only the first row is read.
					result = new EntityAttrText( entityId, attrSpecId, rs.getString( 1 ) );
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
	public void insert( int entityId, EntityAttr entityAttr )
		throws SQLException
	{
		// insert writes the value as given, including blank text.
		try( final PreparedStatement ps = getInsertPS( entityId, entityAttr.getEntitySpecAttrId() ) )
		{
			ps.setString( 3, ( (EntityAttrText)entityAttr ).getValue() );
			ps.executeUpdate();
		}
	}

	@Override
	public boolean updateImpl( int entityId, EntityAttrText attr )
		throws SQLException
	{
		final String value = attr.getValue();

		// Blank text, including whitespace only such as "  ", removes the row instead of storing
		// it.
		if( Utils.isBlankString( value ) )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
		else
		{
			boolean update = false;
			String oldValue = null;

			try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					oldValue = rs.getString( 1 );
					update = true;
				}
			}

			if( update )
			{
				try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
				{
					ps.setString( 1, value );
					ps.executeUpdate();

					// Reports a change only when the text differs from the stored one.
					return !value.equals( oldValue );
				}
			}
			else
			{
				try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
				{
					ps.setString( 3, value );
					ps.executeUpdate();

					// A newly inserted row always counts as a change.
					return true;
				}
			}
		}
	}
}
