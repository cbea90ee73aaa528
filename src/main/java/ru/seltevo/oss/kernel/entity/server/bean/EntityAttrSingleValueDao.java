package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Базовый DAO атрибутов с одним простым значением (флаг, число, дом, дата): таблица, чтение,
 * запись и сравнение старого значения с новым общие, подкласс задаёт тип столбца и перевод
 * значения.
 */
abstract class EntityAttrSingleValueDao<T extends EntityAttr, V>
	extends EntityAttrDefaultDao<T>
{
	public EntityAttrSingleValueDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	/**
	 * Тип столбца значения в CREATE TABLE.
	 */
	protected abstract String valueColumnType();

	/**
	 * Атрибут из первого столбца текущей строки.
	 */
	protected abstract T newAttr( int entityId, int attrSpecId, ResultSet rs )
		throws SQLException;

	/**
	 * Значение атрибута в виде для записи в базу.
	 */
	protected abstract V value( T attr );

	protected abstract void setValue( PreparedStatement ps, int index, V value )
		throws SQLException;

	/**
	 * true, если значение пустое и запись должна его удалить.
	 */
	protected boolean isEmpty( T attr )
	{
		return false;
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table
					+ "` ( "
					+ "`" + idName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + typeName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + valueName() + "` " + valueColumnType() + ", "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public T get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				return newAttr( entityId, attrSpecId, rs );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public void insert( int entityId, EntityAttr entityAttr )
		throws SQLException
	{
		try( final PreparedStatement ps = getInsertPS( entityId, entityAttr.getEntitySpecAttrId() ) )
		{
			setValue( ps, 3, value( (T)entityAttr ) );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, T attr )
		throws SQLException
	{
		if( isEmpty( attr ) )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
		boolean exists = false;
		Object oldValue = null;
		try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				exists = true;
				oldValue = rs.getObject( 1 );
			}
		}
		if( exists )
		{
			try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
			{
				setValue( ps, 1, value( attr ) );
				ps.executeUpdate();
			}
			return !java.util.Objects.equals( normalize( oldValue ), normalize( value( attr ) ) );
		}
		insert( entityId, attr );
		return true;
	}

	private static Object normalize( Object value )
	{
		if( value instanceof java.util.Date )
		{
			return ( (java.util.Date)value ).getTime() / 86400000L;
		}
		if( value instanceof Number )
		{
			return ( (Number)value ).longValue();
		}
		return value;
	}
}
