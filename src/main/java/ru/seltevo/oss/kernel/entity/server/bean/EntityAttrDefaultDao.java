package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Базовый DAO значений атрибутов одного типа: таблица со столбцами кода сущности (idName), кода
 * атрибута (typeName) и значения (valueName); имена столбцов задаёт EntityAttrDaoSupport
 * владельца.
 */
abstract class EntityAttrDefaultDao<T extends EntityAttr>
{
	protected final Connection con;
	protected final AbstractEntityAttrDao<?> entityAttrDao;
	final String table;

	public EntityAttrDefaultDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		this.con = con;
		this.entityAttrDao = entityAttrDao;
		this.table = table;
		createTable();
	}

	protected abstract void createTable();

	public abstract T get( int entityId, int attrSpecId )
		throws BGException;

	public abstract void insert( int entityId, EntityAttr entityAttr )
		throws SQLException, BGException;

	protected abstract boolean updateImpl( int entityId, T attr )
		throws SQLException, BGException;

	protected String idName()
	{
		return entityAttrDao.support.idName();
	}

	protected String typeName()
	{
		return entityAttrDao.support.typeName();
	}

	protected String valueName()
	{
		return entityAttrDao.support.defaultValueName();
	}

	protected PreparedStatement getSelectPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		final PreparedStatement ps = con.prepareStatement( "SELECT " + valueName() + " FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?" );
		ps.setInt( 1, entityId );
		ps.setInt( 2, entitySpecAttrId );
		return ps;
	}

	/**
	 * Параметры 1 и 2 - код сущности и атрибута, значение ставит вызывающий в параметр 3.
	 */
	protected PreparedStatement getInsertPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		final PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, " + valueName() + "=?" );
		ps.setInt( 1, entityId );
		ps.setInt( 2, entitySpecAttrId );
		return ps;
	}

	/**
	 * Значение ставит вызывающий в параметр 1.
	 */
	protected PreparedStatement getUpdatePS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		final PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET " + valueName() + "=? WHERE " + idName() + "=? AND " + typeName() + "=?" );
		ps.setInt( 2, entityId );
		ps.setInt( 3, entitySpecAttrId );
		return ps;
	}

	/**
	 * Запись значения; при изменении и включённой истории значение пишется в журнал.
	 */
	@SuppressWarnings( "unchecked" )
	public boolean update( int entityId, AbstractSpecAttr spec, EntityAttr entityAttr )
		throws SQLException, BGException
	{
		final T attr = (T)entityAttr;
		final boolean changed = updateImpl( entityId, attr );
		if( changed && isHistoryLogged( spec.getId() ) )
		{
			insertHistory( entityId, spec.getId(), attr );
		}
		return changed;
	}

	/**
	 * Пишется ли изменение в журнал: параметр договора - только с флагом истории, кто бы ни писал
	 * строку журнала.
	 */
	private boolean isHistoryLogged( int entitySpecAttrId )
	{
		return entityAttrDao.support.isHistorySupported()
			&& ( !( entityAttrDao.support instanceof ContractDaoSupport ) || ContractParameterManager.checkParameterHistoryLogging( con, entitySpecAttrId ) );
	}

	/**
	 * Журнал изменений параметра договора: значение в том виде, как его показывает карточка (при
	 * удалении - null), время и пользователь.
	 */
	protected void insertHistory( int entityId, int entitySpecAttrId, T attr )
		throws SQLException, BGException
	{
		if( !( entityAttrDao.support instanceof ContractDaoSupport ) )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + "_log SET " + idName() + "=?, " + typeName() + "=?, "
			+ entityAttrDao.support.defaultValueName() + "=?, dt_change=?, user_id=?" ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );
			ps.setString( 3, attr != null ? historyValue( entityId, entitySpecAttrId ) : null );
			ps.setTimestamp( 4, new Timestamp( System.currentTimeMillis() ) );
			ps.setInt( 5, entityAttrDao.userId );
			ps.executeUpdate();
		}
	}

	/**
	 * Сохранённое значение для журнала (дата - в виде карточки).
	 */
	protected String historyValue( int entityId, int entitySpecAttrId )
		throws BGException
	{
		final T stored = get( entityId, entitySpecAttrId );
		return stored != null ? stored.toString() : null;
	}

	public boolean delete( int entityId, AbstractSpecAttr spec )
		throws BGException
	{
		try
		{
			final boolean result = deleteImpl( entityId, spec.getId() );
			if( result && isHistoryLogged( spec.getId() ) )
			{
				insertHistory( entityId, spec.getId(), null );
			}
			return result;
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	protected boolean deleteImpl( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );
			return ps.executeUpdate() > 0;
		}
	}

	/**
	 * true, если значений атрибута нет и его можно удалить.
	 */
	public boolean checkEntitySpecAttrDelete( int entitySpecAttrId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM " + table + " WHERE " + typeName() + "=? LIMIT 1" ) )
		{
			ps.setInt( 1, entitySpecAttrId );
			try( ResultSet rs = ps.executeQuery() )
			{
				return !rs.next();
			}
		}
	}
}
