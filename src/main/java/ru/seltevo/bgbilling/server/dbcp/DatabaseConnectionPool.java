package ru.seltevo.bgbilling.server.dbcp;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.seltevo.common.jmx.MBeanAttribute;

/**
 * Пул соединений с одной базой данных (master, slave или trash) и источник данных над ним.
 * Состояние пула публикуется через JMX.
 */
public class DatabaseConnectionPool
{
    private final GenericObjectPool<Connection> pool;
    private final PoolingDataSource dataSource;

    public DatabaseConnectionPool( GenericObjectPool<Connection> pool )
    {
        this.pool = pool;
        this.dataSource = new PoolingDataSource( pool );
        this.dataSource.setAccessToUnderlyingConnectionAllowed( true );
    }

    public GenericObjectPool<Connection> getPool()
    {
        return pool;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * Все разрешённые соединения выданы (следующий запрос будет ждать освобождения).
     */
    public boolean isOverload()
    {
        int maxActive = pool.getMaxActive();
        return maxActive > 0 && pool.getNumActive() >= maxActive;
    }

    /**
     * Доля выданных соединений от максимума (0 - пул свободен, 1 - исчерпан).
     */
    public float getLoadRatio()
    {
        int maxActive = pool.getMaxActive();
        return maxActive > 0 ? (float)pool.getNumActive() / maxActive : 0f;
    }

    @MBeanAttribute
    public int getNumActive()
    {
        return pool.getNumActive();
    }

    @MBeanAttribute
    public int getNumIdle()
    {
        return pool.getNumIdle();
    }

    @MBeanAttribute
    public int getMaxActive()
    {
        return pool.getMaxActive();
    }

    @MBeanAttribute
    public int getMaxIdle()
    {
        return pool.getMaxIdle();
    }
}
