/*
 * Adds public id-based operations to AbstractDao for beans that expose getId and setId: lookups go
 * through getImpl, deletes through deleteImpl and saves through update, and a subclass can
 * override any of these. The getAnd methods read the stored state before writing and return that
 * earlier state.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Id;

public abstract class AbstractIdDao<B extends Id>
        extends AbstractDao<B>
{
    public AbstractIdDao(Connection con, int moduleId, String tableName, Date date)
    {
        super(con, moduleId, tableName, date);
    }

    public AbstractIdDao(Connection con, int moduleId, String tableName)
    {
        super(con, moduleId, tableName);
    }

    /**
     * Получить объект по его идентификатору
     *
     * @param id идентификатор
     * @return объект или null
     */
    public B get(final int id)
            throws BGException
    {
        try
        {
            return getImpl(id);
        }
        catch (SQLException e)
        {
            processException(e);
            return null;
        }
    }

    /**
     * Получить Optional объект по его идентификатору
     *
     * @param id идентификатор
     */
    public Optional<B> opt(int id)
    {
        try
        {
            return Optional.ofNullable(get(id));
        }
        catch (Exception ex)
        {
            logError(ex);
            return Optional.empty();
        }
    }

    /**
     * удалить объект
     *
     * @param id идентификатор
     */
    public int delete(int id)
            throws Exception
    {
        return deleteImpl(id);
    }

    /**
     * Обновить объект
     */
    public B getAndUpdate(B b)
            throws Exception
    {
        // Only an id above 0 is looked up first; for a new bean the returned value is null.
        B old;
        if (b.getId() > 0)
        {
            old = get(b.getId());
        }
        else
        {
            old = null;
        }
        update(b);

        return old;
    }

    /**
     * Удалить объект
     */
    public B getAndDelete(int id)
            throws Exception
    {
        B old = get(id);
        delete(id);
        return old;
    }

    /**
     * Binds the id at index only for an existing bean, runs ps, and for a new bean stores the
     * generated key; it returns the next free index, for example 4 becomes 5 on an update and
     * stays 4 on an insert.
     */
    protected int executeUpdate(final Id id, int index, final PreparedStatement ps)
            throws SQLException
    {
        if (id.getId() > 0)
        {
            ps.setInt(index++, id.getId());
        }

        ps.executeUpdate();

        if (id.getId() < 1)
        {
            id.setId(ServerUtils.lastInsertId(ps));
        }

        return index;
    }
}
