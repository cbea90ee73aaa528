package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст потока тарификации: соединения, публикация событий после фиксации и кэш
 * подготовленных запросов.
 */
public class TariffWorkerContext
    extends DefaultContext
{
    private final PSCache psCache = new PSCache();

    public TariffWorkerContext(ConnectionSet connectionSet)
    {
        super(connectionSet);
    }

    public PSCache getPSCache()
    {
        return psCache;
    }

    @Override
    public void recycle()
    {
        psCache.close();
        super.recycle();
    }

    @Override
    public void destroy()
    {
        psCache.close();
        super.destroy();
    }

    /**
     * Подготовленные запросы основного соединения контекста, по тексту запроса.
     */
    public class PSCache
    {
        private final Map<String, PreparedStatement> statements = new HashMap<>();
        private Connection connection;

        /**
         * Выполняет запрос с параметрами (по порядку), подготовив его один раз на соединение.
         */
        public ResultSet execute(final String query, final Object... params)
            throws SQLException
        {
            Connection con = getConnection();
            if (con != connection)
            {
                close();
                connection = con;
            }

            PreparedStatement ps = statements.get(query);
            if (ps == null)
            {
                statements.put(query, ps = con.prepareStatement(query));
            }

            for (int i = 0; i < params.length; i++)
            {
                ps.setObject(i + 1, params[i]);
            }

            return ps.executeQuery();
        }

        public void close()
        {
            for (PreparedStatement ps : statements.values())
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    // соединение уже закрыто
                }
            }
            statements.clear();
            connection = null;
        }
    }
}
