/*
 * Reads and writes contract parameter values that live in per-type tables: references to other
 * contracts, single and multi-choice lists with their lookup tables, and addresses with no house.
 * It can also append change-log rows for these values. Data writes go through the connection
 * passed to the constructor. The background refresh after a list value is renamed, and every
 * multi-list log row, use separate pooled connections from Setup. Whether log rows are written
 * depends on a static per-parameter flag cache shared by all instances. Statements made through
 * createPs are kept per instance until close, so each instance should be closed by its owner.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@Deprecated
public class ContractParameterManager implements AutoCloseable {

    /**
     * Maps a parameter id to the lowest bit of its pref flags. It is shared by all instances and
     * filled in bulk by checkParameterHistoryLogging. It is volatile because
     * resetParametersHistoryMap swaps in a new map instead of clearing this one, and other threads
     * must see the new map.
     */
    private static volatile Map<Integer, Boolean> PARAMETERS_HISTORY = new ConcurrentHashMap<>();
    private ServerContext context;
    /**
     * Per-instance cache used by getParamPref, created on first use. It is never invalidated, so a
     * pref changed in the database after it was cached stays stale for the life of this instance.
     */
    private Map<Integer, ContractParameterPref> parameterIdTypeMap = null;
    /**
     * Supplied by the caller and never closed here; close releases only the statements in psCache.
     */
    protected Connection con;
    /**
     * Statements from createPs, keyed by their exact SQL text, so repeated calls with the same
     * text reuse one statement. They stay open until close.
     */
    private Map<String, PreparedStatement> psCache;

    /**
     * The server context is used later only by updateListParamLog, to turn list item ids into
     * titles.
     */
    public ContractParameterManager(Connection con) {
        psCache = new HashMap<>();
        context = (ServerContext) ServerContext.get();
        this.con = con;
    }
    
    /**
     * Replacing the map rather than clearing it lets readers that already hold the old map finish.
     * The next lookup for any parameter reloads every flag from the pref table.
     */
    public static void resetParametersHistoryMap() {
    	PARAMETERS_HISTORY = new ConcurrentHashMap<>();
    }
    
    private boolean checkParameterHistoryLogging(final int pid) {
        return checkParameterHistoryLogging(con, pid);
    }
    
    /**
     * A cache hit answers at once. On a miss, the whole pref table is read in one query and every
     * row's flag is cached, so later lookups for other parameters also hit. For example, rows (5,
     * flags 3) and (6, flags 2) cache 5→true and 6→false, and a call for 6 returns false. A pid
     * with no pref row returns false and is not cached, so each later call for it queries again.
     * Any error is printed and yields false, which means the callers skip their log writes.
     */
    public static boolean checkParameterHistoryLogging(Connection con, final int pid) {
    	boolean result = false;
		Boolean cached = PARAMETERS_HISTORY.get(pid);
		if (cached != null) {
			result = cached;
		} else {
			try {
				final Map<Integer, Boolean> historyMap = new HashMap<Integer, Boolean>();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, flags FROM contract_parameters_pref");
				while (rs.next()) {
					final int id = rs.getInt(1);
					// Only bit 0 counts: flags 3 gives 3&1=1, which is true, while flags 2 gives
					// 2&1=0, which is false.
					final boolean has = (rs.getInt(2) & 1) > 0;
					if (id == pid) {
						result = has;
					}
					historyMap.put(id, has);
				}
				rs.close();
				st.close();
				// The results are merged only after the whole table has been read, so a failure
				// part-way through leaves the cache as it was.
				PARAMETERS_HISTORY.putAll(historyMap);			
			} catch (Exception ex) {
			    ex.printStackTrace();
			}
		}
		return result;
    }
    
    /**
     * Stores a contract-reference value by counting the existing rows for (cid, pid), then
     * inserting or updating. A log row is written only when the update changed at least one row
     * and the parameter's history flag is set. SQL errors are printed, not thrown.
     */
    public void setContractRefParam(int cid, int pid, int value, int userId) {
		int changeRows = 0;
		try {
			int index = 1;
			int foundRows = 0;
			{
				PreparedStatement ps = con.prepareStatement("SELECT count(*) FROM contract_parameter_type_8 WHERE cid=? AND pid=?");
				ps.setInt(index++, cid);
				ps.setInt(index++, pid);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					foundRows = rs.getInt(1);
				}
				rs.close();
				ps.close();
			}
			// The same index counter is reused for the second statement, so it must start again at
			// the first placeholder.
			index = 1;
			if (foundRows == 0) {
				PreparedStatement ps = con.prepareStatement("INSERT INTO contract_parameter_type_8 SET cid=?, pid=?, val=?");
				ps.setInt(index++, cid);
				ps.setInt(index++, pid);
				ps.setInt(index++, value);
				changeRows = ps.executeUpdate();
				ps.close();
			} else {
				// The null-safe NOT(val<=>?) makes the update touch no rows when the stored value
				// already equals the new one. For example, stored 42 and set 42 gives changeRows
				// 0, so no duplicate log row is written.
				PreparedStatement ps = con.prepareStatement("UPDATE contract_parameter_type_8 SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)");
				ps.setInt(index++, value);
				ps.setInt(index++, cid);
				ps.setInt(index++, pid);
				ps.setInt(index++, value);
				changeRows = ps.executeUpdate();
				ps.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// This is also reached after an exception; changeRows is then still 0, so nothing is
		// logged.
		if (changeRows > 0 && checkParameterHistoryLogging(pid)) {
		    updateIntegerParamLog(cid, pid, value, userId);
		}
	}

    /**
     * Returns null both when the contract has no row for the parameter and when the query fails.
     */
    public Integer getContractRefParam(int cid, int pid) {
        Integer result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;

        try {
            query = "SELECT val FROM contract_parameter_type_8 WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close(); rs = null;
            ps.close(); ps = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Loads every reference value of the contract and filters by pids in Java rather than in SQL.
     * A null set keeps all rows; an empty set keeps none, because contains is false for every pid.
     */
    public Map<Integer, Integer> getContractRefParamMap(int cid, Set<Integer> pids) throws SQLException {
        Map<Integer, Integer> result = new HashMap<>();

        {
            StringBuilder query = new StringBuilder();
            query
                .append("SELECT pid, val FROM ")
                .append("contract_parameter_type_8")
                .append(" WHERE cid=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                int pid = rs.getInt(1);
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                
                result.put(pid, rs.getInt(2));
            }
            rs.close();
            ps.close();
        }

        return result;
    }

    /**
     * setObject lets a null value be stored as SQL NULL; deleteContractRefParam uses this to
     * record a removal. The change time comes from the database clock through now().
     */
    private void updateIntegerParamLog(final int contractId, final int parameterId, final Integer value, final int userId) {
        final String query = "INSERT INTO contract_parameter_type_8_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, parameterId);
            ps.setObject(index++, value);
            ps.setInt(index++, userId);
            ps.executeUpdate();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * deleteParameter looks up the pref first and throws BGException for an unknown parameter, so
     * no log row is written in that case. A successful removal is logged with a null value.
     */
    public void deleteContractRefParam(int cid, int pid, int userId) throws Exception {
        if(deleteParameter(cid, pid) > 0 && checkParameterHistoryLogging(pid)) {
            updateIntegerParamLog(cid, pid, null,userId);
        }
    }
    
    /**
     * Groups all multi-list items of the contract by pid; a bucket is created the first time each
     * pid appears. The LEFT JOIN keeps items whose value id has no lookup row; their title comes
     * back null and only custom_value carries the text. A null or empty pids set returns every
     * parameter.
     */
    public Map<Integer, MultiListParamValues> getMultiListParamValueMap(int cid, Set<Integer> pids) throws BGException {
    	Map<Integer, MultiListParamValues> result = new HashMap<>();
    	
    	PreparedStatement ps;
        ResultSet rs;
        String query = null; 

        try {		
            query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value, item.pid AS pid FROM contract_parameter_type_multilist_item AS item " 
            		+ " LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val where item.cid=?";
            if(pids != null && pids.size() != 0){
                query += " AND item.pid IN (" + Utils.toString(pids) + ")";
            }
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
            	final int pid = rs.getInt("pid");
            	MultiListParamValues listValues = result.get(pid);
            	if (listValues == null) {
            		listValues = new MultiListParamValues();
            		result.put(pid, listValues);
            	}
            	listValues.add(getListParamValueFromRs(rs));
            }
            rs.close(); 
            ps.close(); 
        } catch (SQLException ex) {
        	throw new BGException(ex);
        }

        return result;
    }

    /**
     * Replaces every item of one multi-list parameter: first all stored items are deleted, then
     * one row is inserted per value. The delete and the insert run in separate try blocks that
     * print their errors, so the insert step still runs if the delete failed.
     */
    public void updateMultiListParameterAndItems(final int contractId, final int parameterId, MultiListParamValues values, int userId) {
        String query = "DELETE FROM contract_parameter_type_multilist_item WHERE cid=? AND pid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, parameterId);
            ps.executeUpdate();
        } catch(Exception e) {
            e.printStackTrace();
        }

        query = "INSERT INTO contract_parameter_type_multilist_item SET cid=?, pid=?, val=?, custom_value=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);

            for(ListParamValue value : values) {
                ps.setInt(3, value.getId());
                ps.setString(4, value.getCustomValue());
                ps.executeUpdate();
            }

            // Re-reading from the database means the summary row is built from the stored items
            // with titles joined from the lookup table, not from the caller's objects.
            values = getMultiListParamValues(contractId, parameterId);
            updateMultiListParameter(con, contractId, parameterId, values, userId);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the one-row text summary of a multi-list parameter in step with its items. A non-empty
     * list is written with REPLACE, which inserts or overwrites the (cid, pid) row. An empty list
     * deletes the row and logs a null value. Errors are printed, not thrown.
     */
    public void updateMultiListParameter(Connection con, int cid, int pid, MultiListParamValues values, int userID) {
        String query = null;
        String val = "";
        PreparedStatement ps;
        try {
            if(values.size() > 0) {
                val = values.toStringValue();
                query = "REPLACE INTO contract_parameter_type_multilist SET cid=?, pid=?, val=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                ps.setString(3, val);
                ps.executeUpdate();
                ps.close();
            } else {
                query = "DELETE FROM contract_parameter_type_multilist WHERE cid=? AND pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                ps.executeUpdate();
                ps.close();
                val = null;
            }
            // There is no changed-row check here, unlike setContractRefParam, so each call writes
            // a log row whenever history is on, even if the value is unchanged.
            if (checkParameterHistoryLogging(con, pid)) {
                updateMultiListParamLog(con, cid, pid, val, userID);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void updateListParamLog(int cid, int pid, Integer value, String customValue, int userId) {
        updateListParamLog(con, cid, pid, value, customValue, userId);
    }

    /**
     * Builds the title stored with a list log row. A null value gives an empty title, value 0
     * stores the custom text, and any other id is looked up among the directory items for pid. It
     * falls back to an empty title when that item is absent.
     */
    private void updateListParamLog(Connection con, int cid, int pid, Integer value, String customValue, int userId) {
        final String query = "INSERT INTO contract_parameter_type_7_log SET cid=?, pid=?, val=?, title=?, dt_change=now(), user_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            String title = "";
            if (value != null) {
                if (value == 0){
                    title = customValue;
                } else {
	                title = Optional.ofNullable(context.getDirectory(ContractParameterListItem.class, pid).get(value)).map(item -> item.getTitle()).orElse("");
                }
            }

            int index = 1;
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setObject(index++, value);
            ps.setString(index++, title);
            ps.setInt(index++, userId);
            ps.executeUpdate();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void updateMultiListParamLog(final int cid, final int pid, final String value, final int userId) {
    	updateMultiListParamLog(con, cid, pid, value, userId);
    }

    /**
     * The log row is written through its own pooled connection, which try-with-resources returns
     * to the pool, so the insert does not run on the caller's connection.
     */
    private void updateMultiListParamLog(Connection con, final int cid, final int pid, final String value, final int userId) {
        try (Connection connect = Setup.getSetup().getDBConnectionFromPool()){
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            query = "INSERT INTO contract_parameter_type_multilist_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = connect.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setObject(index++, value);
            ps.setInt(index++, userId);
            ps.executeUpdate();
            ps.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public List<IdTitle> getListValues(int parameterId) throws BGException {
        return getListValues(parameterId, "contract_parameter_type_7_values");
    }

    public List<IdTitle> getMultiListValues(int parameterId) throws BGException {
        return getListValues(parameterId, "contract_parameter_type_multilist_values");
    }

    /**
     * The table name is joined into the SQL text. The public callers pass only the two fixed
     * lookup tables. Rows come back sorted by title.
     */
    private List<IdTitle> getListValues(int parameterId, String tableName) throws BGException {
    	List<IdTitle> list = new ArrayList<>();
        try {
            final String query = "SELECT id, title FROM " + tableName + " WHERE pid=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parameterId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
            	list.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
            rs.close();
            ps.close();
            return list;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    public MultiListParamValues getMultiListParamValues(final int contractId, int parameterId) throws SQLException {
        return getMultiListParameterValues(con, contractId, parameterId);
    }

    /**
     * Uses the same join as getMultiListParamValueMap, but for one (cid, pid) pair and without the
     * pid column. The ResultSet rows are turned into values by getListParamValueFromRs.
     */
    private MultiListParamValues getMultiListParameterValues(Connection con, final int cid, final int pid) throws SQLException {
        MultiListParamValues listValues = new MultiListParamValues();
        final String query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value FROM contract_parameter_type_multilist_item AS item "
        		+ "LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val where item.cid=? AND item.pid=?";
        PreparedStatement ps = con.prepareStatement(query);;
        ps.setInt(1, cid);
        ps.setInt(2, pid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
        	listValues.add(getListParamValueFromRs(rs));
        }

        rs.close();
        ps.close();
        return listValues;
    }
    
    /**
     * The id column is read as text and parsed with Utils.parseInt. The val column holds the
     * lookup title, which is null for an item without a lookup row.
     */
    private ListParamValue getListParamValueFromRs(ResultSet rs) throws SQLException {
        final ListParamValue value = new ListParamValue();
        value.setId(Utils.parseInt(rs.getString("id")));
        value.setValue(rs.getString("val"));
        value.setCustomValue(rs.getString("custom_value"));
        return value;
    }

    /**
     * Returns 0 without touching the database unless pid is positive and the title is non-empty.
     * Otherwise it returns the new id when id is 0, or the given id after a rename.
     */
    public int updateMultiListParameterValue(int id, int pid, String title) throws SQLException {

        if(pid > 0 && title != null && title.length() > 0) {
            return updateListValue(id, pid, title, "contract_parameter_type_multilist_values");
        }

        return 0;
    }

    /**
     * Turns a custom text into a real lookup value for every contract. Items of pid whose
     * custom_value equals customValue get val set to id and their custom text cleared to an empty
     * string. Then every contract that now holds id for pid has its summary row rebuilt and, if
     * history is on, logged with user 0. This includes contracts that already held id before the
     * update.
     */
    public void replaceMultiListCustomValues(int id, int pid, String customValue) throws SQLException {
        String query = "UPDATE contract_parameter_type_multilist_item SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
        
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.setString(2, "");
        ps.setInt(3, pid);
        ps.setString(4, customValue);
        ps.executeUpdate();
        ps.close();

        query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND val=?";
        
        ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setInt(2, id);
        ResultSet rs = ps.executeQuery();

        int cid = -1;
        while (rs.next()){
            cid = rs.getInt(1);
            updateMultiListParameter(con, cid, pid, getMultiListParamValues(cid, pid), 0);
        }
        rs.close(); rs = null;
        ps.close(); ps = null;
    }

    public int updateListValue(int id, int pid, String title) throws SQLException {
        if (pid > 0 && title != null && title.length() > 0) {
            return updateListValue(id, pid, title, "contract_parameter_type_7_values");
        }
        return 0;
    }

    /**
     * Performs the same move from custom text to lookup id for single-choice list values. No
     * summary row or log row is written.
     */
    public void replaceCustomListValue(int id, int pid, String customValue) throws SQLException {
        String query = "UPDATE contract_parameter_type_7 SET val=?, custom_value=? WHERE pid=? AND custom_value=?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.setString(2, "");
        ps.setInt(3, pid);
        ps.setString(4, customValue);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * An id of 0 inserts a new value and returns its generated key. Any other id renames the
     * value. A rename is followed by background work that refreshes dependent rows or writes log
     * rows. Each call creates a new single-thread executor, which is shut down once its task is submitted.
     */
    private int updateListValue(int id, final int pid, final String title, String tableName) throws SQLException {

        String query = null;
        if (id == 0) {
            query = "INSERT INTO " + tableName + " ( pid, title ) VALUES (?, ?)";
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, pid);
                ps.setString(2, title);
                ps.executeUpdate();
                // When id was 0, it is replaced by the generated key, so the caller gets the id of
                // the new lookup row.
                id = ServerUtils.lastInsertId(ps);
            }
        } else {
            query = "UPDATE " + tableName + " SET title=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, title);
                ps.setInt(2, id);
                ps.executeUpdate(); 
            }
            // A multi-list rename must rebuild the summary text of every contract that uses the
            // value. A single-choice list rename only records the new title in the log of each
            // contract holding it.
            if (tableName.equals("contract_parameter_type_multilist_values")) {
                updateAllMultiListParamsOnContracts(pid, id);
            } else {
                // A copy is needed because id is reassigned above and the anonymous Runnable can
                // capture only effectively final locals.
                int finalId = id;
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String query = "SELECT cid FROM contract_parameter_type_7 WHERE pid=? AND val=?";
                        try (Connection connect = Setup.getSetup().getDBConnectionFromPool()){
                            try (PreparedStatement ps = connect.prepareStatement(query)) {
                                ps.setInt(1, pid);
                                ps.setInt(2, finalId);
                                try (ResultSet rs = ps.executeQuery()) {
                                    while (rs.next()){
                                        // Each contract holding the renamed value gets a log row
                                        // with the new title and user 0. The history flag is not
                                        // consulted on this path, and the value rows themselves
                                        // are not changed.
                                        updateListParamLog(connect, rs.getInt(1), pid, finalId, title, 0);
                                    }
                                }
                            }
                        } catch (SQLException exp) {
                            exp.printStackTrace();
                        }
                    }
                });
                // shutdown lets the task already submitted run to the end and then lets the thread
                // stop. This method returns without waiting for the task to finish.
                executor.shutdown();
            }
        }
        return id;
    }

    /**
     * Runs in the background on a pooled connection. For every contract whose items reference val
     * under pid, it re-reads the items and rewrites the summary row, logging with user 0 when
     * history is on. The caller returns before this work is done, and failures are only printed.
     */
    private void updateAllMultiListParamsOnContracts(final int pid, final int val) throws SQLException {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
                try (Connection connect = Setup.getSetup().getDBConnectionFromPool()) {
                    try (PreparedStatement ps = connect.prepareStatement(query)) {
                        ps.setInt(1, pid);
                        ps.setInt(2, val);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()){
                            int cid = rs.getInt(1);
                            MultiListParamValues listValues = getMultiListParameterValues(connect, cid, pid);
                            updateMultiListParameter(connect, cid, pid, listValues, 0);
                        }
                        rs.close(); rs = null;
                    }
                } catch (SQLException exp) {
                    exp.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Returns true when at least one contract item of pid references lookup value val, whatever
     * the number of matches.
     */
    public boolean checkMultiListValue(int val, int pid) throws SQLException {
        int value = 0;
        String query = null;
        PreparedStatement ps = null;
        query = "SELECT COUNT(*) FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
        ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setInt(2, val);
        ResultSet rs = ps.executeQuery();
        while (rs.next()){
            value = rs.getInt(1);
        }
        rs.close();
        ps.close();
        if (value == 0 ){
            return false;
        }else {
            return true;
        }
    }

    public void deleteListValue(int id) throws SQLException {
        deleteListValue(id, "contract_parameter_type_7_values");
    }

    public void deleteMultiListValue(int id) throws SQLException {
        deleteListValue(id, "contract_parameter_type_multilist_values");
    }

    /**
     * An id of zero or less is ignored. Only the lookup row is removed; items or values that still
     * reference the id are left unchanged.
     */
    private void deleteListValue(int id, String tableName) throws SQLException {
        if(id > 0) {
            final String query = "DELETE FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
    }

    public void deleteListCustomValue(String customValue, int pid) throws SQLException {
        deleteListCustomValue(customValue, pid, "contract_parameter_type_7");
    }

    /**
     * The contract ids are collected before the delete, because once the items are gone they can
     * no longer be found by their custom text. After the delete, each collected contract's summary
     * row is rebuilt from its remaining items.
     */
    public void deleteMultiListCustomValue(String customValue, int pid) throws SQLException {
        String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND custom_value=? ";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setString(2, customValue);
        ResultSet rs = ps.executeQuery();

        List<Integer> contracts = new ArrayList<>();
        while (rs.next()){
            int cid = rs.getInt(1);
            contracts.add(cid);
        }

        deleteListCustomValue(customValue, pid, "contract_parameter_type_multilist_item");

        for (Integer cid : contracts) {
            updateMultiListParameter(con, cid, pid, getMultiListParamValues(cid, pid), 0);
        }

        rs.close();
        ps.close();
    }

    /**
     * Removes the rows with this custom text for one parameter in any table that has custom_value
     * and pid columns.
     */
    private void deleteListCustomValue(String customValue, int pid, String tableName) throws SQLException {
        final String query = "DELETE FROM " + tableName + " WHERE custom_value=? AND pid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, customValue);
        ps.setInt(2, pid);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Matches the title across the lookup values of all parameters and returns the first row's id,
     * or -1 when no row matches.
     */
    public int getMultilistParamId(String title) throws SQLException {

        String query = "SELECT id FROM contract_parameter_type_multilist_values WHERE title = ?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, title);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            int result = rs.getInt(1);
            rs.close();
            ps.close();
            return result;
        }
        rs.close();
        ps.close();

        return -1;
    }
    
    @Deprecated
    public List<IdTitle> getParameterListValues(int parameterId) throws BGException {
    	return getListValues(parameterId);
    }
    
    // Количество адресов без дома (hid=0) по каждому параметру
    public Map<Integer, Integer> getAddressCustomParam() {
        Map<Integer, Integer> map = new HashMap<>();
        String sql = "SELECT pid, count(*) FROM contract_parameter_type_2 where hid='0' group by pid";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getInt("pid"), rs.getInt(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Removes all values of one parameter type for a contract, then that type's log rows. Type ids
     * 9 and 11 also clear the phone and multi-list item tables respectively, so that no items are
     * left without their main rows. Each delete prints its own errors and does not stop the next
     * one.
     */
    public void deleteParamForContractByType(int parameterTypeId, int contractId){
        String tableName = getTableName(parameterTypeId);
        deleteParamForContract(tableName, contractId);

        if (parameterTypeId == 9){
            deleteParamForContract("contract_parameter_type_phone_item", contractId);
        } else if (parameterTypeId == 11){
            deleteParamForContract("contract_parameter_type_multilist_item", contractId);
        }

        deleteParamLogForContractByType(parameterTypeId, contractId);
    }

    public void deleteParamLogForContractByType(int parameterTypeId, int contractId){
        // The log table name is always the type's value table name with the suffix _log.
        deleteParamForContract(getTableName(parameterTypeId) + "_log" , contractId);
    }

    /**
     * Deletes the log rows of one parameter for all contracts. Separator parameters return early
     * because they have no value table.
     */
    public void deleteParamLog(int parameterId) throws Exception {
        ContractParameterPrefType pt = getParamPref(parameterId).getType();
        if (pt == ContractParameterPrefType.TYPE_SEPARATOR) {
            return;
        }

        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(pt.getTableName());
        query.append("_log WHERE pid=?");
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            ps.setInt(1, parameterId);
            ps.executeUpdate();
        }
    }

    /**
     * Uses a cached statement, so repeated calls for the same table, such as clearing many
     * contracts, reuse one prepared statement. Failures are printed and not thrown.
     */
    private void deleteParamForContract(String tableName, int cid) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            query = "DELETE FROM " + tableName + " WHERE cid=?";
            ps = createPs(query);
            ps.setInt(index++, cid);
            ps.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Statements are keyed by their exact SQL text. Once cached, a statement is shared by every
     * later call with that text until close.
     */
    private PreparedStatement createPs(String query) throws SQLException {
        PreparedStatement ps = psCache.get(query);
        if (ps == null) {
            ps = con.prepareStatement(query);
            psCache.put(query, ps);
        }
        return ps;
    }

    /**
     * Deletes one parameter's value for one contract from the table of its pref type. For the
     * phone type, the item rows are deleted as well, and the returned count is that of the item
     * delete, which replaces the main-table count.
     */
    private int deleteParameter(int contractId, int parameterId) throws Exception {
        int updateRows = 0;

        ContractParameterPrefType pt = getParamPref(parameterId).getType();
        try (
            PreparedStatement ps = con.prepareStatement("DELETE FROM "+pt.getTableName()+" WHERE cid=? AND pid=?");
        ) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);

            updateRows = ps.executeUpdate();
        }

        if (pt == ContractParameterPrefType.TYPE_PHONE) {
            try (
                PreparedStatement ps = con.prepareStatement("DELETE FROM contract_parameter_type_phone_item WHERE cid=? AND pid=?");
            ) {
                ps.setInt(1, contractId);
                ps.setInt(2, parameterId);

                updateRows = ps.executeUpdate();
            }
        }

        return updateRows;
    }

    /**
     * Reads a parameter's log for one contract in change-time order, joining the user table for
     * names. The value column comes from getValueSelect. The log author is shown as a fixed label
     * for user ids -1 and 0. A placeholder showing the id is used when no user row matches, and
     * the user name otherwise.
     */
    public List<ParameterHistoryEntry> getParameterHistory(int contractId, int parameterId) throws Exception {
        List<ParameterHistoryEntry> result = new ArrayList<>();
        ContractParameterPrefType pt = getParamPref(parameterId).getType();

        final String query="SELECT "+getValueSelect(pt)+", log.dt_change, user.name, user_id "
                + " FROM "+pt.getTableName()+"_log AS log "
                + " LEFT JOIN user ON log.user_id=user.id "
                + " WHERE log.cid=? AND log.pid=? "
                + " ORDER BY log.dt_change";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractId);
                ps.setInt(2, parameterId);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        final ParameterHistoryEntry entry = new ParameterHistoryEntry();

                        entry.setValue(rs.getString(1));
                        entry.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)));
                        final int userId = rs.getInt(4);
                        if (userId == -1) {
                            entry.setUser("Пользователь");
                        } else if(userId == 0) {
                            entry.setUser("Сервер");
                        } else if (rs.getString(3) == null) {
                            entry.setUser("??? [userId="+userId+"]");
                        } else {
                            entry.setUser(rs.getString(3));
                        }

                        result.add(entry);
                    }
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * The type id comes from the caller and is not checked against the parameter's pref, so a
     * wrong type targets another log table.
     */
    public void clearParameterHistory(int cid, int pid, int parameterTypeId) throws SQLException {
        final String sql = "DELETE FROM " + getTableName(parameterTypeId) + "_log WHERE cid=? AND pid=?";
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, cid);
        ps.setInt(2, pid);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Maps a numeric type id to its value table name through ContractParameterPrefType.
     */
    public String getTableName(int parameterTypeId){
        ContractParameterPrefType type = ContractParameterPrefType.getType(parameterTypeId);
        return type.getTableName();
    }

    /**
     * Lists the parameter ids and pref titles that a contract has in the given table. The
     * comma-separated pids text is split, blanks are skipped, and each number is bound as its own
     * placeholder. For example, "5, 7,,9" becomes IN (?,?,?) bound to 5, 7 and 9. A null pids text
     * drops the IN filter, and any parse or SQL error is printed and gives an empty list.
     */
    public List<IdTitle> getAllParams(int cid, String tableName, String pids) {
        List<IdTitle> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT param.pid, pref.title");
            query.append(" FROM ").append(quoteIdentifier(tableName)).append(" AS param ");
            query.append("LEFT JOIN contract_parameters_pref AS pref ON param.pid=pref.id ");
            query.append(" WHERE param.cid=?");
            List<Integer> pidList = new ArrayList<>();
            if (pids != null) {
                for (String part : pids.split(",")) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) {
                        pidList.add(Integer.parseInt(trimmed));
                    }
                }
                query.append(" AND param.pid IN (");
                for (int i = 0; i < pidList.size(); i++) {
                    query.append(i == 0 ? "?" : ",?");
                }
                query.append(")");
            }
            PreparedStatement ps = con.prepareStatement(query.toString());
            int index = 1;
            ps.setInt(index++, cid);
            for (Integer p : pidList) {
                ps.setInt(index++, p);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new IdTitle(rs.getInt("pid"), rs.getString("pref.title")));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
     * cannot end the identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Copies the matching rows of each listed parameter table through TableCopier, in the order
     * shown, using the same where clause and column substitutions for all of them. An exception in
     * one table skips the tables after it and is only printed.
     */
    public void copyContractParams(String where, Map<String, ColumnValue> valuesPairs){
        TableCopier copier = new TableCopier(con);
        try {
            copier.copyRecord("contract_parameter_type_1", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_2", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_3", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_4", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_5", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_6", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_7", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_8", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_phone", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_phone_item", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_multilist", where, valuesPairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Поиск адресных параметров без привязки к дому (hid=0)
     * @param searchResult
     * @param parameterId
     * @throws BGException
     */
    public void searchCustomAddress(SearchResult<String[]> searchResult, int parameterId) throws BGException {
        // A null searchResult means the method does nothing. SQL_CALC_FOUND_ROWS together with
        // ServerUtils.foundRows gives the total number of matches ignoring the page limit, and
        // that total becomes the page's record count. Each result row is a five-element array:
        // contract id, address, comment, parameter id and contract title.
        if (searchResult != null) {

            Page page = searchResult.getPage();
            List<String[]> result = searchResult.getList();
            ResultSet rs;
            Statement st;
            String query;
            try {
                query = new StringBuilder().append("SELECT SQL_CALC_FOUND_ROWS cid, address, a.comment, pid, contract.title")
                                           .append(" FROM contract_parameter_type_2 AS a ")
                                           .append("LEFT JOIN contract ON contract.id=a.cid ")
                                           .append("WHERE pid=").append(parameterId).append(" AND hid=0")
                                           .append(page.sqlLimit())
                                           .toString();
                st = con.createStatement();
                rs = st.executeQuery(query);
                while (rs.next()) {
                    int index = 0;
                    String[] value = new String[5];
                    value[index++] = rs.getString("cid");
                    value[index++] = rs.getString("address");
                    value[index++] = rs.getString("a.comment");
                    value[index++] = rs.getString("pid");
                    value[index++] = rs.getString("contract.title");
                    result.add(value);
                }
                rs.close();
                st.close();

                page.setRecordCount(ServerUtils.foundRows(con));

            } catch (Exception e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * List logs store both an id and a title, so their history value is shown as "[id=N] title"
     * with an empty title when it is NULL. Every other type shows the raw val column.
     */
    private String getValueSelect(ContractParameterPrefType parameterType) {
        String title = "log.val as value";
        if (parameterType == ContractParameterPrefType.TYPE_LIST) {
            title = "concat( '[id=', CAST(log.val AS CHAR), '] ', IF(ISNULL(log.title),'',log.title) ) as value";
        }
        return title;
    }

    @Deprecated
    public HashMap<Integer, String> getValuesForPids(List<Integer> pids, int contractId){
        return getValuesForPids(new HashSet<>(pids), contractId);
    }
    /**
     * Returns a text value per parameter, in the order the pref DAO lists the prefs. Most types
     * come from the EntityAttr map that ContractDao loads in one call. Servicing-person,
     * contract-reference and multi-list data are loaded at most once per call, on the first pref
     * that needs them, and then shared. Parameters without a value are left out, and any error is
     * printed, returning whatever was collected so far.
     */
    public HashMap<Integer, String> getValuesForPids(Set<Integer> pids, int contractId){
        final HashMap<Integer, String> values = new LinkedHashMap<>();

        try(ContractDao contractDao = new ContractDao(con, 0)) {
            final ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con);

            Map<Integer, EntityAttr> dataType = contractDao.getContractParameters(contractId, pids);
            Map<Integer, Hashtable<String, Integer>> dataType4 = null;
            Map<String, String> directory = null;
            Map<Integer, ContractParamValue> dataType8 = null;
            Map<Integer, MultiListParamValues> dataTypeMultiList = null;

            for(ContractParameterPref pref : prefDao.getContractParameterPrefList(pids)){

                String value = null;

                switch(pref.getType()){
                    case TYPE_TEXT:
                        {
                            EntityAttr strParam = dataType.get(pref.getId());
                            value = strParam != null ? ((EntityAttrText) strParam).getValue() : null;
                            break;
                        }
                    case TYPE_ADDRESS:
                        {
                            EntityAttr address  = dataType.get(pref.getId());
                            value = address != null ? ((EntityAttrAddress) address).getTitle() : null;
                            break;
                        }
                    case TYPE_EMAIL:
                        {
                            EntityAttr email = dataType.get(pref.getId());
                            value = email != null ? ((EntityAttrEmail) email).toString() : null;
                            break;
                        }
                    case TYPE_SERVICING_PERSON:
                        {
                            // Type 4 rows are counted per pid and val2. For example, rows for pid
                            // 3 with val2 values 10, 10 and 12 give {10→2, 12→1}. These counts are
                            // later printed as "title: count" pairs joined by "; ", using the
                            // directory titles, in Hashtable iteration order.
                            if(dataType4 == null) {
                                dataType4 = new HashMap<>();
                                String query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
                                try (PreparedStatement ps = con.prepareStatement(query)) {
                                    ps.setInt(1, contractId);
                                    try (ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                            final Integer parameterId = rs.getInt(1);
                                            final String val2 = rs.getString(3);
                                            Hashtable<String, Integer> val = dataType4.get(parameterId);
                                            if (val == null) {
                                                val = new Hashtable<>();
                                                val.put(val2, 1);
                                                dataType4.put(parameterId, val);
                                            } else {
                                                Integer count = val.get(val2);
                                                val.put(val2, count == null ? 1 : count + 1);
                                            }
                                        }
                                    }
                                }
                            }
                            if(directory == null) {
                                directory = new HashMap<>();
                                String query = "SELECT id, title FROM contract_parameter_type_4_directory";
                                try (PreparedStatement ps = con.prepareStatement(query)) {
                                    try (ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                            directory.put(rs.getString(1), rs.getString(2));
                                        }
                                    }
                                }
                            }
                            Hashtable<String, Integer> val = dataType4.get(pref.getId());
                            if(val != null) {
                                final StringBuilder buf = new StringBuilder();
                                for (Map.Entry<String, Integer> ent : val.entrySet()) {
                                    final String title = directory.get(ent.getKey());
                                    final Integer count = ent.getValue();
                                    // Keys that have no directory title are skipped, so a
                                    // parameter whose keys all lack titles yields an empty string
                                    // rather than no entry.
                                    if (title != null && count != null) {
                                        if (buf.length() > 0) {
                                            buf.append("; ");
                                        }
                                        buf.append(title);
                                        buf.append(": ");
                                        buf.append(count);
                                    }
                                }
                                value = buf.toString();
                            }
                            break;
                        }
                    case TYPE_FLAG:
                        {
                            EntityAttr bool = dataType.get(pref.getId());
                            value = bool != null ? Utils.booleanToStringInt(((EntityAttrBoolean) bool).getValue()) : null;
                            break;
                        }
                    case TYPE_DATE:
                        {
                            EntityAttr date = dataType.get(pref.getId());
                            value = date != null ? TimeUtils.formatDate(((EntityAttrDate) date).getValue()) : null;
                            break;
                        }
                    case TYPE_LIST:
                        {
                            EntityAttr list = dataType.get(pref.getId());
                            value = list != null ? ((EntityAttrList) list).toString() : null;
                            break;
                        }
                    case TYPE_CONTRACT_REF:
                        {
                            if(dataType8 == null) {
                                dataType8 = getContractParamValueMap(contractId);
                            }
                            final ContractParamValue param = dataType8.get(pref.getId());
                            value = param == null ? null : param.getTitle();
                            // When specific pids were requested, a missing contract reference
                            // still gets an empty-string entry. When pids is null, the parameter
                            // is simply left out.
                            if(value == null && pids != null) {
                                value = "";
                            }
                            break;
                        }
                    case TYPE_PHONE:
                        {
                            EntityAttr phone = dataType.get(pref.getId());
                            value = phone != null ? ((EntityAttrPhone) phone).toString() : null;
                            break;
                        }
                    case TYPE_MULTILIST:
                        {
                            if(dataTypeMultiList == null) {
                                dataTypeMultiList = getMultiListParamValueMap(contractId, null);
                            }
                            MultiListParamValues multiListParamValues = dataTypeMultiList.get(pref.getId());
                            value = multiListParamValues != null ? multiListParamValues.toStringValue() : null;
                            break;
                        }
                }
                if(value != null) {
                    values.put(pref.getId(), value);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Returns the text of one parameter through getValuesForPids, or null when either id is not
     * positive or the contract has no value for it.
     */
    public String getTextlikeParam(int contractId, int pid){
        if(contractId > 0 && pid > 0) {
            HashMap<Integer, String> v = getValuesForPids(new HashSet<Integer>() {{ add(pid); }}, contractId);
            return v.getOrDefault(pid, null);
        }
        return null;
    }

    /**
     * Prefs are looked up once per instance and then served from parameterIdTypeMap. An id with no
     * pref row throws BGException and is not cached, so the next call tries again.
     */
    public ContractParameterPref getParamPref(int parameterId) throws Exception{
        if (parameterIdTypeMap == null) {
            parameterIdTypeMap = new HashMap<>();
        }
        ContractParameterPref result = parameterIdTypeMap.get(parameterId);

        if(result == null) {
            ContractParameterPref pref = new ContractParameterPrefDao(con).get(parameterId);
            if(pref == null) {
                throw new BGException("Type parameterId not found!");
            } else {
                result = pref;
                parameterIdTypeMap.put(parameterId, pref);
            }
        }


        return result;
    }

    /**
     * Keys each contract-reference parameter of the contract to the referenced contract's title
     * and comment. Rows whose referenced contract is missing or has a blank title are dropped by
     * the LEFT JOIN check, so such parameters have no entry. The value's id is the parameter id,
     * not the referenced contract id.
     */
    public Map<Integer, ContractParamValue> getContractParamValueMap(final int contractId) throws BGException {
        Map<Integer, ContractParamValue> result = new HashMap<>();
        String query = "SELECT t1.pid, contract.title, contract.comment FROM contract_parameter_type_8 AS t1 LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?";
        try {
            try (PreparedStatement ps=con.prepareStatement(query)) {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (Utils.notBlankString(rs.getString(2))) {
                            ContractParamValue value = new ContractParamValue();
                            value.setId(rs.getInt(1));
                            value.setTitle(rs.getString(2));
                            value.setComment(rs.getString(3));

                            result.put(value.getId(), value);
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return result;
    }
    /**
     * Closes only the cached statements; the connection stays open for its owner. The first
     * statement that fails to close stops the loop, and the error is thrown wrapped in
     * BGException.
     */
    @Override
    public void close() throws BGException {
        try {
            for (PreparedStatement ps : psCache.values()) {
                ps.close();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
