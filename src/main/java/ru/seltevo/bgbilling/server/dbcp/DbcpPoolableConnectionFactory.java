package ru.seltevo.bgbilling.server.dbcp;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * Фабрика соединений пула. При создании регистрируется в пуле как фабрика объектов.
 * Проверка соединения: при заданном таймауте - штатной проверкой драйвера (isValid),
 * иначе - проверочным запросом.
 */
public class DbcpPoolableConnectionFactory
    extends PoolableConnectionFactory
{
    private final int validationTimeout;

    public DbcpPoolableConnectionFactory( ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory,
                                          String validationQuery, int validationQueryTimeout, boolean defaultReadOnly,
                                          boolean defaultAutoCommit )
    {
        super( connFactory, pool, stmtPoolFactory, validationQuery, validationQueryTimeout, defaultReadOnly, defaultAutoCommit );
        this.validationTimeout = validationQueryTimeout;
    }

    @Override
    public void validateConnection( Connection conn )
        throws SQLException
    {
        if( validationTimeout > 0 )
        {
            if( conn.isClosed() )
            {
                throw new SQLException( "validateConnection: connection closed" );
            }
            if( !conn.isValid( validationTimeout ) )
            {
                throw new SQLException( "validateConnection: connection is not valid" );
            }
        }
        else
        {
            super.validateConnection( conn );
        }
    }
}
