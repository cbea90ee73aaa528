/*
 * Reads and writes the rows of one module's zone map item table, where each row ties a code in a
 * map to a zone and to start and end levels, and converts a whole map to and from XML. The table
 * name is resolved once in the constructor through TableManager.getTable. Writes work
 * update-first: an UPDATE keyed by map id and code runs, and if it changes no row, an INSERT adds
 * one. Import deletes the map's rows and refills them from zone, start_level and end_level groups;
 * export reads the rows back into the same groups. Item writes, single-item deletes and imports
 * then mark "zone_map_" plus the module id as modified, while deleting by code alone or deleting
 * all rows does not.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ZoneMapItemManager
{
    private Connection con;
    /**
     * Carries the module prefix and id, for example "phone_zone_map_item_5". It is fixed at
     * construction.
     */
    private String tableName;
    private int mid;
    
    public ZoneMapItemManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        this.tableName = TableManager.getTable(con,mid,"zone_map_item_");
    }

    /**
     * @return the tableName
     */
    public String getTableName()
    {
        return tableName;
    }
    
    /**
     * Returns an empty list both when the map has no items and when the query fails, because
     * errors are printed and not thrown.
     */
    public List<ZoneMapItem> getItemList(int mapId)
    {
        List<ZoneMapItem> result = new ArrayList<ZoneMapItem>();
        try
        {
            String query       = "SELECT * FROM "+tableName+" WHERE map_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mapId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getItemFromRs(rs));
            }
            rs.close();
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Each statement is prepared on first use and reused by later calls on this instance, which is
     * possible because tableName never changes. An import that writes many codes reuses the same
     * two statements.
     */
    private PreparedStatement updateItemPS = null;
    private PreparedStatement insertItemPS = null;
    
    public void updateItem(ZoneMapItem item) throws SQLException
    {
        try
        {
            if (updateItemPS == null)
            {
                String query    = "UPDATE "+tableName+" SET zone_id=? WHERE map_id=? AND code=?";
                updateItemPS    = con.prepareStatement(query);
            }
            updateItemPS.setInt   (1, item.getZoneId());
            updateItemPS.setInt   (2, item.getMapId());
            updateItemPS.setString(3, item.getGCode());
            // When the update changes no row, the same three values are inserted as a new row.
            if (updateItemPS.executeUpdate() == 0)
            {
                if (insertItemPS == null)
                {
                    String query    = "INSERT INTO "+tableName+" (zone_id, map_id, code) VALUES (?, ?, ?)";
                    insertItemPS    = con.prepareStatement(query);
                }
                insertItemPS.setInt   (1, item.getZoneId());
                insertItemPS.setInt   (2, item.getMapId());
                insertItemPS.setString(3, item.getGCode());
                insertItemPS.executeUpdate();
            }
            ServerUtils.changeLastModificationTime(con, "zone_map_"+mid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The error is printed here and then rethrown, so importFromFile stops at the first
            // code that fails.
            throw e;
        }
    }
    
    /**
     * Writes only one of the two levels, chosen by start. True writes the item's start level to
     * start_level, and false writes its end level to end_level; zone id is not touched. Like
     * updateItem, it inserts when the update changes no row, but it prepares its statements again
     * on every call.
     */
    public void updateItemLevel(ZoneMapItem item, boolean start) throws SQLException
    {
        try
        {
            String query;
            if (start)
                query    = "UPDATE "+tableName+" SET start_level=? WHERE map_id=? AND code=?";
            else
                query    = "UPDATE "+tableName+" SET end_level=? WHERE map_id=? AND code=?";
            PreparedStatement updateItemLevelPS    = con.prepareStatement(query);
            updateItemLevelPS.setInt   (1, start?item.getLevelStart():item.getLevelEnd());
            updateItemLevelPS.setInt   (2, item.getMapId());
            updateItemLevelPS.setString(3, item.getGCode());
            if (updateItemLevelPS.executeUpdate() == 0)
            {
                if (start)
                    query    = "INSERT INTO "+tableName+" (start_level, map_id, code) VALUES (?, ?, ?)";
                else
                    query    = "INSERT INTO "+tableName+" (end_level, map_id, code) VALUES (?, ?, ?)";
                // The insert names only the chosen level column, the map id and the code.
                updateItemLevelPS    = con.prepareStatement(query);
                updateItemLevelPS.setInt   (1, start?item.getLevelStart():item.getLevelEnd());
                updateItemLevelPS.setInt   (2, item.getMapId());
                updateItemLevelPS.setString(3, item.getGCode());
                updateItemLevelPS.executeUpdate();
            }
            updateItemLevelPS.close();
            ServerUtils.changeLastModificationTime(con, "zone_map_"+mid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Removes one code from one map and marks the map table as modified. Failures are printed, not
     * thrown.
     */
    public void deleteItem(int mapId, String code)
    {
        try
        {
            String query        = "DELETE FROM "+tableName+" WHERE map_id=? AND code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt   (1, mapId);
            ps.setString(2, code);
            ps.executeUpdate();
            ps.close();
            ServerUtils.changeLastModificationTime(con, "zone_map_"+mid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the code from every map of this module and does not mark a modification.
     */
    public void deleteCode(String code)
    {
        try
        {
            String query        = "DELETE FROM "+tableName+" WHERE code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, code);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Empties the table for all maps at once, again without a modification mark.
     */
    public void deleteAllCodes()
    {
        try
        {
            String query        = "DELETE FROM "+tableName;
            PreparedStatement ps = con.prepareStatement(query);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads map id, code, zone id and the start and end levels.
     */
    private ZoneMapItem getItemFromRs(ResultSet rs) throws SQLException
    {
        ZoneMapItem item = new ZoneMapItem();
        
        // getInt returns 0 for SQL NULL, so an unset level reads as 0, which exportToFile treats
        // as no level.
        item.setMapId(rs.getInt("map_id"));
        item.setGCode(rs.getString("code"));
        item.setZoneId(rs.getInt("zone_id"));
        item.setLevelStart(rs.getInt("start_level"));
        item.setLevelEnd(rs.getInt("end_level"));
        
        return item;
    }
    
    /**
     * Parsing happens before the try, so malformed XML is thrown to the caller before any row is
     * deleted. Later errors are printed and thrown to the caller; the map can be left partly filled.
     */
    public void importFromFile(int mapId, String data) throws Exception
    {
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(data)), XMLUtils.ErrorShowType.EXCEPTION);
        
        try
        {
            // удалить предыдущую карту
            String query        = "DELETE FROM "+tableName+" WHERE map_id=?";
            // All earlier rows of the map are removed first, so codes left out of the file do not
            // survive the import.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt   (1, mapId);
            ps.executeUpdate();
            ps.close();
            
            // разобрать файл
            ZoneManager man       = new ZoneManager(con,mid);
            // getElementsByTagName matches at any depth below the root and returns elements in
            // document order.
            NodeList zones       = doc.getDocumentElement().getElementsByTagName("zone");
            NodeList codes;
            // One item object is reused for every write. Each write reads the item's fields at the
            // moment it is called, so only the values set just before a call count.
            ZoneMapItem item   = new ZoneMapItem();
            item.setMapId(mapId);
            for (int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element) zones.item(i);
                
                // ZoneManager resolves the zone's name attribute to an id, and every code in the
                // group is then written with that id.
                int zoneId = man.getZoneId(zone.getAttribute("name"));
                item.setZoneId(zoneId);
                
                // Because the search covers all descendants, code elements are found whether they
                // sit directly under the group or inside the codes element that exportToFile
                // writes.
                codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    
                    // Each code goes through update-then-insert, so a code listed under two zones
                    // ends with the zone written last.
                    updateItem(item);
                }
            }
            
            // level start
            item.setZoneId(0);
            // The level groups run after all zone groups, so a level write finds the rows the zone
            // loop created and updates them in place.
            zones       = doc.getDocumentElement().getElementsByTagName("start_level");
            for (int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element) zones.item(i);
                int startLevel = Utils.parseInt(zone.getAttribute("name"),-1);
                item.setLevelStart(startLevel);
                
                codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    // True selects the start_level column; the end_level loop below passes false.
                    updateItemLevel(item,true);
                }
            }
            
            // level end            
            item.setLevelStart(0);
            zones       = doc.getDocumentElement().getElementsByTagName("end_level");
            for (int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element) zones.item(i);
                int endLevel = Utils.parseInt(zone.getAttribute("name"),-1);
                item.setLevelEnd(endLevel);
                
                codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    updateItemLevel(item,false);
                }
            }
            
            // One further mark after all rows, in addition to the marks each single write already
            // made.
            ServerUtils.changeLastModificationTime(con, "zone_map_"+mid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a zones element named after the map's title and appends a copy of it to node. Each
     * item with a zone id above 0 adds its code under that zone's group. Each start or end level
     * above 0 adds the same code under that level's group, so one code can appear in up to three
     * groups. For example, items (zone 3, code "7495", start 2) and (zone 3, code "7499") give one
     * zone group with two codes and one start_level group named "2" with one code.
     */
    public void exportToFile(int mapId, Node node) throws Exception
    {
        ZoneMapManager zoneMapMan = new ZoneMapManager(con,mid);
        ZoneMapItemManager itemMan = new ZoneMapItemManager(con,mid);
        Map<Integer, String> zoneTitles = new ZoneManager(con,mid).getZoneTitles();

        // Holds the codes element of one group per zone id or level value. Each group's first item
        // creates the group and its codes element, so groups appear in the order their first item
        // is met.
        Map<Integer, Element> zoneMap = new HashMap<Integer, Element>(50);
        Map<Integer, Element> levelStartMap = new HashMap<Integer, Element>(16);
        Map<Integer, Element> levelEndMap = new HashMap<Integer, Element>(16);
        
        Document doc = XMLUtils.newDocument();
        Element zones = doc.createElement("zones");
        
        zones.setAttribute("name", zoneMapMan.getZoneMap(mapId).getTitle());
        
        List<ZoneMapItem> itemList = itemMan.getItemList(mapId);
        for (ZoneMapItem item : itemList)
        {            
            int zoneId = item.getZoneId();
            if (zoneId > 0)
            {
                Element codes = zoneMap.get(zoneId);
                if (codes == null)
                {
                    Element group = doc.createElement("zone");
                    group.setAttribute("name", zoneTitles.get(zoneId));
                    zones.appendChild(group);
                    
                    codes = doc.createElement("codes");
                    group.appendChild(codes);
                    
                    zoneMap.put(zoneId, codes);
                }
                
                Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);

            }
            // level start
            int startLevel = item.getLevelStart();
            if (startLevel > 0)
            {
                Element codes = levelStartMap.get(startLevel);
                if (codes == null)
                {
                    Element group = doc.createElement("start_level");
                    group.setAttribute("name", String.valueOf(startLevel));
                    zones.appendChild(group);
                    
                    codes = doc.createElement("codes");
                    group.appendChild(codes);
                    
                    levelStartMap.put(startLevel, codes);
                }
                
                Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);
            }
            // end level
            int endLevel = item.getLevelEnd();
            if (endLevel > 0)
            {
                Element codes = levelEndMap.get(endLevel);
                if (codes == null)
                {
                    Element group = doc.createElement("end_level");
                    group.setAttribute("name", String.valueOf(endLevel));
                    zones.appendChild(group);
                    
                    codes = doc.createElement("codes");
                    group.appendChild(codes);
                    
                    levelEndMap.put(endLevel, codes);
                }
                
                Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);
            }            
        }
        // The tree is built in a separate document, and a node from one document cannot be
        // appended to another, so importNode makes a deep copy owned by node's document.
        node.appendChild(node.getOwnerDocument().importNode(zones, true));
    }    
}
