/*
 * Stores and reads per-object parameter values kept in five typed tables (text, date, list,
 * address, flag), each keyed by object_id and param_id, over one JDBC connection supplied by the
 * caller. Writes enter through updateParamValue, which picks a typed updater by the runtime class
 * of the attribute. That updater does a count, then an insert or a change-only update, and writes
 * a row to the matching _log table when rows changed and the parameter's history flag is set. The
 * flags are cached in a static map shared by all instances and refilled in bulk from object_param.
 * Reads build ParamValue beans from rows, and history entries are read back from the _log tables.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ParamValueManager {
    /**
     * Parameter id maps to whether history logging is on, read from the flags column of
     * object_param. The field is volatile so a reset is seen by other threads, and access to the
     * HashMap itself is synchronized on the map.
     */
    private static volatile HashMap<Integer, Boolean> PARAMETERS_HISTORY = new HashMap<>();
    /**
     * Supplied by the caller and never closed or committed here, so transaction boundaries and
     * lifetime belong to whoever created this manager; every statement in the class runs on it.
     */
    private Connection con;

    /**
     * Parameter definition table; only its id and flags columns are read, to decide whether
     * changes to a parameter are written to history.
     */
    private static final String PARAM_PREF = "object_param";

    /**
     * Each value table has a sibling named with a _log suffix that receives history rows and is
     * read by getParameterHistory and emptied by clearParameterHistory.
     */
    private static final String TEXT_VALUE_TABLE = "object_param_value_text";
    private static final String DATE_VALUE_TABLE = "object_param_value_date";
    private static final String LIST_VALUE_TABLE = "object_param_value_list";
    private static final String ADDRESS_VALUE_TABLE = "object_param_value_address";
    private static final String FLAG_VALUE_TABLE = "object_param_value_flag";

    public ParamValueManager(Connection con) {
        this.con = con;
    }

    /**
     * Removes every stored value of the object from all five tables without writing any history
     * rows; the tables are cleared one by one, so a failure midway leaves the earlier ones already
     * emptied unless the caller's transaction rolls back.
     */
    public void deleteActivityParamValues(int objectId) throws Exception {
        deleteValuesFromTable(objectId, TEXT_VALUE_TABLE);
        deleteValuesFromTable(objectId, DATE_VALUE_TABLE);
        deleteValuesFromTable(objectId, LIST_VALUE_TABLE);
        deleteValuesFromTable(objectId, ADDRESS_VALUE_TABLE);
        deleteValuesFromTable(objectId, FLAG_VALUE_TABLE);
    }

    /**
     * Duplicates all values of one object onto another table by table with INSERT ... SELECT, so
     * no rows pass through Java; existing rows of the target object are not removed first.
     */
    public void copyObjectParams(int fromObject, int toObject) throws Exception {
        copyParams(TEXT_VALUE_TABLE, "param_id, value", fromObject, toObject);
        copyParams(DATE_VALUE_TABLE, "param_id, value", fromObject, toObject);
        copyParams(LIST_VALUE_TABLE, "param_id, value", fromObject, toObject);
        // Only the listed columns are copied; the target object id is bound as a constant in the
        // SELECT list.
        copyParams(ADDRESS_VALUE_TABLE, "param_id, hid, flat, room, pod, floor, address, comment", fromObject,
                toObject);
        copyParams(FLAG_VALUE_TABLE, "param_id, value", fromObject, toObject);
    }

    private void copyParams(String tableName, String columns, int fromObject, int toObject) throws Exception {
        // The column list appears twice, once as insert targets and once in the SELECT, so the two
        // stay aligned by construction; the first parameter is the new object id, the second
        // filters the source rows.
        String query = "INSERT INTO " + tableName + " (object_id, " + columns + ") SELECT ?, " + columns + " FROM "
                + tableName + " WHERE object_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, toObject);
            ps.setInt(2, fromObject);
            ps.executeUpdate();
        }
    }

    /**
     * Deletes by object only, across all parameters in the given table; the table name comes from
     * the class constants, the object id is bound.
     */
    private void deleteValuesFromTable(int objectId, String tableName) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE object_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, objectId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null when the object has no address for the parameter; with several matching rows
     * only the first is mapped.
     */
    public ParamAddressValue getAddressParamValue(int objectId, int paramId) throws Exception {
        ParamAddressValue result = null;
        String query = "SELECT * FROM " + ADDRESS_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, objectId);
            ps.setInt(2, paramId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getAddressParam(rs);
                }
            }
        }
        return result;
    }

    /**
     * Fills the caller's SearchResult with one page of address values whose house id is 0, meaning
     * free-form addresses not tied to a house record, for one parameter. The total match count is
     * set on the page afterwards.
     */
    public void searchCustomAddressParams(SearchResult<String[]> searchResult, int paramId) throws Exception {
        Page page = searchResult.getPage();
        List<String[]> result = searchResult.getList();
        // SQL_CALC_FOUND_ROWS makes MySQL keep the total row count ignoring the LIMIT added by
        // page.sqlLimit(), so the count read afterwards on the same connection reflects all
        // matches, not just this page.
        String query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS address, a.comment, object_id, param_id, object.title FROM ")
                .append(ADDRESS_VALUE_TABLE)
                .append(" AS a LEFT JOIN object ON object.id=a.object_id WHERE param_id=").append(paramId)
                .append(" AND hid=0").append(page.sqlLimit()).toString();
        try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    int index = 0;
                    // Array layout per row: 0 object id, 1 address text, 2 address comment, 3
                    // parameter id, 4 object title. The title is null when the LEFT JOIN finds no
                    // object row.
                    String[] value = new String[5];
                    value[index++] = rs.getString("object_id");
                    value[index++] = rs.getString("address");
                    value[index++] = rs.getString("a.comment");
                    value[index++] = rs.getString("param_id");
                    value[index++] = rs.getString("object.title");
                    result.add(value);
                }
            }
            // Must run right after the paged query on the same connection, since the found-rows
            // count belongs to the last query executed there.
            page.setRecordCount(ServerUtils.foundRows(con));
        }
    }

    /**
     * Returns null when no list value is stored; otherwise the selected list item id is mapped
     * from the first row.
     */
    public ParamListValue getListParamValue(int objectId, int paramId) throws Exception {
        ParamListValue result = null;
        String query = "SELECT * FROM " + LIST_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, objectId);
            ps.setInt(2, paramId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getListParam(rs);
                }
            }
        }
        return result;
    }

    /**
     * Entry point for writes. It dispatches on the runtime type of value, and the first matching
     * instanceof branch wins. An address with house id below 0 or a list value of 0 means clearing
     * the value: the row is deleted, and a history row is written when something was deleted,
     * without consulting the history flag. After any branch, including an unmatched type, the
     * object's title is recomputed.
     */
    public void updateParamValue(Object value, int userId) throws Exception {
        if (value instanceof EntityAttrText) {
            EntityAttrText attrText = (EntityAttrText) value;
            updateTextParam(attrText, userId);
        } else
        if (value instanceof EntityAttrAddress) {
            EntityAttrAddress attrAddress = (EntityAttrAddress) value;
            if (attrAddress.getHouseId() > -1) {
                updateAddressParam(attrAddress, userId);
            } else {
                if (deleteParamValue(attrAddress, ADDRESS_VALUE_TABLE) > 0) {
                    updateAddressParamLog(attrAddress, userId);
                }
            }
        } else
        if (value instanceof EntityAttrDate) {
            EntityAttrDate attrDate = (EntityAttrDate) value;
            updateDateParam(attrDate, userId);
        } else
        if (value instanceof EntityAttrList) {
            EntityAttrList attrList = (EntityAttrList) value;
            if (attrList.getValue() != 0) {
                updateListParam(attrList, userId);
            } else {
                if (deleteParamValue(attrList, LIST_VALUE_TABLE) > 0) {
                    updateListParamLog(attrList, userId);
                }
            }
        } else
        if (value instanceof EntityAttrBoolean) {
            EntityAttrBoolean attrBoolean = (EntityAttrBoolean) value;
            updateFlagParam(attrBoolean, userId);
        }

        try (ContractObjectDao contractObjectDao = new ContractObjectDao(con, userId)) {
            // The object id comes from getObjectId when the argument is a ParamValue and from
            // getEntityId otherwise; the DAO is closed by try-with-resources once the title is
            // saved.
            contractObjectDao.saveTitleByMacros(contractObjectDao.get( value instanceof ParamValue ? ((ParamValue) value).getObjectId() : ((EntityAttr) value).getEntityId() ));
        }
    }

    /**
     * Text writer: a non-empty value updates or inserts the row, and an empty value deletes an
     * existing row. History is logged only when the statement actually touched a row.
     */
    private void updateTextParam(EntityAttrText value, int userId) throws Exception {
        Objects.requireNonNull( value );
        int objectId = value.getEntityId();
        int parameterId = value.getEntitySpecAttrId();
        boolean update = false;
        String query = "SELECT count(*) FROM " + TEXT_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, objectId);
            ps.setInt(index++, parameterId);
            try (ResultSet rs = ps.executeQuery()) {
                // count(*) always yields exactly one row, so the loop runs once and update ends
                // true when at least one row exists for the pair.
                while (rs.next()) {
                    update = rs.getInt(1) > 0;
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        int changeRows = 0;
        if (update) {
            if (Utils.notEmptyString(value.getValue())) {
                // NOT(value<=>?) uses MySQL's null-safe equality so an unchanged value matches no
                // row, giving changeRows 0 and no history entry. The value is bound twice, for SET
                // and for the comparison.
                query = "UPDATE " + TEXT_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setString(index++, value.getValue());
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    ps.setString(index++, value.getValue());
                    changeRows = ps.executeUpdate();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            } else {
                // An empty or null text counts as removal of an existing value; the later log call
                // records a fixed marker text in place of the empty value.
                query = "DELETE FROM " + TEXT_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    changeRows = ps.executeUpdate();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }
        } else {
            // Reached whenever no row exists, regardless of whether the new text is empty.
            query = "INSERT INTO " + TEXT_VALUE_TABLE + " SET object_id=?, param_id=?, value=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, objectId);
                ps.setInt(index++, parameterId);
                ps.setString(index++, value.getValue());
                changeRows = ps.executeUpdate();
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
        if (changeRows > 0 && checkParameterHistoryLogging(parameterId)) {
            updateTextParamLog(value, userId);
        }
    }

    /**
     * Flag writer following the same count, then update-or-insert, then conditional log sequence
     * as the text writer, but without a delete branch: false is stored as a value. All failures,
     * including the null check's exception, are wrapped in BGException by the outer catch.
     */
    private void updateFlagParam(EntityAttrBoolean value, int userId) throws BGException {
        Objects.requireNonNull( value );
        int objectId = value.getEntityId();
        int parameterId = value.getEntitySpecAttrId();
        try {
            // The initial true is always overwritten because count(*) returns one row.
            boolean update = true;
            String query = "SELECT count(*) FROM " + FLAG_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, objectId);
                ps.setInt(index++, parameterId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        update = rs.getInt(1) > 0;
                    }
                }
            }
            int changeRows = 0;
            if (update) {
                // Setting the same boolean again changes no row, so no history row is written.
                query = "UPDATE " + FLAG_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setBoolean(index++, value.getValue());
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    ps.setBoolean(index++, value.getValue());
                    changeRows = ps.executeUpdate();
                }
            } else {
                query = "INSERT INTO " + FLAG_VALUE_TABLE + " SET object_id=?, param_id=?, value=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    ps.setBoolean(index++, value.getValue());
                    changeRows = ps.executeUpdate();
                }
            }
            if (changeRows > 0 && checkParameterHistoryLogging(parameterId)) {
                updateFlagParamLog(value, userId);
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * List writer, reached only for a non-zero list item id from updateParamValue; it updates an
     * existing row when the id differs or inserts a new one.
     */
    private void updateListParam(EntityAttrList value, int userId) throws Exception {
        Objects.requireNonNull( value );
        int objectId = value.getEntityId();
        int parameterId = value.getEntitySpecAttrId();
        boolean update = false;
        String query = "SELECT count(*) FROM " + LIST_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, objectId);
            ps.setInt(index++, parameterId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    update = rs.getInt(1) > 0;
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        int changeRows = 0;
        if (update) {
            // The null-safe comparison skips rows already holding this item id, so re-selecting
            // the same item leaves changeRows at 0.
            query = "UPDATE " + LIST_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getValue());
                ps.setInt(index++, objectId);
                ps.setInt(index++, parameterId);
                ps.setInt(index++, value.getValue());
                changeRows = ps.executeUpdate();
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        } else {
            query = "INSERT INTO " + LIST_VALUE_TABLE + " SET object_id=?, param_id=?, value=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, objectId);
                ps.setInt(index++, parameterId);
                ps.setInt(index++, value.getValue());
                changeRows = ps.executeUpdate();
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
        // Logging writes a row with the item's title looked up at log time.
        if (changeRows > 0 && checkParameterHistoryLogging(value.getEntitySpecAttrId())) {
            updateListParamLog(value, userId);
        }
    }

    /**
     * Address writer, reached only for a house id of 0 or more; an update must differ in at least
     * one of the eight stored columns to count as a change and produce a history row.
     */
    private void updateAddressParam(EntityAttrAddress value, int userId) throws BGException {
        Objects.requireNonNull( value );
        int objectId = value.getEntityId();
        int parameterId = value.getEntitySpecAttrId();
        try {
            boolean update = true;
            String query = "SELECT count(*) FROM " + ADDRESS_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, objectId);
                ps.setInt(2, parameterId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        update = rs.getInt(1) > 0;
                    }
                }
            }
            int changeRows = 0;
            if (update) {
                // The WHERE clause repeats every column with a null-safe comparison so an identical address changes
                // nothing and skips the history log. The eight values are bound twice, once for
                // SET and once for the comparison, by two setAddressPs calls.
                query = "UPDATE " + ADDRESS_VALUE_TABLE + " SET hid=?, flat=?, room=?, pod=?, floor=?, address=?, comment=?, format_key=?" +
                        " WHERE object_id=? AND param_id=? AND NOT(hid<=>? AND flat<=>? AND room<=>? AND pod<=>? AND floor<=>? AND address<=>? AND comment<=>? AND format_key<=>?)";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setInt(1, value.getHouseId());
                    // setAddressPs binds the eight SET values starting at index 1 and returns 9,
                    // so object and parameter ids go to 9 and 10, and the second call binds the
                    // comparison values at 11 to 18.
                    index = setAddressPs(value, ps, index);
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    index = setAddressPs(value, ps, index);
                    changeRows = ps.executeUpdate();
                }
            } else {
                // Insert order is object id, parameter id, then the eight address columns from
                // index 3, matching setAddressPs.
                query = "INSERT INTO " + ADDRESS_VALUE_TABLE + " SET object_id=?, param_id=?, hid=?, flat=?, room=?, pod=?, floor=?, address=?, comment=?, format_key=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index = 1;
                    ps.setInt(index++, objectId);
                    ps.setInt(index++, parameterId);
                    index = setAddressPs(value, ps, index);
                    changeRows = ps.executeUpdate();
                }
            }
            if (changeRows > 0 && checkParameterHistoryLogging(parameterId)) {
                updateAddressParamLog(value, userId);
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Binds the address columns in the fixed order hid, flat, room, pod, floor, address, comment,
     * format_key starting at index, and returns the next free index. For example, a start of 3
     * returns 11, and every query using it must list these columns in this order. The address
     * column takes the bean's title.
     */
    private int setAddressPs(EntityAttrAddress value, PreparedStatement ps, int index) throws SQLException {
        ps.setInt(index++, value.getHouseId());
        ps.setString(index++, value.getFlat());
        ps.setString(index++, value.getRoom());
        ps.setInt(index++, value.getPod());
        ps.setInt(index++, value.getFloor());
        ps.setString(index++, value.getTitle());
        ps.setString(index++, value.getComment());
        ps.setString(index++,value.getFormatKey());
        return index;
    }

    /**
     * Date writer with no delete branch; one query string serves both cases because the parameter
     * order is kept the same.
     */
    private void updateDateParam(EntityAttrDate value, int userId) throws Exception {
        Objects.requireNonNull( value );
        int objectId = value.getEntityId();
        int parameterId = value.getEntitySpecAttrId();
        boolean update = false;
        String query = "SELECT count(*) FROM " + DATE_VALUE_TABLE + " WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, objectId);
            ps.setInt(index++, parameterId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    update = rs.getInt(1) > 0;
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        int changeRows = 0;
        // Putting value=? first in both forms lets the INSERT use the SET syntax with value,
        // object_id, param_id in the same positions as the UPDATE. For example, an update binds
        // value, object id, parameter id and value again for the comparison, while an insert stops
        // after the third parameter.
        query = (update ? "UPDATE " : "INSERT INTO ") + DATE_VALUE_TABLE + " SET value=?" +
                (update ? " WHERE object_id=? AND param_id=? AND NOT(value<=>?)" : ", object_id=?, param_id=? ");
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(value.getValue()));
            ps.setInt(index++, objectId);
            ps.setInt(index++, parameterId);
            if (update){
                // The fourth placeholder exists only in the UPDATE form; binding it for an INSERT
                // would fail with a parameter index out of range.
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(value.getValue()));
            }
            changeRows = ps.executeUpdate();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        if (changeRows > 0 && checkParameterHistoryLogging(parameterId)) {
            updateDateParamLog(value, userId);
        }
    }

    /**
     * Deletes the single value of the attribute's object and parameter from the given table and
     * returns the number of rows removed, which callers use to decide whether to log the removal.
     */
    private int deleteParamValue(EntityAttr value, String tableName) throws BGException {
        int res = 0;
        String query = "DELETE FROM " + tableName + " WHERE object_id=? AND param_id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, value.getEntityId());
                ps.setInt(2, value.getEntitySpecAttrId());
                res = ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return res;
    }

    /**
     * Collects all stored values of one object into a map keyed by parameter id. Tables are read
     * in the order text, address, date, list, flag, so if one parameter id had rows in two tables
     * the later table's value would replace the earlier one.
     */
    public Map<Integer, ParamValue> getObjectParamMap(int objectId) throws Exception {
        Map<Integer, ParamValue> result = new HashMap<>();
        loadParams(result, objectId, TEXT_VALUE_TABLE);
        loadParams(result, objectId, ADDRESS_VALUE_TABLE);
        loadParams(result, objectId, DATE_VALUE_TABLE);
        loadParams(result, objectId, LIST_VALUE_TABLE);
        loadParams(result, objectId, FLAG_VALUE_TABLE);
        return result;
    }

    /**
     * Called only with the five table constants, each mapped to its row reader by string
     * comparison; each row becomes one map entry keyed by its parameter id.
     */
    private void loadParams(Map<Integer, ParamValue> params, int objectId, String tableName) throws Exception {
        String query = "SELECT * FROM " + tableName + " WHERE object_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ParamValue value = null;
                    if (tableName.equals(TEXT_VALUE_TABLE)) {
                        value = getTextParam(rs);
                    } else
                    if (tableName.equals(ADDRESS_VALUE_TABLE)) {
                        value = getAddressParam(rs);
                    } else
                    if (tableName.equals(DATE_VALUE_TABLE)) {
                        value = getDateParam(rs);
                    } else
                    if (tableName.equals(LIST_VALUE_TABLE)) {
                        value = getListParam(rs);
                    } else
                    if (tableName.equals(FLAG_VALUE_TABLE)) {
                        value = getFlagParam(rs);
                    }
                    params.put(value.getParamId(), value);
                }
            }
        }
    }

    /**
     * Maps one text row; a NULL value column yields a null string.
     */
    private ParamTextValue getTextParam(ResultSet rs) throws SQLException {
        return(ParamTextValue.builder()
               .setValue(rs.getString("value"))
               .setObjectId(rs.getInt("object_id"))
               .setParamId(rs.getInt("param_id")).build());
    }

    /**
     * getBoolean returns false for a NULL column, so a missing flag value reads as false.
     */
    private ParamFlagValue getFlagParam(ResultSet rs) throws SQLException {
        return(ParamFlagValue.builder()
               .setValue(rs.getBoolean("value"))
               .setObjectId(rs.getInt("object_id"))
               .setParamId(rs.getInt("param_id")).build());
    }

    /**
     * The SQL date is converted to a Calendar for the bean; a NULL date is passed to the converter
     * as null.
     */
    private ParamDateValue getDateParam(ResultSet rs) throws SQLException {
        return(ParamDateValue.builder()
               .setValue(TimeUtils.convertDateToCalendar(rs.getDate("value")))
               .setObjectId(rs.getInt("object_id"))
               .setParamId(rs.getInt("param_id")).build());
    }

    /**
     * Reads all address columns including format_key; getInt returns 0 for a NULL hid, pod or
     * floor.
     */
    private ParamAddressValue getAddressParam(ResultSet rs) throws SQLException {
        ParamAddressValue value = new ParamAddressValue();
        value.setObjectId(rs.getInt("object_id"));
        value.setParamId(rs.getInt("param_id"));
        value.setHouseId(rs.getInt("hid"));
        value.setFlat(rs.getString("flat"));
        value.setRoom(rs.getString("room"));
        value.setPod(rs.getInt("pod"));
        value.setFloor(rs.getInt("floor"));
        value.setAddress(rs.getString("address"));
        value.setComment(rs.getString("comment"));
        value.setFormatKey(rs.getString("format_key"));
        return value;
    }

    /**
     * The value is the id of the selected list item; NULL reads as 0, the same id updateParamValue
     * treats as clearing.
     */
    private ParamListValue getListParam(ResultSet rs) throws SQLException {
        ParamListValue value = new ParamListValue();
        value.setObjectId(rs.getInt("object_id"));
        value.setParamId(rs.getInt("param_id"));
        value.setValue(rs.getInt("value"));
        return value;
    }

    /**
     * Swaps in an empty cache rather than clearing the old map, so a thread already holding the
     * old map finishes its lookup or fill on that map, and the next call sees the new one through
     * the volatile field.
     */
    public static void resetParametersHistoryMap() {
        PARAMETERS_HISTORY = new HashMap<>();
    }

    /**
     * Returns whether history logging is on for a parameter. On a cache miss it reads every row of
     * object_param, fills a local map, then merges it into the cache under the lock. One miss
     * therefore loads all parameters, and later lookups for others are hits. A parameter id with
     * no row in object_param returns false and stays uncached, so each check for it queries again.
     */
    private boolean checkParameterHistoryLogging(int pid) throws Exception {
        boolean result = false;
        // The field is read once into a local so the lock, the lookup and the later putAll all use
        // the same map even if a reset replaces the field meanwhile.
        HashMap<Integer, Boolean> history = PARAMETERS_HISTORY;
        Boolean cached;
        synchronized (history) {
            cached = history.get(pid);
        }
        if (cached != null) {
            result = cached;
        } else {
            try (Statement st = con.createStatement()) {
                Map<Integer, Boolean> historyMap = new HashMap<>();
                try (ResultSet rs = st.executeQuery("SELECT id, flags FROM " + PARAM_PREF)) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        // flags is read with getBoolean, so the column's numeric content is turned
                        // into a single on or off.
                        boolean has = rs.getBoolean(2);
                        if (id == pid) {
                            result = has;
                        }
                        historyMap.put(id, has);
                    }
                }
                synchronized (history) {
                    history.putAll(historyMap);
                }
            }
        }
        return result;
    }

    /**
     * Writes one history row with the server's current time; an empty or null value is recorded as
     * a fixed marker text. Any failure is rethrown as a BGException without the original exception
     * attached.
     */
    private void updateTextParamLog(EntityAttrText value, int userId) throws BGException {
        String query = "INSERT INTO " + TEXT_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getEntityId());
                ps.setInt(index++, value.getEntitySpecAttrId());
                ps.setString(index++, Utils.notEmptyString(value.getValue()) ? value.getValue() : "[УДАЛЕНО]");
                ps.setInt(index++, userId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException();
        }
    }

    /**
     * Records the new boolean together with the changing user and the database time.
     */
    private void updateFlagParamLog (EntityAttrBoolean value, int userId) throws BGException {
        Objects.requireNonNull(value);
        String query = "INSERT INTO " + FLAG_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getEntityId());
                ps.setInt(index++, value.getEntitySpecAttrId());
                ps.setBoolean(index++, value.getValue());
                ps.setInt(index++, userId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

    }

    /**
     * Looks up the display title of the chosen list item before logging so history keeps the title
     * as it was at change time. An id with no row in object_list_value, such as 0 on removal, logs
     * an empty title.
     */
    private void updateListParamLog(EntityAttrList value, int userId) throws BGException {
        Objects.requireNonNull( value);
        String query = "SELECT title FROM object_list_value WHERE id=?";
        try {
            String title = "";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, value.getValue());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        title = rs.getString(1);
                    }
                }
            }
            query = "INSERT INTO " + LIST_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, title=?, dt_change=now(), user_id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getEntityId());
                ps.setInt(index++, value.getEntitySpecAttrId());
                ps.setInt(index++, value.getValue());
                ps.setString(index++, title);
                ps.setInt(index++, userId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

    }

    /**
     * A null date is bound as SQL NULL rather than passed to the converter.
     */
    private void updateDateParamLog(EntityAttrDate value, int userId) throws BGException {
        Objects.requireNonNull( value);
        String query = "INSERT INTO " + DATE_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getEntityId());
                ps.setInt(index++, value.getEntitySpecAttrId());
                ps.setDate(index++, value.getValue() != null ? TimeUtils.convertDateToSqlDate(value.getValue()) : null);
                ps.setInt(index++, userId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Logs the address as its single title string. A house id below 0, which updateParamValue uses
     * to mean removal, records a fixed marker text instead.
     */
    private void updateAddressParamLog(EntityAttrAddress value, int userId) throws BGException {
        Objects.requireNonNull( value);
        String query = "INSERT INTO " + ADDRESS_VALUE_TABLE + "_log SET object_id=?, param_id=? , value=?, dt_change=now(), user_id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, value.getEntityId());
                ps.setInt(index++, value.getEntitySpecAttrId());
                ps.setString(index++, value.getHouseId() > -1 ? value.getTitle() : "[УДАЛЕНО]");
                ps.setInt(index++, userId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * For list parameters the history value is rendered from the logged item id and title. For
     * example, id 5 with title Fast becomes "[id=5] Fast", and a null title gives "[id=5] ". Other
     * types return the raw value column.
     */
    private String getValueSelect(int parameterType) {
        String valueSelect = "value";
        if (parameterType == EntitySpecAttrType.LIST.getCode()) {
            valueSelect = "concat( '[id=', CAST(log.value AS CHAR), '] ', IF(ISNULL(log.title), '', log.title) ) as value";
        }
        return valueSelect;
    }

    /**
     * Maps a type code to its value table; any resolved type outside these cases, and TEXT itself,
     * fall back to the text table. The _log suffix is appended by the callers.
     */
    private String getTableName(int parameterTypeId) {
        switch (EntitySpecAttrType.optEntitySpecAttrType(parameterTypeId).get()){
            case LIST:
                return "object_param_value_list";
            case DATE:
                return "object_param_value_date";
            case ADDRESS:
                return "object_param_value_address";
            case BOOLEAN:
                return "object_param_value_flag";
            case TEXT:
                return "object_param_value_text";
            default:
                return "object_param_value_text";
        }
    }

    /**
     * Returns the history rows of one object and parameter, oldest first by change time. Each
     * entry holds the rendered value, the change time converted from the timestamp, and the user
     * id read as a string.
     */
    public List<ParameterHistoryEntry> getParameterHistory(int objectId, int paramId, int parameterTypeId) throws Exception {
        List<ParameterHistoryEntry> result = new ArrayList<>();
        String query = "SELECT " + getValueSelect( parameterTypeId ) + ", log.dt_change, log.user_id  FROM " + getTableName( parameterTypeId ) + "_log AS log " + " WHERE log.object_id=? AND log.param_id=? " + " ORDER BY log.dt_change";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, objectId);
            ps.setInt(2, paramId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ParameterHistoryEntry()
                               .setValue(rs.getString(1))
                               .setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)))
                               .setUser(rs.getString(3)));
                }
            }
        }
        return result;
    }

    /**
     * Removes only history rows of the given object and parameter from the type's _log table; the
     * current value stays untouched.
     */
    public void clearParameterHistory(int objectId, int paramId, int paramTypeId) throws Exception {
        String query = "DELETE FROM " + getTableName( paramTypeId ) + "_log WHERE object_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, objectId);
            ps.setInt(2, paramId);
            ps.executeUpdate();
        }
    }
}
