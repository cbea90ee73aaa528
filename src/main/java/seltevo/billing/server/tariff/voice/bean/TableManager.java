/*
 * Works out, for each module id, the prefix that starts the names of that module's zone tables,
 * and creates or drops those four tables. Both static lookups read a shared static cache first. On
 * a miss they ask the module cache: a module named "phone" gets "phone_", and any other known
 * module gets an empty prefix. A table name is the prefix, the base name and the module id joined,
 * so module 5 named "phone" gets "phone_tariff_zone_5". An instance fixes its prefix once in the
 * constructor, and its create and drop methods then use that prefix with its own connection.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TableManager
{
    private Connection con;
    private int mid;
    private String prefix;
    
    /**
     * Shared by every instance and by both static lookups. Only resolved modules are stored, so an
     * unknown id is looked up again on each call.
     */
    private static final Map<Integer, String> prefixMap = new HashMap<Integer, String>(8);
    
    public static final String getPrefix(Connection con, int mid)
    {
        String result = prefixMap.get(mid);
        if (result == null)
        {
            BGModule module = ModuleCache.getInstance().getModule(mid);
            if (module != null)
            {
                if (module.getName().equals("phone"))
                    result = "phone_";
                else
                    result = "";
                prefixMap.put(mid, result);
            }
            else
            {
                // An unknown module yields an empty prefix but is not cached, so a module that is
                // registered later is still found.
                result = "";
                System.err.println("ZoneUtils: unknown module is null " + mid);
            }
        }
        return result;  
    }    
    
    public static final String getTable(final Connection con, final int mid, final String table)
    {
        String result = prefixMap.get(mid);
        if (result == null)
        {
            // If two threads miss at the same time, they query the module cache one after the
            // other and both store the same value.
            synchronized(prefixMap){
                BGModule module = ModuleCache.getInstance().getModule(mid);
                if (module != null)
                {
                    if (module.getName().equals("phone"))
                        result = "phone_";
                    else
                        result = "";
                    prefixMap.put(mid, result);
                }
                else
                {
                    result = "";
                    System.err.println("ZoneUtils: unknown module is null " + mid);
                }
            }
        }
        // The base name is used exactly as given and the module id is appended. For example,
        // "zone_map_item_" with mid 7 and a module not named "phone" gives "zone_map_item_7".
        return result+table+mid;
    }
    
    public TableManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        // The prefix is resolved once here, and cached prefixes are never refreshed. A later
        // rename of the module does not change the table names this instance uses.
        prefix = this.getPrefix(con,mid);
    }
    
    /**
     * Метод создает таблицы зон
     */
    public void createZoneTables()
    {
        try (Statement st = con.createStatement())
        {
            // IF NOT EXISTS makes each statement do nothing for a table that is already present,
            // so the method can be called again. Errors are printed, not thrown, and a failing
            // statement skips the ones after it.
            String query = "CREATE TABLE IF NOT EXISTS " + prefix + "tariff_zone_"+mid+"("
                    + "id int(11) NOT NULL auto_increment,"
                    + "title varchar(100) NOT NULL default '',"
                    + "PRIMARY KEY  (id) " + ")";
            st.executeUpdate(query);
            
            query = "CREATE TABLE IF NOT EXISTS " + prefix + "geographic_code_"+mid+"("
                    + "code varchar(20) NOT NULL,"
                    + "dest_id int(11) NOT NULL,"
                    + "start_level TINYINT NOT NULL,"
                    + "end_level TINYINT NOT NULL,"
                    + "PRIMARY KEY  (code) " + ")";
            st.executeUpdate(query);

            query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_"+mid+"("
                    + "id int(11) NOT NULL auto_increment,"
                    + "title varchar(200) NOT NULL,"
                    + "PRIMARY KEY (id) " + ")";
            st.executeUpdate(query);

            // The unique key on (map_id, code) allows only one row per code in each map.
            // ZoneMapItemManager updates or inserts exactly this row.
            query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_item_"+mid+"("
                    + "map_id int(11) NOT NULL,"
                    + "code varchar(20) NOT NULL,"
                    + "zone_id int(11) NOT NULL,"
                    + "UNIQUE KEY map_code (map_id,code),"
                    + "KEY zone_id (zone_id) " + ")";
            st.executeUpdate(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    

    /**
     * Метод удаляет таблицы зон
     */
    public void deleteZoneTables()
    {
        // все таблицы
        try
        {
            // The four drops share one try, so an exception stops the drops after it. The error is
            // printed, not thrown to the caller.
            ServerUtils.dropExistTable(con, prefix + "tariff_zone_"+mid);
            ServerUtils.dropExistTable(con, prefix + "geographic_code_"+mid);
            ServerUtils.dropExistTable(con, prefix + "zone_map_"+mid);
            ServerUtils.dropExistTable(con, prefix + "zone_map_item_"+mid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    
}
