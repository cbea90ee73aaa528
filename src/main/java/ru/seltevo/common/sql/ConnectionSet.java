package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Набор соединений с БД одной единицы работы: основное (master), подчиненное (slave, для чтения)
 * и соединения с архивными (trash) базами по именам таблиц. Соединения берутся из пулов
 * при первом обращении; {@link #commit()} фиксирует основное соединение, {@link #close()}
 * откатывает незафиксированное и возвращает соединения в пулы.
 */
public abstract class ConnectionSet
	extends BGLogger
	implements AutoCloseable
{
	/** Не найдена архивная база - вернуть null. */
	public static final int TRASH_RETURN_NULL = -1;
	/** Не найдена архивная база - вернуть подчиненное соединение. */
	public static final int TRASH_RETURN_SLAVE = 1;
	/** Не найдена архивная база - вернуть основное соединение. */
	public static final int TRASH_RETURN_MASTER = 2;

	protected boolean autoCommit;

	private Connection master;
	/** Основное соединение передано извне и не закрывается этим набором. */
	private final boolean externalMaster;
	private Connection slave;
	private final Map<String, Connection> trashConnections = new LinkedHashMap<String, Connection>();

	protected ConnectionSet( Connection master, boolean autoCommit )
	{
		this.master = master;
		this.externalMaster = master != null;
		this.autoCommit = autoCommit;
	}

	/**
	 * Набор соединений из пулов настроек сервера.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
	{
		return new SetupConnectionSet( setup, autoCommit );
	}

	/**
	 * Набор с уже полученным основным соединением (оно не закрывается при {@link #close()});
	 * остальные соединения берутся из пулов настроек сервера.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, Connection master, boolean autoCommit )
	{
		return new SetupConnectionSet( setup, master, autoCommit );
	}

	protected abstract Connection newMasterConnection();

	protected abstract Connection newSlaveConnection();

	/**
	 * Соединение с архивной базой таблицы или null, если таблица не вынесена в архивную базу.
	 */
	protected abstract Connection newTrashConnection( String tableName );

	/**
	 * Основное соединение.
	 */
	public synchronized Connection getConnection()
	{
		if( master == null )
		{
			master = newMasterConnection();
			if( master != null )
			{
				try
				{
					if( master.getAutoCommit() != autoCommit )
					{
						master.setAutoCommit( autoCommit );
					}
				}
				catch( SQLException ex )
				{
					logError( ex );
				}
			}
		}
		return master;
	}

	/**
	 * Подчиненное соединение (для тяжелых чтений); без подчиненной базы - основное.
	 */
	public synchronized Connection getSlaveConnection()
	{
		if( slave == null )
		{
			slave = newSlaveConnection();
			if( slave == null )
			{
				return getConnection();
			}
		}
		return slave;
	}

	/**
	 * Соединение с архивной базой таблицы tableName.
	 * 
	 * @param defaultType что вернуть, если таблица не вынесена в архивную базу:
	 *            {@link #TRASH_RETURN_SLAVE}, {@link #TRASH_RETURN_MASTER} или null при другом значении
	 */
	public synchronized Connection getTrashConnection( String tableName, int defaultType )
	{
		Connection result = trashConnections.get( tableName );
		if( result == null )
		{
			result = newTrashConnection( tableName );
			if( result != null )
			{
				trashConnections.put( tableName, result );
			}
		}
		if( result == null )
		{
			switch( defaultType )
			{
				case TRASH_RETURN_SLAVE:
					return getSlaveConnection();
				case TRASH_RETURN_MASTER:
					return getConnection();
				default:
					return null;
			}
		}
		return result;
	}

	public synchronized boolean getAutoCommit()
	{
		return autoCommit;
	}

	/**
	 * Режим автофиксации основного соединения (и соединений, полученных позже).
	 */
	public synchronized void setAutoCommit( boolean autoCommit )
	{
		this.autoCommit = autoCommit;
		if( master != null )
		{
			try
			{
				if( master.getAutoCommit() != autoCommit )
				{
					master.setAutoCommit( autoCommit );
				}
			}
			catch( SQLException ex )
			{
				logError( ex );
			}
		}
	}

	/**
	 * Фиксирует изменения основного и архивных соединений (если автофиксация выключена).
	 */
	public synchronized void commit()
		throws BGException
	{
		try
		{
			if( master != null && !master.getAutoCommit() )
			{
				master.commit();
			}
			for( Connection con : trashConnections.values() )
			{
				if( !con.getAutoCommit() )
				{
					con.commit();
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Откатывает незафиксированные изменения.
	 */
	public synchronized void rollback()
	{
		rollback( master );
		for( Connection con : trashConnections.values() )
		{
			rollback( con );
		}
	}

	private void rollback( Connection con )
	{
		if( con == null )
		{
			return;
		}
		try
		{
			if( !con.isClosed() && !con.getAutoCommit() )
			{
				con.rollback();
			}
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
	}

	/**
	 * Откатывает незафиксированные изменения и возвращает соединения в пулы
	 * (основное соединение, переданное извне, не закрывается).
	 */
	@Override
	public synchronized void close()
	{
		rollback();
		for( Connection con : trashConnections.values() )
		{
			if( con != master && con != slave )
			{
				close( con );
			}
		}
		trashConnections.clear();
		if( slave != null && slave != master )
		{
			close( slave );
		}
		slave = null;
		if( master != null && !externalMaster )
		{
			close( master );
			master = null;
		}
	}

	private void close( Connection con )
	{
		try
		{
			con.close();
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
	}
}
