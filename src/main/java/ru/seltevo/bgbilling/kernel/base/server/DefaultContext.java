package ru.seltevo.bgbilling.kernel.base.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.Recyclable;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст потока с набором соединений к БД. Действия, добавленные через
 * {@link #addCommitable(Commitable)} (например, публикация событий), выполняются после
 * успешной фиксации транзакции; {@link #destroy()} откатывает незафиксированное и возвращает
 * соединения в пулы.
 */
public class DefaultContext
    extends ThreadContext
    implements CommitableHandler, Commitable, Recyclable
{
    protected ConnectionSet connectionSet;

    private final List<Commitable> commitables = new ArrayList<Commitable>();

    private volatile boolean destroyed = false;

    public DefaultContext( ConnectionSet connectionSet )
    {
        this.connectionSet = connectionSet;
    }

    /**
     * Набор соединений контекста.
     */
    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    /**
     * Основное соединение.
     */
    public Connection getConnection()
    {
        return getConnectionSet().getConnection();
    }

    /**
     * Подчиненное соединение (без подчиненной базы - основное).
     */
    public Connection getSlaveConnection()
    {
        return getConnectionSet().getSlaveConnection();
    }

    @Override
    public void addCommitable( Commitable commitable )
    {
        synchronized( commitables )
        {
            commitables.add( commitable );
        }
    }

    /**
     * Публикация события после успешной фиксации транзакции контекста.
     */
    public void publishAfterCommit( Event event )
    {
        EventProcessor.getInstance().publishAfterCommit( this, event );
    }

    /**
     * Фиксирует транзакцию, затем выполняет накопленные действия (ошибка действия записывается в лог,
     * остальные действия выполняются).
     */
    @Override
    public void commit()
        throws BGException
    {
        if( connectionSet != null )
        {
            connectionSet.commit();
        }
        List<Commitable> list;
        synchronized( commitables )
        {
            list = new ArrayList<Commitable>( commitables );
            commitables.clear();
        }
        for( Commitable commitable : list )
        {
            try
            {
                commitable.commit();
            }
            catch( Exception ex )
            {
                BGLogger.error( ex );
            }
        }
    }

    /**
     * Откатывает незафиксированные изменения и забывает отложенные действия.
     */
    public void rollback()
    {
        synchronized( commitables )
        {
            commitables.clear();
        }
        if( connectionSet != null )
        {
            connectionSet.rollback();
        }
    }

    /**
     * Приводит контекст в исходное состояние для следующей задачи: откат и возврат соединений в пулы.
     */
    @Override
    public void recycle()
    {
        rollback();
        if( connectionSet != null )
        {
            connectionSet.close();
        }
    }

    @Override
    public void destroy()
    {
        synchronized( commitables )
        {
            commitables.clear();
        }
        if( connectionSet != null )
        {
            connectionSet.close();
        }
        destroyed = true;
    }

    public boolean isDestroyed()
    {
        return destroyed;
    }
}
