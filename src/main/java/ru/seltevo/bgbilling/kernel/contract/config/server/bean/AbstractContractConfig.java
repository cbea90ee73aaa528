/*
 * Reads and writes per-contract key/value configuration rows in one table, contract_module_config
 * or contract_plugin_config, for the module or plugin id fixed at construction. The table name
 * decides whether each query filters on module_id or plugin_id. get, update, delete and getKeyList
 * each prepare one statement on first use and reuse it on the connection they were given, so close
 * must be called afterwards to release those statements. deleteForContract and
 * searchContractModuleConfig prepare a new statement on every call instead.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Работа с данными конфигурации контрагента
 */
public abstract class AbstractContractConfig extends AbstarctDaoConstant implements AutoCloseable {

    /**
     * Every query compares the table name with this constant, so any other table is treated as a
     * plugin table with a plugin_id column.
     */
    protected static final String TABLE_CONTRACT_MODULE_CONFIG = "contract_module_config";
    protected static final String TABLE_CONTRACT_PLUGIN_CONFIG = "contract_plugin_config";

    private String table = null;
    /**
     * Supplied by the caller; close releases only the cached statements, and this class never
     * closes the connection itself.
     */
    private Connection con = null;

    /* Идентификатор модуля или плагина */
    private int configId = 0;

    /**
     * Cached statements, each built on the first call of its method; the SQL text depends only on
     * table, which never changes after construction, so one statement can serve every later call.
     */
    private PreparedStatement psSelect = null;
    private PreparedStatement psKeySelect = null;
    private PreparedStatement psUpdate = null;
    private PreparedStatement psDelete = null;

    /**
     * Конструктор
     *
     * @param table    таблица
     * @param configId идентификатор модуля или плагина к которому относится конфигурация
     */
    protected AbstractContractConfig(String table, Connection con, int configId) {
        this.table = table;
        this.con = con;
        this.configId = configId;
        // fields comes from AbstarctDaoConstant; here it maps the sort names key and value to the
        // columns of the same name and is passed to getSQLOrder in searchContractModuleConfig.
        this.fields = new HashMap<String, String>();

        this.fields.put("key", "key");
        this.fields.put("value", "value");
    }

    /**
     * Возвращает значение конфигурационного параметра или null
     *
     * @param contractId контрагент
     * @param key        ключ параметра
     * @return значение параметра или null
     */
    public String get(int contractId, String key)
            throws BGException {
        // Delegates with a null default, so a missing row, a contractId of zero or less, or a null
        // key yields null.
        return get(contractId, key, null);
    }

    /**
     * Возвращает значение конфигурационного параметра или переданное значение
     *
     * @param contractId   контрагент
     * @param key          ключ параметра
     * @param defaultValue значение по умолчанию
     * @return значение параметра или defaultValue
     */
    public String get(int contractId, String key, String defaultValue)
            throws BGException {
        // Passes the configId given at construction; the private overload takes it as a parameter
        // that shadows the field.
        return get(contractId, configId, key, defaultValue);
    }

    private String get(int contractId, int configId, String key, String defaultValue)
            throws BGException {

        String value = defaultValue;

        // For a contractId of zero or less, or a null key, no query runs and defaultValue is
        // returned unchanged.
        if (contractId > 0 && key != null) {
            try {
                if (psSelect == null) {
                    String query = "SELECT "
                            + "value"
                            + " FROM " + table
                            + " WHERE "
                            + "contract_id=? AND "
                            + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=? AND `key`=?";
                    psSelect = con.prepareStatement(query);
                }

                int index = 1;
                psSelect.setInt(index++, contractId);
                psSelect.setInt(index++, configId);
                psSelect.setString(index++, key);

                ResultSet resultSet = psSelect.executeQuery();
                // Each returned row overwrites value, so if several rows match the last one read
                // wins; with no rows the default stays.
                while (resultSet.next()) {
                    value = resultSet.getString(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }

        return value;
    }

    public void update(int contractId, String key, String value)
            throws BGException {
        update(contractId, configId, key, value);
    }

    private void update(int contractId, int configId, String key, String value)
            throws BGException {

        // A null value writes nothing and deletes nothing; the call just returns, as it also does
        // for a bad contractId or a null key.
        if (contractId > 0 && key != null && value != null) {
            try {
                if (psUpdate == null) {
                    // Upsert: a new (contract, id, key) row is inserted, and if it collides with
                    // an existing unique key, ON DUPLICATE KEY UPDATE overwrites that row's value
                    // instead.
                    String query = "INSERT INTO " + table
                            + "(`contract_id`, `"+(table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") +"_id`, `key`, `value` )"
                            + " VALUES "
                            + "( ?, ?, ?, ? )"
                            + " ON DUPLICATE KEY UPDATE "
                            + "`value`=?";
                    psUpdate = con.prepareStatement(query);
                }
                int index = 1;
                psUpdate.setInt(index++, contractId);
                psUpdate.setInt(index++, configId);
                psUpdate.setString(index++, key);
                psUpdate.setString(index++, value);

                // The fifth placeholder takes the value that ON DUPLICATE KEY UPDATE writes when
                // the row already exists, so value is bound twice.
                psUpdate.setString(index++, value);
                psUpdate.executeUpdate();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }
    }

    public void delete(int contractId, String key)
            throws BGException {
        delete(contractId, configId, key);
    }

    private void delete(int contractId, int configId, String key)
            throws BGException {

        // Same guard as get: a contractId of zero or less, or a null key, makes the call do
        // nothing.
        if (contractId > 0 && key != null) {
            try {
                if (psDelete == null) {
                    String query = "DELETE "
                            + " FROM " + table
                            + " WHERE "
                            + "`contract_id`=? AND "
                            +(table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "`module" : "`plugin")+ "_id`=? AND `key`=?";


                    psDelete = con.prepareStatement(query);
                }
                int index = 1;
                psDelete.setInt(index++, contractId);
                psDelete.setInt(index++, configId);
                psDelete.setString(index++, key);
                psDelete.executeUpdate();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }
    }

    public void deleteForContract(int contractId) throws BGException {

        try {
            // Unlike delete, the condition has only contract_id, so every row of the contract in
            // this table is removed whatever its module or plugin id; contractId is not checked
            // first.
            String query = "DELETE FROM "
                    + table
                    + " WHERE "
                    + "contract_id=?";


            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, contractId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

    }

    /**
     * Fills the list and record count of the SearchResult passed in instead of returning a new
     * one; paging and sort order are also read from it.
     */
    public void searchContractModuleConfig(SearchResult<ContractModuleConfig> searchResult, String contractTitle, List<String> keys) throws Exception {
        Page page = searchResult.getPage();
        String[] sort = searchResult.getSort();
        List<ContractModuleConfig> list = searchResult.getList();

        StringBuilder keysWhere = new StringBuilder();

        if (keys != null && !keys.isEmpty()) {
            // Adds one placeholder per key: keys [a, b] give " AND `key` IN ( ?,? )". A null or
            // empty list adds no key condition.
            keysWhere.append(" AND `key` IN ( ").append(keys.stream().map(key -> "?").collect(Collectors.joining(",")))
                    .append(" )");
        }

        StringBuilder contractTitleWhere = new StringBuilder();

        if (Utils.notBlankString(contractTitle)) {
            contractTitleWhere.append(" AND")
                    .append(" c.title LIKE ?");
        }

        // SQL_CALC_FOUND_ROWS makes MySQL count all matching rows regardless of LIMIT, and the
        // page's record count is then set through ServerUtils.foundRows on the same connection.
        // The LEFT JOIN keeps configuration rows that have no matching contract, with a null
        // contractTitle, unless a title filter is given.
        String query = "SELECT " +
                " SQL_CALC_FOUND_ROWS " +
                " `contract_id`, `key`, `value`, c.title AS contractTitle  " +
                " FROM " + table + " AS v" +
                " LEFT JOIN contract AS c ON c.id=v.contract_id" +
                " WHERE " + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=?" +
                keysWhere.toString() + contractTitleWhere.toString() + getSQLOrder(sort, fields) +
                sqlLimit(page);
        try (PreparedStatement psDataSelect = con.prepareStatement(query)) {
            // Values must be bound in the order of the placeholders in the query: the id first,
            // then each key, then the title pattern.
            int index = 1;
            psDataSelect.setInt(index++, configId);
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    psDataSelect.setString(index++, key);
                }
            }

            if (Utils.notBlankString(contractTitle))
                psDataSelect.setString(index++, "%" + contractTitle + "%");
            try (ResultSet resultSet = psDataSelect.executeQuery()) {
                while (resultSet.next()) {
                    ContractModuleConfig contractModuleConfig = new ContractModuleConfig()
                            .setContractId(resultSet.getInt("contract_id"))
                            .setContractTitle(resultSet.getString("contractTitle"))
                            .setKey(resultSet.getString("key"))
                            .setValue(resultSet.getString("value"));

                    list.add(contractModuleConfig);
                }
            }
            // Runs after the result set has been read but while psDataSelect is still open, on the
            // same connection as the search query.
            page.setRecordCount(ServerUtils.foundRows(con));

        }
    }

    public List<String> getKeyList() throws BGException {
        // Returns the distinct keys used by this module or plugin across all contracts, sorted by
        // key; with no rows the list is empty.
        List<String> keyList = new ArrayList<>();
        try {
            if (psKeySelect == null) {
                String query = "SELECT "
                        + "DISTINCT "
                        + "`key`"
                        + " FROM " + table
                        + " WHERE "
                        + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=?" +
                        " ORDER BY "
                        + "`key`";

                psKeySelect = con.prepareStatement(query);
            }

            int index = 1;
            psKeySelect.setInt(index++, configId);

            ResultSet resultSet = psKeySelect.executeQuery();
            while (resultSet.next()) {
                keyList.add(resultSet.getString(1));
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return keyList;
    }

    /**
     * Закрывает экземпляр DAO
     */
    @Override
    public void close() {
        try {
            // Each statement is set to null after closing, so a later get, update, delete or
            // getKeyList prepares a new one.
            if (psSelect != null) {
                psSelect.close();
                psSelect = null;
            }
            if (psKeySelect != null) {
                psKeySelect.close();
                psKeySelect = null;
            }
            if (psUpdate != null) {
                psUpdate.close();
                psUpdate = null;
            }
            if (psDelete != null) {
                psDelete.close();
                psDelete = null;
            }
        } catch (SQLException ex) {
            // An SQLException is logged, not rethrown, and any statements after the one that
            // failed stay open.
            logError("error close dao", ex);
        }
    }
}
