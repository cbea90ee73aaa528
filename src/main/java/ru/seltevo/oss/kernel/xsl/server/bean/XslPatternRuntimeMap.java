/*
 * Keeps an in-memory map from pattern name to XslPatternRuntime, filled from the xsl_pattern
 * table, and reloads it whenever an XslModifiedEvent arrives. getInstance0 lazily creates the
 * shared instance, registers it as a listener and does the first load before storing it. Each load
 * builds a fresh map and assigns it to the volatile field in one step, so readers see either the
 * old map or the new one whole.
 */
package ru.seltevo.oss.kernel.xsl.server.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.xsl.common.event.XslModifiedEvent;

/**
 * Контейнер XSL-шаблонов с ключом по имени
 */
public class XslPatternRuntimeMap extends BGLogger implements EventListener<XslModifiedEvent>
{
    /**
     * Null until a first getInstance call has finished its initial load.
     */
    private static XslPatternRuntimeMap xslRuntimeMap = null;

    /**
     * Replaced as a whole by load and not modified in place after assignment; volatile so get and
     * getMap see the latest assigned map.
     */
    private volatile Map<String, XslPatternRuntime> nameMap;

    public static XslPatternRuntimeMap getInstance()
        throws Exception
    {
        // The pooled connection is used only for a possible first load and is closed when this
        // returns; later reloads use the event's connection.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
            return XslPatternRuntimeMap.getInstance0(con);
        }
    }

    public static XslPatternRuntimeMap getInstance(ServerContext context)
        throws Exception
    {
        return XslPatternRuntimeMap.getInstance(context.getConnectionSet());
    }

    public static XslPatternRuntimeMap getInstance(ConnectionSet connectionSet)
        throws Exception
    {
        return XslPatternRuntimeMap.getInstance0(connectionSet);
    }

    public static XslPatternRuntimeMap getInstance(Connection con)
        throws Exception
    {
        return XslPatternRuntimeMap.getInstance0(con);
    }

    /**
     * Typed as Object so that both a Connection and a ConnectionSet can be passed; the public
     * overloads pass only these two types.
     */
    private static XslPatternRuntimeMap getInstance0(Object con)
        throws Exception
    {
        if (XslPatternRuntimeMap.xslRuntimeMap == null) {

            XslPatternRuntimeMap newResult = new XslPatternRuntimeMap();

            EventProcessor.getInstance().addListener(newResult, XslModifiedEvent.class);

            if (con instanceof ConnectionSet) {
                newResult.load(((ConnectionSet) con).getConnection());
            } else {
                newResult.load((Connection)con);
            }

            // Stored only after the load succeeds; if load throws, the exception reaches the
            // caller and the field stays null.
            XslPatternRuntimeMap.xslRuntimeMap = newResult;
        }

        return XslPatternRuntimeMap.xslRuntimeMap;
    }

    @Override
    public void notify(XslModifiedEvent event, EventListenerContext ctx) throws Exception
    {
        // Any XslModifiedEvent reloads the whole table, whatever the event carries.
        this.load(ctx.getConnection());
    }

    public XslPatternRuntime get(String name)
    {
        // Returns null for a name that is not loaded.
        return nameMap.get(name);
    }

    public Map<String, XslPatternRuntime> getMap()
    {
        // Returns the current map itself, not a copy; a caller holding it keeps that snapshot
        // after a reload.
        return nameMap;
    }

    /**
     * Загрузка данных из БД
     *
     * @param con - соединение с БД
     * @throws Exception
     */
    private synchronized void load(Connection con)
        throws Exception
    {
        // Local map shadowing the field, so readers never see a half-filled map.
        Map<String, XslPatternRuntime> nameMap = new HashMap<>();

        getLogger().info("Loading XslPatternRuntimeMap");

        final XslPatternDao xslRuntimeDao = new XslPatternDao(con);

        xslRuntimeDao.list().stream().forEach(a -> nameMap.put(a.getName(), XslPatternRuntime.of(a)));

        // The method is synchronized, so concurrent reloads run one after another.
        this.nameMap = nameMap;
    }
}
