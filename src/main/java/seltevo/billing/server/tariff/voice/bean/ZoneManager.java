package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Зоны тарификации модуля (таблица [prefix]tariff_zone_[mid]).
 */
public class ZoneManager
{
    private final Connection con;
    private final int mid;
    private final String tableName;

    public ZoneManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        this.tableName = TableManager.getTable(con, mid, "tariff_zone_");
    }

    /**
     * Зоны по названию.
     */
    public List<Zone> getZoneList() throws SQLException
    {
        List<Zone> result = new ArrayList<Zone>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + tableName + " ORDER BY title");
             ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                result.add(new Zone(rs.getInt(1), rs.getString(2)));
            }
        }
        return result;
    }

    /**
     * Зона по коду или null.
     */
    public Zone getZone(int id) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + tableName + " WHERE id=?"))
        {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? new Zone(rs.getInt(1), rs.getString(2)) : null;
            }
        }
    }

    /**
     * Код зоны по названию; зона, которой нет, добавляется (так карта зон, выгруженная в файл,
     * загружается и в модуль без этих зон). Пустое название - 0 (без зоны).
     */
    public int getZoneId(String title) throws SQLException
    {
        if (title == null || title.trim().length() == 0)
        {
            return 0;
        }

        try (PreparedStatement ps = con.prepareStatement("SELECT id FROM " + tableName + " WHERE title=?"))
        {
            ps.setString(1, title);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    return rs.getInt(1);
                }
            }
        }

        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS))
        {
            ps.setString(1, title);
            ps.executeUpdate();
            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
            return ServerUtils.lastInsertId(ps);
        }
    }

    /**
     * Названия зон по кодам.
     */
    public Map<Integer, String> getZoneTitles() throws SQLException
    {
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (Zone zone : getZoneList())
        {
            result.put(zone.getId(), zone.getTitle());
        }
        return result;
    }
}
