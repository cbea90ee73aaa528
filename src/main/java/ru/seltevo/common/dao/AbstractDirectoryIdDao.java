/*
 * Joins the id-keyed DAO to the Directory interface for beans that carry an id; it adds no
 * behaviour of its own and only passes both constructor forms to AbstractIdDao.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

public abstract class AbstractDirectoryIdDao<B extends Id>
        extends AbstractIdDao<B>
        implements Directory<B>
{
    public AbstractDirectoryIdDao(Connection con, int moduleId, String tableName, Date date)
    {
        super(con, moduleId, tableName, date);
    }

    public AbstractDirectoryIdDao(Connection con, int moduleId, String tableName)
    {
        super(con, moduleId, tableName);
    }
}
