/*
 * Stores extra key/value parameters for address directory records in address_config, keyed by a
 * table name and a record id. The read methods log errors and return what they have collected, or
 * null. updateAddressParams replaces a key by deleting it and then inserting the new value if
 * there is one. Deleting a city's parameters also removes those of its streets, areas and
 * quarters.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ParameterDao {

    /**
     * The connection comes from the caller and is never closed here.
     */
    private Connection con = null;

    public ParameterDao(Connection con) {
        this.con = con;
    }

    public Map<String, String> getAddressParams(ParameterIds parameterIds) {
        // Result keys combine table and key, so table_id "address_city" with key "k" gives
        // "address_city.k". With a count of 0 the query is just "WHERE false" and the map comes
        // back empty.
        Map<String, String> map = new HashMap<>();

        // One "OR (table_id=? AND record_id=?)" pair is added per id, e.g. a count of 2 gives two
        // pairs and four placeholders; getCount must match the number of map entries, or binding
        // fails. The leading "false" with OR means only the listed pairs match.
        String query = "SELECT * FROM address_config WHERE false" +
                " OR (table_id=? AND record_id=?)".repeat(parameterIds.getCount());

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            for (Map.Entry<String, Integer> entry : parameterIds.getIds().entrySet()) {
                ps.setString(index++, entry.getKey());
                ps.setInt(index++, entry.getValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("table_id") + "." + rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    /**
     * Возвращает карту параметров.
     */
    public Map<String, String> getAddressParams(String tableId, int recordId) {
        // Unlike the multi-record variant, keys here are the bare key names.
        Map<String, String> map = new HashMap<>();

        String query = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    public String getAddressParam(String tableId, int recordId, String key) {
        String result = null;
        String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            ps.setString(3, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // If several rows share the key, the last one read wins. The result is null
                    // when nothing matches or the query fails.
                    result = rs.getString("value");
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return result;
    }

    /**
     * Обновление/вставка значения в таблицу дополнительных параметров
     */
    public void updateAddressParams(String tableId, int recordId, String key, String value)
            throws BGException {
        /** Удаляем все предыдущие записи с заданным вовходными значениями */
        String queryDelete = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND `key`=? ";
        String queryInsert = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, `key`=?";
        try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
            PreparedStatement psUpdate = con.prepareStatement(queryInsert)) {
            psDelete.setString(1, tableId);
            psDelete.setInt(2, recordId);
            psDelete.setString(3, key);
            psDelete.executeUpdate();
            // A null or empty value leaves the key deleted, with no new row inserted.
            if (Utils.notEmptyString(value)) {
                psUpdate.setString(1, tableId);
                psUpdate.setString(2, value);
                psUpdate.setInt(3, recordId);
                psUpdate.setString(4, key);
                psUpdate.executeUpdate();
            }
        } catch (Exception ex) {
            // Unlike the read methods, a failure here is rethrown instead of only logged.
            throw new BGException(ex);
        }
    }

    /**
     * Удаляет параметры(и дополнительные зависимые если элемент был удален)
     */
    public void deleteAddressParams(String tableId, int recordId) {
        try {
            String sql = null;
            List<Integer> streetIdList = new ArrayList<>();
            List<Integer> areaIdList = new ArrayList<>();
            List<Integer> quarterIdList = new ArrayList<>();
            ResultSet rs;

            // Only a city cascades: the ids of its streets, areas and quarters are collected, and
            // their parameters are deleted before the city's own. Other tables delete only their
            // own record's parameters.
            if (tableId.equals("address_city")) {
                /** Собираем записи улиц, принадлежаших удаляемому городу*/
                sql = "SELECT * FROM address_street WHERE cityid=?";
                PreparedStatement streetPS = con.prepareStatement(sql);
                streetPS.setInt(1, recordId);
                rs = streetPS.executeQuery();
                while (rs.next()) {
                    streetIdList.add(rs.getInt("id"));
                }
                /** Собираем записи районов, принадлежаших удаляемому городу*/
                sql = "SELECT * FROM address_area WHERE cityid=?";
                PreparedStatement areaPS = con.prepareStatement(sql);
                areaPS.setInt(1, recordId);
                rs = areaPS.executeQuery();
                while (rs.next()) {
                    areaIdList.add(rs.getInt("id"));
                }
                /** Собираем записи микрорайонов, принадлежаших удаляемому городу */
                sql = "SELECT * FROM address_quarter WHERE cityid=?";
                PreparedStatement quarterPS = con.prepareStatement(sql);
                quarterPS.setInt(1, recordId);
                rs = quarterPS.executeQuery();
                while (rs.next()) {
                    quarterIdList.add(rs.getInt("id"));
                }
                rs.close();
                streetPS.close();
                areaPS.close();
                quarterPS.close();
                /** Удаляем доп. параметры зависимых записей */
                if (areaIdList.size() > 0) deleteExctraAddressParams("address_area", areaIdList, null);
                if (streetIdList.size() > 0) deleteExctraAddressParams("address_street", streetIdList, null);
                if (quarterIdList.size() > 0) deleteExctraAddressParams("address_quarter", quarterIdList, null);
            }
            // A one-element list with a null key removes every key of this record.
            deleteExctraAddressParams(tableId, Arrays.asList(recordId), null);
        } catch (Exception ex) {
            BGLogger.error(ex);
        }

    }

    /**
     * Удаление всех дополнительных параметров полей этого справочника по ключу
     * @param key null - удалять все записи с заданным tableId и recordId
     */
    public void deleteExctraAddressParams(String tableId, List<Integer> recordIds, String key) {
        // Returning early on an empty list means an empty "IN ()" is never built.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }

        // The record ids are written into the IN list as text from Utils.toString rather than
        // bound. The key placeholder exists, as number 2, only when a key is given.
        String sql = "DELETE FROM address_config WHERE table_id=?" +
                (key == null ? "" : " AND `key`=?") + " AND record_id IN (" + Utils.toString(recordIds) + ")";
        try (PreparedStatement psDelete = con.prepareStatement(sql)) {
            psDelete.setString(1, tableId);
            if (key != null) {
                psDelete.setString(2, key);
            }
            psDelete.executeUpdate();
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }
}
