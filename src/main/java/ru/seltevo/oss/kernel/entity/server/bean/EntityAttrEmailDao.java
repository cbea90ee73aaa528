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
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * DAO атрибутов E-mail: в столбце email хранится список адресов через запятую в виде
 * "Имя &lt;адрес&gt;".
 */
class EntityAttrEmailDao
	extends EntityAttrDefaultDao<EntityAttrEmail>
{
	public EntityAttrEmailDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected String valueName()
	{
		return "email";
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table + "` ( "
					+ "`" + idName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + typeName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`email` text NOT NULL, "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public EntityAttrEmail get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				try
				{
					return EntityAttrEmail.parse( entityId, attrSpecId, rs.getString( 1 ) );
				}
				catch( Exception ex )
				{
					// Неразборчивая строка возвращается одним адресом без имени.
					return new EntityAttrEmail( entityId, attrSpecId ).addContact( null, rs.getString( 1 ) );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}

	@Override
	public void insert( int entityId, EntityAttr entityAttr )
		throws SQLException, BGException
	{
		final EntityAttrEmail attr = (EntityAttrEmail)entityAttr;
		EntityAttrEmail.check( attr );
		final String value = attr.toString();
		if( Utils.isBlankString( value ) )
		{
			return;
		}
		try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
		{
			ps.setString( 3, value );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrEmail attr )
		throws SQLException, BGException
	{
		EntityAttrEmail.check( attr );
		final String value = attr.toString();
		if( Utils.isBlankString( value ) )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
		String oldValue = null;
		boolean exists = false;
		try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				exists = true;
				oldValue = rs.getString( 1 );
			}
		}
		if( exists )
		{
			try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
			{
				ps.setString( 1, value );
				ps.executeUpdate();
			}
			return !value.equals( oldValue );
		}
		try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
		{
			ps.setString( 3, value );
			ps.executeUpdate();
		}
		return true;
	}
}
