/*
 * Keeps a log of denied-access requests in bgs_request_unregistration, with rows matched by
 * action, service and operation and last_time refreshed on repeats. updateImpl first tries an
 * UPDATE on the matching rows and inserts only when nothing was updated. Searching pages through
 * rows newest first. Other methods delete rows by field match, by compound id strings, or all at
 * once.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Логгер регистрации сообщений о запрете доступа.
 */
public class UserRecordLogDao
        extends AbstractDao<UnregRequestRecord>
{
    /**
     * Used in every statement here and passed to the base constructor.
     */
    private static final String TABLE_UNREGISTRATION = "bgs_request_unregistration";

    public UserRecordLogDao(Connection con)
    {
        super(con, 0, TABLE_UNREGISTRATION);
    }

    /**
     * Заполяет записи регистраций сообщений по данным поиска.
     * @param searchResult результат выборки
     */
    public void searchUnregRequestRecordList(SearchResult<UnregRequestRecord> searchResult)
            throws Exception
    {
        // A null result holder fails at once; found rows are appended to the list it already
        // holds.
        Objects.requireNonNull(searchResult);

        final List<UnregRequestRecord> list = searchResult.getList();
        final Page page = searchResult.getPage();

        // SQL_CALC_FOUND_ROWS lets the total count ignore the LIMIT appended by sqlLimit, so the
        // page can report the full record count.
        final String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_UNREGISTRATION
            + " ORDER BY last_time DESC"
            + sqlLimit(page);

        try (final PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getFromRS(rs));
                }
            }

            // The count is read only when a page was given, and only after the select, on the same
            // connection, which MySQL needs for the found-rows total to refer to this query.
            if (page != null) {
                page.setRecordCount(ServerUtils.foundRows(con));
            }
        }
    }

    @Override
    protected UnregRequestRecord getFromRS(ResultSet rs)
            throws SQLException
    {
        // Any mapping failure is rethrown as SQLException to keep the overridden signature.
        try {
            return ormFromResultSet(rs, UnregRequestRecord.class);
        } catch(Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Регистрация новой записи.
     * @param record данные записи
     * @throws SQLException
     */
    @Override
    protected void updateImpl(UnregRequestRecord record)
        throws SQLException
    {
        Objects.requireNonNull(record);

        // обновление записи
        boolean update = false;

        // Shared SET clause, so the UPDATE and INSERT write the same seven columns in the same
        // order.
        final String querySet = " SET module_id=?, action=?, service=?, operation=?, contract_id=?, user_id=?, last_time=?";

        // Each non-null field among action, service and operation adds an equality condition;
        // WHERE true lets every added clause start with AND. A null field is not matched, so a
        // record with only action set updates every row having that action.
        String query = "UPDATE " + TABLE_UNREGISTRATION + querySet + " WHERE true"
                + ((record.getAction()!=null) ? " AND action=?" : "")
                + ((record.getService()!=null) ? " AND service=?" : "")
                + ((record.getOperation()!=null) ? " AND operation=?" : "");

        try (final PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            // The seven SET values bind at positions 1 to 7; the optional WHERE values follow from
            // position 8, in the same order their clauses were appended.
            ps.setString(index++, record.getModuleId());
            ps.setString(index++, record.getAction());
            ps.setString(index++, record.getService());
            ps.setString(index++, record.getOperation());
            ps.setInt(index++, record.getContractId());
            ps.setInt(index++, record.getUserId());
            ps.setTimestamp(index++, TimeUtils.convertLocalDateTimeToTimestamp(record.getLastTime()));

            if (record.getAction()!=null) {
                ps.setString(index++, record.getAction());
            }

            if (record.getService()!=null) {
                ps.setString(index++, record.getService());
            }

            if (record.getOperation()!=null) {
                ps.setString(index++, record.getOperation());
            }

            // A count above zero means a matching row existed; zero falls through to the insert.
            update = ps.executeUpdate()>0;
        }

        // вставка записи
        if (!update) {
            // MySQL's INSERT ... SET form reuses the column list, and values bind exactly as in
            // the update.
            query = "INSERT INTO " + TABLE_UNREGISTRATION + querySet;
            try (final PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;

                ps.setString(index++, record.getModuleId());
                ps.setString(index++, record.getAction());
                ps.setString(index++, record.getService());
                ps.setString(index++, record.getOperation());
                ps.setInt(index++, record.getContractId());
                ps.setInt(index++, record.getUserId());
                ps.setTimestamp(index++, TimeUtils.convertLocalDateTimeToTimestamp(record.getLastTime()));

                ps.executeUpdate();
            }
        }
    }

    /**
     * Очистка записей регистраций сообщений.
     */
    public void clearUnregRequestRecordList()
            throws SQLException
    {
        // Removes every row in the table.
        final String query = "DELETE FROM " + TABLE_UNREGISTRATION;

        try (final Statement st = con.createStatement()) {
            st.executeUpdate(query);
        }
    }

    /**
     * Очистка записи регистраций сообщений.
     * @param record данные записи
     */
    public void deleteUnregRequestRecord(UnregRequestRecord record)
            throws SQLException
    {
        // Builds its filter like updateImpl, but module_id is matched too. Binding below must
        // follow the clause order: action, module_id, service, operation.
        String query = "DELETE FROM " + TABLE_UNREGISTRATION + " WHERE true"
                + ((record.getAction()!=null) ? " AND action=?" : "")
                + ((record.getModuleId()!=null) ? " AND module_id=?" : "")
                + ((record.getService()!=null) ? " AND service=?" : "")
                + ((record.getOperation()!=null) ? " AND operation=?" : "");

        try (final PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            if (record.getAction()!=null) {
                ps.setString(index++, record.getAction());
            }

            if (record.getModuleId()!=null) {
                ps.setString(index++, record.getModuleId());
            }

            if (record.getService()!=null) {
                ps.setString(index++, record.getService());
            }

            if (record.getOperation()!=null) {
                ps.setString(index++, record.getOperation());
            }

            ps.executeUpdate();
        }
    }

    /**
     * Очистить записи по идентификаторам записей.
     * @param recordIds идентификаторы удаляемых записей
     * @throws SQLException
     */
    public void clearUnregRequestActionRecord(List<String> recordIds)
            throws SQLException
    {
        // Matches by module_id and action, both taken from parts of each id string.
        final String query = "DELETE FROM " + TABLE_UNREGISTRATION + " WHERE module_id=? AND action=?";

        clearUnregRequestServiceRecord(query, recordIds);
    }

    /**
     * Очистить записи по идентификаторам записей.
     * @param recordIds идентификаторы удаляемых записей
     * @throws SQLException
     */
    public void clearUnregRequestServiceRecord(List<String> recordIds)
            throws SQLException
    {
        // Same as above, but matching service and operation.
        final String query = "DELETE FROM " + TABLE_UNREGISTRATION + " WHERE service=? AND operation=?";

        clearUnregRequestServiceRecord(query, recordIds);
    }

    /**
     * Очистка записей.
     */
    private void clearUnregRequestServiceRecord(String query, List<String> recordIds)
        throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // One statement is reused and executed once per id. Each id is split on underscores,
            // and parts 1 and 2 fill the two placeholders; for example, "r_mod_act" binds "mod"
            // then "act". An id with fewer than three parts throws ArrayIndexOutOfBoundsException.
            for (String recordId : recordIds) {
                final String[] data = recordId.split("_");

                int index = 1;
                ps.setString(index++, data[1]);
                ps.setString(index++, data[2]);

                ps.executeUpdate();
            }
        }
    }
}
