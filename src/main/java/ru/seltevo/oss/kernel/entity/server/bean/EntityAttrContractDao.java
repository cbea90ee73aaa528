package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;

/**
 * DAO атрибутов-ссылок на договор: хранится код договора, номер берётся из таблицы contract.
 */
class EntityAttrContractDao
	extends EntityAttrDefaultDao<EntityAttrContract>
{
	public EntityAttrContractDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	/**
	 * Журнал пишет ContractParameterManager.setContractRefParam (код договора).
	 */
	@Override
	protected void insertHistory( int entityId, int entitySpecAttrId, EntityAttrContract attr )
	{
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table + "` ( "
					+ "`" + idName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + typeName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + valueName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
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
		final PreparedStatement ps = con.prepareStatement( "SELECT v." + valueName() + ", c.title FROM " + table + " AS v"
			+ " LEFT JOIN contract AS c ON c.id=v." + valueName()
			+ " WHERE v." + idName() + "=? AND v." + typeName() + "=?" );
		ps.setInt( 1, entityId );
		ps.setInt( 2, entitySpecAttrId );
		return ps;
	}

	@Override
	public EntityAttrContract get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				return new EntityAttrContract( entityId, attrSpecId, rs.getInt( 1 ), rs.getString( 2 ) );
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
		throws SQLException
	{
		final EntityAttrContract attr = (EntityAttrContract)entityAttr;
		if( attr.getValue() <= 0 )
		{
			return;
		}
		try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
		{
			ps.setInt( 3, attr.getValue() );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrContract attr )
		throws SQLException
	{
		if( attr.getValue() <= 0 )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
		int oldValue = -1;
		try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				oldValue = rs.getInt( 1 );
			}
		}
		if( oldValue >= 0 )
		{
			try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
			{
				ps.setInt( 1, attr.getValue() );
				ps.executeUpdate();
			}
			return oldValue != attr.getValue();
		}
		insert( entityId, attr );
		return true;
	}
}
