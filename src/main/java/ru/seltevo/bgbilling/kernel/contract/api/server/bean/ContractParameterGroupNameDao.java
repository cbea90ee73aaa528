/*
 * Keeps the id and title pairs of contract_parameter_group_name in a static cache shared by all
 * instances and connections. get and list lock the class, refresh the cache through init when it
 * is empty or stale, and then answer from it. updateImpl and delete write to the table and then
 * call reset, which clears the cache so the next read reloads it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;

public class ContractParameterGroupNameDao
    extends AbstractIdDao<ContractParameterGroupName>
{
    /**
     * The cache is static, so it is shared by every instance and every connection, and access to
     * it is synchronized on the class.
     */
    private static long time = 0;
    private static List<ContractParameterGroupName> list = null;
    private static Map<Integer, ContractParameterGroupName> map = null;

    public ContractParameterGroupNameDao(Connection con)
    {
        super(con, 0, "contract_parameter_group_name");
    }

    /**
     * Callers must already hold the class lock, as get and list do. It loads every row ordered by
     * title, indexes the rows by id, and records the load time. For example, a load made at time T
     * is reused until more than 300000 ms (five minutes) have passed.
     */
    private void init() throws SQLException
    {
        // the cache is reloaded when empty or older than five minutes
        if (list == null || map == null || (System.currentTimeMillis() - time) > 300000L)
        {
            map = new HashMap<Integer, ContractParameterGroupName>();
            list = super.list(null, "title");

            for (ContractParameterGroupName l : list)
            {
                map.put(l.getId(), l);
            }

            time = System.currentTimeMillis();
        }
    }

    /**
     * Zeroing time and nulling both collections forces the next get or list to reload from the
     * table.
     */
    public void reset()
    {
        synchronized (ContractParameterGroupNameDao.class)
        {
            time = 0;
            list = null;
            map = null;
        }
    }

    @Override
    protected ContractParameterGroupName getFromRS(ResultSet rs) throws SQLException
    {
        // Columns are read by position, so the query must select the id first and the title
        // second.
        ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
        contractParameterGroupName.setId(rs.getInt(1));
        contractParameterGroupName.setTitle(rs.getString(2));
        return contractParameterGroupName;
    }

    @Override
    protected void updateImpl(ContractParameterGroupName contractParameterGroupName) throws SQLException
    {
        String querySet = "title=?";

        try (PreparedStatement ps = prepareStatement(contractParameterGroupName, querySet))
        {
            int index = 1;
            ps.setString(index++, contractParameterGroupName.getTitle());
            executeUpdate(contractParameterGroupName, index, ps);
        }

        // Clearing the cache after the write lets later reads see the new title instead of the
        // cached one.
        reset();
    }

    /**
     * Returns null for an id that was not present at the last load.
     */
    @Override
    public ContractParameterGroupName get(int id) throws SQLException
    {
        synchronized (ContractParameterGroupNameDao.class)
        {
            init();
            return map.get(id);
        }
    }

    /**
     * Returns the cached list object itself, so every caller shares the same instance until the
     * next reload.
     */
    public List<ContractParameterGroupName> list() throws SQLException
    {
        synchronized (ContractParameterGroupNameDao.class)
        {
            init();
            return list;
        }
    }

    @Override
    public int delete(int id) throws SQLException
    {
        // The cache is cleared after the delete so that the removed row stops being served.
        int result = super.delete(id);
        reset();
        return result;
    }
}
