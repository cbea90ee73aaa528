/*
 * Static helpers for server code that works with the database, XML, files and resources. The
 * largest part checks whether tables and columns exist, creates or drops them, and reads and
 * writes the key/value "setup" table. Two caches are shared by all callers: "tables" holds table
 * names confirmed present, with a time stamp for each, and "existColumns" holds confirmed
 * "table.column" keys. Drop methods evict entries from these caches so that later checks query the
 * database again. Table creation through checkTable and checkAndCreatePeriodicTableName takes the
 * class lock, and both paths rely on tableExists first. The remaining methods are independent:
 * result sets to XML, zip extraction, closing and recycling resources, formatting and parsing.
 */
package ru.seltevo.bgbilling.server.util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.worker.Recyclable;

public class ServerUtils
{
    /**
     * Used for errors from closing connections and recycling resources, and for periodic-table
     * creation; most database helpers log through BGLogger instead.
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Symbols shared by formatNumber, with a space as the digit-group separator; each call builds
     * a new DecimalFormat from them.
     */
    private static DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols()
    {
        {
            setGroupingSeparator(' ');
        }
            ;

    };


    /**
     * Time in millis of the last pruning pass over "tables"; a pass runs at most about once per
     * hour, when a new table is cached.
     */
    private static long tablesLastCheck = 0;
    /**
     * Maps a table name to the millis when it was cached; additions publish a fresh copy of the
     * map, while dropExistTable removes entries in place.
     */
    private static Map<String, Long> tables = new ConcurrentHashMap<String, Long>(64);

    /**
     * A blank name gives false with no query; a cache hit gives true with no query, and a miss
     * lists the tables. Only positive results are cached, so each call for a missing table queries
     * again. Any exception is swallowed and false comes back unless the name was already matched.
     */
    public static boolean tableExists(Connection con, String table)
    {
        if (Utils.isBlankString(table))
        {
            return false;
        }

        String tableName = table.trim();

        boolean result = false;
        long period = 3600000;

        try
        {
            // A local snapshot keeps the lookup and the later copy on the same map even if another
            // thread swaps "tables" in between.
            Map<String, Long> workTables = tables;
            Long time = workTables.get(tableName);

            if (time != null)
            {
                result = true;
                time = System.currentTimeMillis();
            }
            else
            {
                if(con != null && tableName != null)
                {
                    String tablesQuery;
                    // PostgreSQL lists the tables of the configured schema from pg_tables; any
                    // other type uses SHOW TABLES. In both cases the first column holds the name.
                    switch (Setup.getSetup().dbType())
                    {
                        case POSTGRE:
                            tablesQuery = "SELECT tablename FROM pg_tables WHERE schemaname='" + Setup.getSetup().dbSchema() + "'";
                            break;
                        default:
                            tablesQuery = "SHOW TABLES";
                    }
                    String query = tablesQuery;
                    try(PreparedStatement ps = con.prepareStatement(query))
                    {
                        try(ResultSet rs = ps.executeQuery())
                        {
                            while(rs.next())
                            {
                                // The comparison is exact and case-sensitive after trimming the
                                // argument, so "Users" does not match a table listed as "users".
                                if(rs.getString(1).equals(tableName))
                                {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (result)
                {

                    long now = System.currentTimeMillis();

                    Map<String, Long> newTables = new ConcurrentHashMap<String, Long>(workTables.size() + 1);

                    // Pruning keeps only entries younger than one hour; for example with
                    // now=10,000,000 and last check 6,000,000 the gap of 4,000,000 exceeds
                    // 3,600,000, so an entry stamped 5,000,000 is dropped and one stamped
                    // 7,000,000 is kept.
                    if (now - tablesLastCheck > 3600000)
                    {
                        for (Map.Entry<String, Long> entry : workTables.entrySet())
                        {
                            if (now - entry.getValue() < 3600000)
                            {
                                newTables.put(entry.getKey(), entry.getValue());
                            }
                        }
                        tablesLastCheck = now;
                    }
                    else
                    {
                        newTables.putAll(workTables);
                    }

                    newTables.put(tableName, System.currentTimeMillis());
                    // The new map is published by swapping the reference, so readers that hold the
                    // old map never see a half-built copy.
                    tables = newTables;
                }
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Keys of columns known to exist, built by getKey; only positive results are added.
     */
    private static Set<String> existColumns = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>(32));

    /**
     * Answers from the cache first, otherwise scans the first column of SHOW COLUMNS for an exact
     * match; a query failure is logged and yields false.
     */
    public static boolean columnExist(Connection con, String table, String column)
    {
        boolean result = false;

        String key = getKey(table, column);
        result = existColumns.contains(key);
        if (!result)
        {

            String query = "SHOW COLUMNS FROM " + table;
            try(PreparedStatement ps = con.prepareStatement(query))
            {

                try(ResultSet rs = ps.executeQuery())
                {

                    while(rs.next())
                    {
                        if(rs.getString(1).equals(column))
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                BGLogger.error(ex);
            }

            if (result)
            {
                existColumns.add(key);
            }
        }
        return result;
    }

    /**
     * Joins table and column with a dot, for example ("users", "login") gives "users.login".
     */
    private static String getKey(String table, String column)
    {
        return table + "." + column;
    }

    /**
     * The cache key is removed only after the ALTER succeeds, so a failed drop leaves the column
     * marked as existing.
     */
    public static void dropExistColumn(Connection con, String table, String column) throws SQLException
    {
        try(Statement st = con.createStatement())
        {
            st.executeUpdate("ALTER TABLE " + table + " DROP COLUMN  " + column);
            existColumns.remove(getKey(table, column));
        }
    }

    /**
     * Both DOM overloads wrap the element in XMLDatabaseElementSerializer; the variant without
     * joins passes an empty join string.
     */
    public static List<String> addItemsFromRS(Connection con, Element whereAdd, String table, String keyColumn, String keyValue,
                                              String retColumn, boolean dateFilter, String date1, String date2) throws SQLException,
            XMLStreamException
    {
        XMLDatabaseElementSerializer serializer = new XMLDatabaseElementSerializer(whereAdd);
        return serializer.addItemsFromRS(con, table, keyColumn, keyValue, retColumn, dateFilter, date1, date2, "");
    }

    public static List<String> addItemsFromRS(Connection con, Element whereAdd, String table, String keyColumn, String keyValue,
                                              String retColumn, boolean dateFilter, String date1, String date2, String joins) throws SQLException,
            XMLStreamException
    {
        XMLDatabaseElementSerializer serializer = new XMLDatabaseElementSerializer(whereAdd);
        return serializer.addItemsFromRS(con, table, keyColumn, keyValue, retColumn, dateFilter, date1, date2, joins);
    }

    /**
     * Stream-writer overloads use XMLDatabaseSerializer; this one forwards with an empty join
     * string.
     */
    public static List<String> addItemsFromRS(Connection con, XMLStreamWriter whereAdd, String table, String keyColumn, String keyValue,
                                              String retColumn, boolean dateFilter, String date1, String date2) throws SQLException,
            XMLStreamException
    {
        return addItemsFromRS(con, whereAdd, table, keyColumn, keyValue, retColumn, dateFilter, date1, date2, "");
    }

    public static List<String> addItemsFromRS(Connection con, XMLStreamWriter whereAdd, String table, String keyColumn, String keyValue,
                                              String retColumn, boolean dateFilter, String date1, String date2, String joins) throws SQLException,
            XMLStreamException
    {
        XMLDatabaseSerializer serializer = new XMLDatabaseSerializer(whereAdd);
        return serializer.addItemsFromRS(con, table, keyColumn, keyValue, retColumn, dateFilter, date1, date2, joins);
    }

    /**
     * Collects the retColumn value from each row matching the key, then deletes those rows with a
     * second statement. If the table is missing, nothing is deleted and the list is empty. A null
     * retColumn still deletes but returns an empty list.
     */
    public static List<String> deleteRowsFromTable(Connection con, String table, String keyColumn, String keyValue, String retColumn)
            throws SQLException
    {

        List<String> result = new ArrayList<String>();

        if (tableExists(con, table))
        {
            String query = "SELECT * FROM " + table + " WHERE " + keyColumn + "=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                // String.valueOf on a null String reference yields the text "null", which is then
                // bound as the key.
                ps.setString(1, String.valueOf(keyValue));

                try(ResultSet rs = ps.executeQuery())
                {
                    ResultSetMetaData md = rs.getMetaData();
                    int columns = md.getColumnCount();

                    while (rs.next())
                    {
                        for (int i = 1; i <= columns; i++)
                        {
                            String name = md.getColumnName(i);

                            if (retColumn != null)
                            {
                                // Column names are compared exactly against the metadata name, not
                                // the label.
                                if (name.equals(retColumn))
                                {
                                    result.add(rs.getString(i));
                                }
                            }
                        }
                    }
                }
            }

            query = "DELETE FROM " + table
                    + " WHERE " + keyColumn + "=?";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString(1, String.valueOf(keyValue));
                ps.executeUpdate();
            }
        }

        return result;
    }

    /**
     * Возвращает имя месячной таблицы. Таблица определяется именем, отделенным
     * знаком '_' идентификатором модуля, к которому она относится, и значением
     * месяца и года в формате "yyyyMM".
     */
    public static String getModuleMonthTableName(String name, LocalDate time, int moduleId)
    {
        return getModuleMonthTableName(name, TimeUtils.convertLocalDateToDate(time), moduleId);
    }

    /**
     * Возвращает имя месячной таблицы. Таблица определяется именем, отделенным
     * знаком '_' идентификатором модуля, к которому она относится, и значением
     * месяца и года в формате "yyyyMM".
     */
    public static String getModuleMonthTableName(String name, Date time, int moduleId)
    {
        // For name "balance" and moduleId 5 the result is "balance_5_" followed by the yyyyMM
        // month; a null time gives just "balance_5".
        StringBuilder sb = new StringBuilder(name);
        sb.append('_');
        sb.append(moduleId);
        if (time != null)
        {
            // A new SimpleDateFormat is built on every call, because instances of that class are
            // not safe to share between threads.
            sb.append(new SimpleDateFormat("_yyyyMM").format(time));
        }

        return sb.toString();
    }

    /**
     * Возвращает имя дневной таблицы. Таблица определяется именем, отделенным
     * знаком '_' идентификатором модуля, к которому она относится, и значением
     * даты в формате "yyyyMMdd".
     */
    public static String getModuleMonthDayTableName(String name, Date time, int moduleId)
    {
        // Same layout as the month name but with a full yyyyMMdd day suffix; a null time leaves
        // only name and module id.
        StringBuilder sb = new StringBuilder(name);
        sb.append('_');
        sb.append(moduleId);
        if (time != null)
        {
            sb.append(new SimpleDateFormat("_yyyyMMdd").format(time));
        }

        return sb.toString();
    }

    public static String getModuleTableName(String name, int mid)
    {
        // For example ("rates", 3) gives "rates_3".
        return name + "_" + mid;
    }

    public static String getMonthTableName(String name, Date time)
    {
        // Unlike the module variants there is no module id: "log" becomes "log_" followed by the
        // yyyyMM month.
        StringBuilder sb = new StringBuilder(name);
        sb.append(TimeUtils.format(time, "_yyyyMM"));
        return sb.toString();
    }

    /**
     * Walks the node depth-first, rewriting every attribute value and the node's own value, then
     * recursing into children. One StringBuilder is reused for the whole tree.
     */
    public static void prepareElementToSerialize(Node el)
    {
        StringBuilder buf = new StringBuilder(100);

        int size = 0;

        NamedNodeMap map = el.getAttributes();
        if (map != null)
        {
            size = map.getLength();
            for (int i = 0; i < size; i++)
            {
                Node node = map.item(i);
                String nodeValue = node.getNodeValue();
                node.setNodeValue(prepareString(buf, nodeValue));
            }
        }

        if (el.getNodeValue() != null)
        {
            el.setNodeValue(prepareString(buf, el.getNodeValue()));
        }

        NodeList childs = el.getChildNodes();
        size = childs.getLength();
        for (int i = 0; i < size; i++)
        {
            Node child = childs.item(i);
            prepareElementToSerialize(child);
        }
    }

    private static String prepareString(StringBuilder buf, String nodeValue)
    {
        buf.setLength(0);
        for (int j = 0; j < nodeValue.length(); j++)
        {
            char ch = nodeValue.charAt(j);

            int code = ch;

            // characters not allowed in XML are replaced with their escaped code
            if (code == 0x9 || code == 0xA || code == 0xD
                    || (code >= 0x20 && code <= 0xD7FF)
                    || (code >= 0xE000 && code <= 0xFFFD)
                    || (code >= 0x10000 && code <= 0x10FFFF))
            {
                buf.append(ch);
            }
            else
            {
                buf.append("\\u");
                buf.append(code);
            }
        }
        return buf.toString();
    }

    /**
     * Synchronizes on the class, the same lock taken by checkAndCreatePeriodicTableName, so the
     * two creation paths cannot run createQuery at the same time.
     */
    public synchronized static void checkTable(Connection con, String tableName, String createQuery)
            throws SQLException
    {
        if (!tableExists(con, tableName))
        {
            try(Statement stmt = con.createStatement())
            {
                stmt.executeUpdate(createQuery);
            }
        }
    }

    /**
     * Splits the elapsed seconds into days, hours, minutes and seconds; for example 90,061 s gives
     * 1 day, leaves 3,661 for 1 hour, then 61 for 1 minute and 1 second, shown as "1 d 01:01:01".
     */
    public static final String uptimeStatus(Date startTime)
    {
        long delta = (System.currentTimeMillis() - startTime.getTime()) / 1000;

        int days = (int) (delta / (24 * 60 * 60));
        delta -= days * (24 * 60 * 60);
        int hours = (int) (delta / (60 * 60));
        delta -= hours * (60 * 60);
        int min = (int) (delta / 60);
        delta -= min * 60;
        int sec = (int) delta;

        DecimalFormat dfTime = new DecimalFormat("00");
        return new StringBuilder(100)
                .append("Started: ").append(TimeUtils.format(startTime, "dd.MM.yyyy HH:mm:ss"))
                .append("\t")
                .append("Uptime: ").append(days).append(" d ").append(dfTime.format(hours)).append(":")
                .append(dfTime.format(min)).append(":").append(dfTime.format(sec)).toString();
    }

    public static String getSetupValue(Connection con, String name)
    {
        return getSetupValue(con, name, null);
    }

    /**
     * Returns the value of the last matching row, or defaultValue when the name is null, no row
     * exists or the query fails, and logs the failure.
     */
    public static String getSetupValue(Connection con, String name, String defaultValue)
    {
        String value = defaultValue;

        if (name != null)
        {
            String query = "SELECT value FROM setup WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString(1, name);

                try(ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        value = rs.getString(1);
                    }
                }
            }
            catch (Exception ex)
            {
                BGLogger.error(ex);
            }
        }
        return value;
    }

    /**
     * Does nothing when the name or value is blank, so this method cannot store an empty value;
     * REPLACE INTO ... SET is MySQL syntax.
     */
    public static void setSetupValue(Connection con, String name, String value)
    {
        if (Utils.notBlankString(name) && Utils.notBlankString(value))
        {
            try(PreparedStatement ps = con.prepareStatement("REPLACE INTO setup SET id=?, value=?"))
            {
                ps.setString(1, name);
                ps.setString(2, value);

                ps.executeUpdate();
            }
            catch (Exception ex)
            {
                BGLogger.error(ex);
            }
        }
    }

    public static void removeSetupValue(Connection con, String name)
    {
        if (name != null)
        {
            String query = "DELETE FROM setup WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString(1, name);

                ps.executeUpdate();
            }
            catch (Exception ex)
            {
                BGLogger.error(ex);
            }
        }
    }

    public static Calendar getLastModificationTime(Connection con, String param)
    {
        // Reads the "lmt_" key that changeLastModificationTime writes, parsed with the same
        // dd.MM.yyyy HH:mm:ss pattern.
        return TimeUtils.parseCalendar(ServerUtils.getSetupValue(con, "lmt_" + param), "dd.MM.yyyy HH:mm:ss");
    }

    /**
     * Uses MySQL last_insert_id(), which is scoped to this connection; -1 comes back when no row
     * is returned.
     */
    public static int lastInsertId(Connection con) throws SQLException
    {
        int id = -1;
        try(Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT last_insert_id() AS id"))
        {
            while (rs.next())
            {
                id = rs.getInt(1);
            }
        }

        return id;
    }

    /**
     * Takes the last generated key, because rs.last() moves to the final row; -1 when no key was
     * generated.
     */
    public static int lastInsertId(PreparedStatement ps) throws SQLException
    {
        int id = -1;
        try(ResultSet rs = ps.getGeneratedKeys())
        {

            if (rs.last())
            {
                id = rs.getInt(1);
            }
        }
        return id;
    }

    /**
     * Long form of the generated-key lookup, with the same last-row rule and the same -1 when
     * there is no key.
     */
    public static long lastInsertLongId(final PreparedStatement ps) throws SQLException
    {
        try(ResultSet rs = ps.getGeneratedKeys())
        {
            return rs.last() ? rs.getLong(1) : -1L;
        }
    }

    /**
     * Reads the MySQL FOUND_ROWS() value for the previous query on this connection; 0 when no row
     * is returned.
     */
    public static int foundRows(Connection con) throws SQLException
    {
        int result = 0;
        try(Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT FOUND_ROWS()"))
        {
            if (rs.next())
            {
                result = rs.getInt(1);
            }
        }

        return result;
    }

    public static void changeLastModificationTime(Connection con, String param)
    {
        // Writes the current time under "lmt_" + param; setSetupValue skips the write if param
        // makes a blank key only when the whole key is blank, which "lmt_" prevents.
        String value = TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm:ss");
        ServerUtils.setSetupValue(con, "lmt_" + param, value);
    }

    /**
     * Each connection is handled in its own try, so a failure on one, including a null element, is
     * logged and the loop goes on.
     */
    public static final void closeConnection(Connection... con)
    {
        for (Connection c : con)
        {
            try
            {
                if (!c.isClosed())
                {
                    c.close();
                }
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Calls the two-argument overload, not the varargs one, because Java prefers fixed arity; the
     * null second argument is skipped there.
     */
    public static final void closeConnection(Connection con)
    {
        closeConnection(con, null);
    }

    /**
     * The second connection is closed only when it is a different object from the first, so
     * passing the same connection twice closes it once; a failure on one does not stop the other.
     */
    public static final void closeConnection(Connection con, Connection conSlave)
    {
        try
        {
            if (con != null && !con.isClosed())
            {
                con.close();
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }

        try
        {
            if (conSlave != null && conSlave != con && !conSlave.isClosed())
            {
                conSlave.close();
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Commits only when auto-commit is off; errors are logged, not thrown, so callers cannot tell
     * whether the commit happened.
     */
    public static final void commitConnection(Connection con)
    {
        try
        {
            if (con != null && !con.getAutoCommit())
            {
                con.commit();
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Parses a list such as "5;1-3;x;7-6;-2" into [start, end] pairs sorted by start. Here "5"
     * gives [5,5] and "1-3" gives [1,3]. "x" fails to parse and "7-6" has its end below its start,
     * so both are dropped, and "-2" is skipped by the position check. The result is [1,3],[5,5],
     * and overlapping ranges are not merged.
     */
    public static List<List<Integer>> getRanges(int gid, String range)
    {
        String[] parts = range.split(";");

        List<List<Integer>> rangeList = new ArrayList<List<Integer>>();
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            int pos = part.indexOf("-");
            if (pos >= 0)
            {
                // A dash at the start or end leaves one side empty, so that part is skipped.
                if (pos == 0 || pos == part.length() - 1)
                {
                    continue;
                }

                String rs1 = part.substring(0, pos);
                String rs2 = part.substring(pos + 1);

                int r1 = Utils.parseInt(rs1, -1);
                int r2 = Utils.parseInt(rs2, -1);

                // Values below 1, including the -1 returned for unparsable text, exclude the part.
                if (r1 < 1 || r2 < 1)
                {
                    continue;
                }

                if (r2 >= r1)
                {
                    List<Integer> list = new ArrayList<Integer>();
                    list.add(r1);
                    list.add(r2);
                    rangeList.add(list);
                }
            }
            else
            {
                int v = Utils.parseInt(part, -1);

                if (v < 1)
                {
                    continue;
                }

                List<Integer> list = new ArrayList<Integer>();
                list.add(v);
                list.add(v);

                rangeList.add(list);
            }
        }
        Collections.sort(rangeList, new Comparator<List<Integer>>()
            {
                public int compare(List<Integer> list1, List<Integer> list2)
                {
                    int v1 = list1.get(0);
                    int v2 = list2.get(0);
                    // Subtraction is safe here because every stored start is at least 1, so the
                    // difference cannot overflow.
                    return v1 - v2;
                };
            });
        return rangeList;
    }

    /**
     * Reads the stream through to its end, keeping each entry whose name contains the mask
     * anywhere; a null mask keeps every entry. On an error the failure is logged and the entries
     * read so far are returned.
     */
    public static Map<String, byte[]> getEntriesFromZip(ZipInputStream zis, String mask)
    {

        Map<String, byte[]> result = new HashMap<String, byte[]>();
        ZipEntry ze = null;
        try
        {
            while ((ze = zis.getNextEntry()) != null)
            {
                String name = ze.getName();

                if (mask != null && name.indexOf(mask) < 0)
                {
                    continue;
                }

                byte[] data = Utils.readByBlock(zis);

                result.put(name, data);
            }
        }
        catch (Exception ex)
        {
            BGLogger.error(ex);
        }

        return result;
    }

    /**
     * Consumes the result set from its current position. For each row it adds an element named
     * after the table, with every column as an attribute and also as a child "column" element.
     */
    public static void resultSetToXML(ResultSet rs, Element whereAdd, String table) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();

        while (rs.next())
        {
            Element item = XMLUtils.createElement(whereAdd, table);

            for (int i = 1; i <= columns; i++)
            {
                String name = md.getColumnLabel(i);

                String val = rs.getString(i);

                try
                {
                    item.setAttribute(name, (val == null ? "" : val));
                }
                catch (DOMException e) {}
                finally
                {
                    Element columnElement = XMLUtils.createElement(item, "column");
                    columnElement.setAttribute("name", (name == null ? "" : name));
                    columnElement.setAttribute("value", (val == null ? "" : val));
                }
            }
        }
    }

    /**
     * Keeps non-directory entries whose names start with the prefix; directory entries, which end
     * with "/", are skipped. Errors are logged and the partial map is returned.
     */
    public static Map<String, byte[]> getFileEntriesFromZipByPrefix(ZipInputStream zis, String prefix)
    {
        Map<String, byte[]> result = new HashMap<String, byte[]>();
        ZipEntry ze = null;
        try
        {
            while ((ze = zis.getNextEntry()) != null)
            {
                String name = ze.getName();

                if (name.endsWith("/"))
                {
                    continue;
                }

                if (name.startsWith(prefix))
                {
                    byte[] data = Utils.readByBlock(zis);
                    result.put(name, data);
                }
            }
        }
        catch (Exception ex)
        {
            BGLogger.error(ex);
        }

        return result;
    }

    public static PrintWriter getSocketOut(Socket socket) throws Exception
    {
        // Auto-flush is on, so println and similar calls push data to the socket immediately.
        return new PrintWriter(socket.getOutputStream(), true);
    }

    public static BufferedReader getSocketIn(Socket socket) throws Exception
    {
        // No charset is given, so bytes are decoded with the platform default charset.
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    /**
     * The cache entry is removed after the drop so that tableExists queries the database again; if
     * the drop throws, the entry stays.
     */
    public static final void dropExistTable(Connection con, String tableName) throws SQLException
    {
        try(Statement st = con.createStatement())
        {
            st.executeUpdate("DROP TABLE IF EXISTS " + tableName);
        }

        tables.remove(tableName);
    }

    /**
     * Any failure is swallowed, so the caller cannot learn whether the mode actually changed.
     */
    public static final void setAutoCommit(Connection con, boolean auto)
    {
        try
        {
            con.setAutoCommit(auto);
        }
        catch (Exception e) {}
    }

    /**
     * Streaming counterpart of the DOM version: columns become attributes only, with no "column"
     * children, and writer errors propagate to the caller.
     */
    public static void resultSetToXML(ResultSet rs, XMLStreamWriter whereAdd, String table) throws SQLException,
            XMLStreamException
    {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();

        while (rs.next())
        {
            whereAdd.writeStartElement(table);

            for (int i = 1; i <= columns; i++)
            {
                String name = md.getColumnLabel(i);
                String val = rs.getString(i);
                whereAdd.writeAttribute(name, (val == null ? "" : val));
            }
            whereAdd.writeEndElement();
        }
    }

    public static String replace(String value, String from, String to)
    {
        return value.replace(from, to);
    }

    public static String urlencode(String value)
    {
        // Form encoding in UTF-8, so a space becomes "+", not "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String urldecode(String value)
    {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * Если переданное значение не задано, то вернуть defaultValue
     */
    public static String valueOrDefault(String value, String defaultValue)
    {
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    /**
     * Форматирует число по заданному паттерну, разделитель групп цифр - пробел.
     */

    public static String formatNumber(final Number value, final String formatPattern)
    {
        // For example pattern "#,##0" with 1234567 gives "1 234 567"; the decimal separator still
        // comes from the default locale.
        final DecimalFormat df = new DecimalFormat(formatPattern, decimalFormatSymbols);
        return df.format(value);
    }

    /**
     * Takes the first non-empty document, appends " от " and the first non-empty date. For doc1
     * null, doc2 "17", date1 "" and date2 "x" the result is "№ 17 от x". With no dates it is "№ 17
     * от ", and with no document it is "-".
     */
    public static String upd5(String doc1, String doc2, String date1, String date2)
    {
        String result = null;

        if (doc1 != null && !doc1.isEmpty())
        {
            result = doc1;
        }
        else if (doc2 != null && !doc2.isEmpty())
        {
            result = doc2;
        }

        if (result != null)
        {
            result += " от ";

            if (date1 != null && !date1.isEmpty())
            {
                result += date1;
            }
            else if (date2 != null && !date2.isEmpty())
            {
                result += date2;
            }
        }

        return result == null ? "-" : "№ " + result;
    }

    /**
     * Преобразует строку с датой из одного формата в другой
     *
     * @param source - строка, содержащая дату
     * @param inPattern - формат даты в исходной строке
     * @param outPattern - формат даты, в который следует преобразовать результат
     * @return строку с датой в требуемом формате
     */
    public static String dateToString(String source, String inPattern, String outPattern)
    {
        // Returns "" when the source cannot be parsed, including a null source, because every
        // exception is swallowed.
        String result = "";

        SimpleDateFormat dateFormatIn = new SimpleDateFormat(inPattern);
        SimpleDateFormat dateFormatOut = new SimpleDateFormat(outPattern);
        Date date = null;

        try
        {
            date = dateFormatIn.parse(source);
            result = dateFormatOut.format(date);
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Checks Statement before AutoCloseable, and Recyclable before AutoCloseable, so an object
     * that is both gets recycle() rather than close(). The try encloses the loop, so one exception
     * stops handling of the remaining objects.
     */
    public static void recycle(final Object... oo)
    {
        try
        {
            if (oo == null)
            {
                return;
            }

            for (Object o : oo)
            {
                if (o == null)
                {
                    continue;
                }
                else if (o instanceof Statement)
                {
                    final Statement stmt = (Statement) o;
                    if (!stmt.isClosed())
                    {
                        stmt.close();
                    }
                }
                else if (o instanceof Recyclable)
                {
                    ((Recyclable) o).recycle();
                }
                else if (o instanceof AutoCloseable)
                {
                    ((AutoCloseable) o).close();
                }
                else
                {
                    logger.warn("Unknown type for recycle: " + String.valueOf(o.getClass()));
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("error recycle resources", ex);
        }
    }

    public static void addNoCache(final HttpServletResponse response)
    {
        // All three headers together with an expiry at the epoch stop browsers and proxies from
        // reusing the response.
        response.setHeader("Cache-control", "no-cache, no-store, must-revalidate");
        response.setHeader("Last-Modified", "Thu, 01 Jan 1970 00:00:01 GMT");
        response.setHeader("Expires", "Thu, 01 Jan 1970 00:00:01 GMT");
    }


    /**
     * Удаление папки с содержимым
     */
    public static void deleteDir(File dirPath)
    {
        // Children are removed depth-first before the directory itself, since a non-empty
        // directory cannot be deleted; results of delete are not checked.
        if (dirPath != null && dirPath.isDirectory())
        {
            for (final String listItem : dirPath.list())
            {
                deleteDir(new File(dirPath, listItem));
            }

            dirPath.delete();
        }
        else
        {
            dirPath.delete();
        }
    }

    /**
     * Builds a comma-separated placeholder list for IN clauses, for example 3 gives "?,?,?" and 0
     * gives an empty string.
     */
    public static String getQuestions(int count)
    {
        StringBuffer result = new StringBuffer(count);

        for (int i = 0; i < count; i++)
        {
            if (i > 0)
            {
                result.append(",");
            }

            result.append("?");
        }

        return result.toString();
    }

    public static void createDirectoriesOnFTP (FTPClient ftpConnect, String pathOnFTP) throws IOException
    {

        // Starts at the root so the path is always resolved from "/". Each segment is entered, or
        // created and then entered if missing, which leaves the working directory at the final
        // path for later relative operations. Empty segments from leading or doubled slashes are
        // skipped.
        ftpConnect.changeWorkingDirectory("/");
        String[] directories = pathOnFTP.split("/");

        for (String dir : directories)
        {
            if (!dir.isEmpty())
            {
                boolean dirExists = ftpConnect.changeWorkingDirectory(dir);
                if (!dirExists)
                {
                    ftpConnect.makeDirectory(dir);
                    ftpConnect.changeWorkingDirectory(dir);
                }
            }
        }
    }

    /**
     * Проверка периода(дата с - дата по)
     *
     * @param date1
     * - дата С
     * @param date2
     * - дата ПО
     * @throws BGException
     */
    public static void checkPeriod(Date date1, Date date2) throws BGException
    {

        // A period with either end null is accepted; otherwise the check is whatever
        // TimeUtils.dateBeforeOrEq decides for the pair.
        boolean result = date1 == null || date2 == null || TimeUtils.dateBeforeOrEq(date1, date2);

        if (result == false)
        {
            throw new BGMessageException("Некорректно указан период!");
        }
    }

    public static String getServerHome()
    {
        // Resolves "data" against the working directory and normalizes backslashes, then cuts the
        // last segment. For example a working directory C:\srv gives "C:/srv/data" and then
        // "C:/srv".
        String catalinaHome = new File("data").getAbsolutePath().replace('\\', '/');

        catalinaHome = catalinaHome.substring(0, catalinaHome.lastIndexOf('/'));

        return catalinaHome;
    }

    /**
     * The map starts out null and is loaded lazily from the setup on first use in
     * getTableCreateOptions.
     */
    private static Map<String, ParameterMap> _tableCreateOptions = null;

    private static Map<String, ParameterMap> getTableCreateOptions()
    {
        // Loaded once and not reset here, so setup changes made after the first call are not seen;
        // callers reach this only while holding the class lock.
        if (_tableCreateOptions == null)
        {
            _tableCreateOptions = Setup.getSetup().subKeyed("table.create.");
        }
        return _tableCreateOptions;
    }

    public static void checkAndCreatePeriodicTableName(Connection con, String tableName, String createQuery)
    {
        // Takes the same class lock as checkTable; any failure, including one in the fallback
        // create, is logged rather than thrown.
        synchronized (ServerUtils.class)
        {
            try
            {
                createPeriodicTable(con, tableName, createQuery);
            }
            catch (Exception e)
            {
                logger.error("error check and create periodic table name", e);
            }
        }
    }

    /**
     * Creates the table if it is missing. The first configured prefix, in map iteration order,
     * that starts the table name adds DATA DIRECTORY, INDEX DIRECTORY and ENGINE clauses, and only
     * non-blank values are used. If that statement fails, the error is logged, an alarm is sent,
     * and the plain createQuery is tried without options.
     */
    private static void createPeriodicTable(Connection con, String tableName, String createQuery)
            throws IOException, SQLException
    {
        try
        {
            if (tableExists(con, tableName))
                return;

            String queryFull = createQuery;

            for (Map.Entry<String, ParameterMap> me : getTableCreateOptions().entrySet())
            {
                String prefix = me.getKey();
                ParameterMap options = me.getValue();

                if (!tableName.startsWith(prefix))
                    continue;

                String engine = options.get("engine");
                String dataDirectory = options.get("data.directory");
                String indexDirectory = options.get("index.directory");

                if (Utils.notBlankString(dataDirectory))
                {
                    queryFull += " DATA DIRECTORY = '" + dataDirectory + "'";
                }
                if (Utils.notBlankString(indexDirectory))
                {
                    queryFull += " INDEX DIRECTORY = '" + indexDirectory + "'";
                }

                if (Utils.notBlankString(engine))
                {
                    queryFull += " ENGINE = '" + engine + "'";
                }

                break;
            }

            Statement st = con.createStatement();
            st.executeUpdate(queryFull);
            st.close();
        }
        catch (SQLException ex)
        {
            BGLogger.error(ex);

            String key = "server.check.table";

            AlarmSender.sendAlarm(
                    key,
                    0L,
                    "Не удалось создать таблицу",
                    "Не удалось создать таблицу " + tableName + " возможно указаны неправильные настройки." +
                            "Производится попытка создать таблицу без указания engine, data.directory и index.directory.",
                    ex);

            logger.info("trying to create table whithout settings..");
            // Checking again avoids a second CREATE when the table is present by now, for example
            // when another connection made it.
            if (!tableExists(con, tableName))
            {
                Statement st = con.createStatement();
                st.executeUpdate(createQuery);
                st.close();
            }
            logger.info("ok");
        }
    }
}
