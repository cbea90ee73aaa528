/*
 * Supplies the master, slave and trash connections of a ConnectionSet from the DefaultServerSetup
 * pools, using the autoCommit flag given at construction. The master is taken from the pool with
 * that flag, the slave is requested for this set's own connection, and a trash connection is
 * switched to the flag after it is fetched.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

final class SetupConnectionSet extends ConnectionSet
{
	private final DefaultServerSetup setup;

	public SetupConnectionSet(DefaultServerSetup setup, boolean autoCommit)
	{
		this(setup, null, autoCommit);
	}

	public SetupConnectionSet(DefaultServerSetup setup, Connection master, boolean autoCommit)
	{
		super(master, autoCommit);
		this.setup = setup;
	}

	@Override
	protected Connection newMasterConnection()
	{
		return setup.getDBConnectionFromPool(autoCommit);
	}

	@Override
	protected Connection newSlaveConnection()
	{
		return setup.getDBSlaveConnectionFromPool(getConnection());
	}

	@Override
	protected Connection newTrashConnection(String tableName)
	{
		final Connection result = setup.getDBTrashConnectionFromPool(tableName, -1);

		try
		{
			// A null from the pool is returned as is, and a failure to change the flag is only
			// logged, so the caller still receives the connection.
			if (result != null && result.getAutoCommit() != autoCommit)
				result.setAutoCommit(autoCommit);
		}
		catch (SQLException ex)
		{
			logError(ex);
		}

		return result;
	}
}
