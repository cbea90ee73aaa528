/*
 * Manages one per-module resource table whose name is the subclass's base table name joined to the
 * module id. It offers bulk category changes and deletions for comma-separated id lists, counts
 * per category, and a shared loader for the common columns. Subclasses supply the base table name,
 * the row mapping and the update. The constructor calls getTableName() before the subclass's own
 * field initializers have run, so an override must not depend on those fields.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public abstract class ResourceManager<T extends Resource> 
{
    protected Connection con;
    protected int mid;
    protected String tableName;

    public ResourceManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        // The table name is fixed once per manager; for example a base name "res" with mid 3 gives
        // "res_3".
        this.tableName = getTableName()+"_"+mid; 
    }
    
    public void changeResourceCategory(String ids, int categoryId) throws SQLException
    {
        // The number of parsed ids sets the placeholder count; for example " 4, 7,,9" gives [4, 7,
        // 9] and "IN (?,?,?)".
        List<Integer> idList = parseIds(ids);
        String query = "UPDATE "+tableName+" SET category_id=? WHERE id IN ("+placeholders(idList.size())+")";
        try(PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.setInt(1, categoryId);
            // Parameter 1 is the category, so the ids are bound from index 2 onward, in list
            // order.
            int index = 2;
            for (Integer value : idList)
            {
                ps.setInt(index++, value);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Splits on commas, trims each piece and skips empty ones. Duplicates are kept, and null gives
     * an empty list. A non-numeric piece is rethrown as SQLException with the bad value in the
     * message, so callers only handle SQLException.
     */
    private static List<Integer> parseIds(String ids) throws SQLException
    {
        List<Integer> result = new ArrayList<>();
        if (ids != null)
        {
            for (String part : ids.split(","))
            {
                String value = part.trim();
                if (!value.isEmpty())
                {
                    try
                    {
                        result.add(Integer.parseInt(value));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new SQLException("Invalid id: " + value, e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds comma-separated "?" markers, for example 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }
    
    public int getResourceCount(int categoryId) throws SQLException
    {
        int result = 0;
        String query = "SELECT COUNT(*) FROM "+tableName+" WHERE category_id=?";
        try(PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.setInt(1, categoryId);
            try(ResultSet rs = ps.executeQuery())
            {
                // COUNT(*) normally yields one row; without a row the result stays 0.
                if(rs.next())
                {
                    result = rs.getInt(1);
                }
            }
        }
        return result;
    }

    public void deleteResource(String id) throws SQLException
    {
        List<Integer> idList = parseIds(id);
        // Same id parsing and placeholder scheme as the category change, but with no leading
        // parameter.
        String query = "DELETE FROM "+tableName+" WHERE id IN ("+placeholders(idList.size())+")";
        try(PreparedStatement ps = this.con.prepareStatement(query))
        {
            // There is no other parameter here, so the ids are bound from index 1.
            int index = 1;
            for (Integer value : idList)
            {
                ps.setInt(index++, value);
            }
            ps.executeUpdate();
        }
    }

    public abstract void updateResource(T res) throws SQLException;
    
    protected abstract T getResourceFromRs(ResultSet rs) throws SQLException;
    
    protected abstract String getTableName();
    
    /**
     * Fills the columns every resource table shares (id, date1, date2, category_id). Subclasses
     * can call it from getResourceFromRs before reading their own columns.
     */
    protected void loadStandartResourceFromRs(ResultSet rs, Resource res) throws SQLException
    {
         res.setId(rs.getInt("id"));
         res.setDateFrom(rs.getDate("date1"));
         res.setDateTo(rs.getDate("date2"));
         res.setCategoryId(rs.getInt("category_id"));
    }
    
    //Базовая реализация менеджер не создаёт
    public static ResourceManager<?>newResourceManager(String module, Connection con, int mid) throws BGException
    {
        return null;
    }

    /**
     * No-op by default; subclasses may override it.
     */
    public void syncResourceUse() throws BGException {}
}
