package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Географические коды модуля для справочника кодов и карт зон: дерево кодов карты, изменение,
 * удаление и выгрузка кодов (загрузка - в родительском классе, формат файла общий).
 */
public class GeographicCodeManager
    extends ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager
{
    private final String itemTableName;
    private final String zoneTableName;

    public GeographicCodeManager(Connection con, int mid)
    {
        super(con, mid);
        this.itemTableName = TableManager.getTable(con, mid, "zone_map_item_");
        this.zoneTableName = TableManager.getTable(con, mid, "tariff_zone_");
    }

    /**
     * Дерево кодов с зонами карты mapId: корень с пустым кодом.
     */
    public GeographicCode getRootCode(int mapId) throws SQLException
    {
        GeographicCode root = new GeographicCode();
        root.setCode("");
        root.setDest("");

        String query = "SELECT codes.code, codes.dest_id, dest.title, codes.start_level, codes.end_level, item.zone_id, zone.title FROM "
            + codesTableName + " AS codes"
            + " LEFT JOIN " + destTableName + " AS dest ON dest.id=codes.dest_id"
            + " LEFT JOIN " + itemTableName + " AS item ON item.code=codes.code AND item.map_id=?"
            + " LEFT JOIN " + zoneTableName + " AS zone ON zone.id=item.zone_id"
            + " ORDER BY codes.code";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, mapId);
            try (ResultSet rs = ps.executeQuery())
            {
                List<GeographicCode> path = new ArrayList<GeographicCode>();
                path.add(root);
                while (rs.next())
                {
                    GeographicCode code = new GeographicCode();
                    code.setCode(rs.getString(1));
                    code.setDestId(rs.getInt(2));
                    code.setDest(Utils.maskNull(rs.getString(3)));
                    code.setStartLevel(rs.getInt(4));
                    code.setEndLevel(rs.getInt(5));
                    code.setZoneId(rs.getInt(6));
                    code.setZone(Utils.maskNull(rs.getString(7)));

                    // коды отсортированы, поэтому родитель - ближайший в пути код-префикс
                    while (path.size() > 1 && !code.getCode().startsWith(path.get(path.size() - 1).getCode()))
                    {
                        path.remove(path.size() - 1);
                    }
                    path.get(path.size() - 1).addSubCode(code);
                    path.add(code);
                }
            }
        }

        return root;
    }

    /**
     * Добавляет код или изменяет направление и уровни существующего.
     */
    public void updateCode(GeographicCode code) throws SQLException
    {
        String query = "INSERT INTO " + codesTableName + " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE dest_id=VALUES(dest_id), start_level=VALUES(start_level), end_level=VALUES(end_level)";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, code.getCode());
            ps.setInt(2, code.getDestId());
            ps.setInt(3, code.getStartLevel());
            ps.setInt(4, code.getEndLevel());
            ps.executeUpdate();
        }
        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
    }

    public void deleteCode(String code) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + codesTableName + " WHERE code=?"))
        {
            ps.setString(1, code);
            ps.executeUpdate();
        }
        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
    }

    public void deleteAllCodes() throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + codesTableName))
        {
            ps.executeUpdate();
        }
        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
    }

    /**
     * Выгрузка кодов (начинающихся с fromPrefix, если он задан) в формате загрузки: строки
     * "код\tнаправление\tуровень начала\tуровень окончания".
     */
    public String exportToFile(String fromPrefix) throws SQLException
    {
        boolean filter = Utils.notBlankString(fromPrefix);
        String query = "SELECT codes.code, dest.title, codes.start_level, codes.end_level FROM " + codesTableName + " AS codes"
            + " LEFT JOIN " + destTableName + " AS dest ON dest.id=codes.dest_id"
            + (filter ? " WHERE codes.code LIKE ?" : "") + " ORDER BY codes.code";

        StringBuilder result = new StringBuilder(1000);
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            if (filter)
            {
                ps.setString(1, fromPrefix.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.append(rs.getString(1)).append('\t')
                          .append(Utils.maskNull(rs.getString(2))).append('\t')
                          .append(rs.getInt(3)).append('\t')
                          .append(rs.getInt(4)).append('\n');
                }
            }
        }
        return result.toString();
    }
}
