/*
 * Stores and edits billing customers across four MySQL tables: customer (a type plus a JSON
 * document in data), customer_log (history of changed fields, where old=0 marks the current
 * value), customer_link (dated bindings of contracts to customers) and customer_account (account
 * numbers owned by customers). Every method works on the one Connection passed to the constructor
 * and neither commits nor closes it. Those that edit the JSON read data, change it in memory and
 * write it back with an UPDATE that only matches the text they read, looping until it applies, and
 * then record the change through updateLog. searchCustomer, searchByKey, getCustomerParameter and
 * getCustomerParameterHistory query customer_log rows such as those updateLog writes, so they must
 * be given keys in the form updateLog stores.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer;

import static ru.seltevo.common.TimeUtils.convertLocalDateTimeToTimestamp;
import static ru.seltevo.common.TimeUtils.convertTimestampToLocalDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Dao для работы с customer
 *
 */
public class CustomerDao extends BGLogger {

    /**
     * The log, link and account table names are built from this base name by suffix, so changing
     * it renames all four tables used in the queries below.
     */
    public static final String TABLE_CUSTOMER = "customer";
    public static final String TABLE_CUSTOMER_LOG = TABLE_CUSTOMER + "_log";
    public static final String TABLE_CUSTOMER_LINK = TABLE_CUSTOMER + "_link";
    public static final String TABLE_CUSTOMER_ACCOUNT = TABLE_CUSTOMER + "_account";
    /**
     * Used by every method; each method prepares and closes its own statements on it, so all work
     * runs in whatever transaction mode the caller set on this connection.
     */
    private Connection con;

    public CustomerDao(Connection con) {
        this.con = con;
    }

    /**
     * поиск + заполнение записей о клиентах
     *
     * @param searchResult результат поиска с данными для учета
     * @param customerType тип записи в customer
     * @param filters строки для фильтра по таблице customer_log
     * @throws SQLException ошибка обработки запроса
     */
    public void searchCustomer(SearchResult<Customer> searchResult, Customer.CustomerType customerType, List<KeyValue> filters) throws SQLException {

        // page may be null; then the query gets no LIMIT and no total record count is stored.
        Page page = searchResult.getPage();
        List<Customer> list = searchResult.getList();

        boolean filter = filters != null && !filters.isEmpty();

        // The query is type=? followed by one subquery clause per filter, all joined with AND, so
        // a customer must match every filter; SQL_CALC_FOUND_ROWS lets the total be counted
        // without the page LIMIT. Example: two filters give five placeholders in the order type,
        // key1, value1, key2, value2.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_CUSTOMER + " WHERE type=?" +
                (filter ? getSQLFilter(filters) : "") + (page != null ? page.sqlLimit() : "");

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            // The type is always the first placeholder; filter parameters follow from index 2.
            ps.setString(index++, customerType.getType());

            if (filter) {
                // Binding order must follow the clause order produced by getSQLFilter: key first,
                // then value, for each filter in list order.
                for (var keyValue : filters) {
                    ps.setString(index++, keyValue.getKey());
                    // The value is wrapped in % so LIKE matches it anywhere in the stored text:
                    // "ab" becomes "%ab%", which matches "xaby"; % or _ inside the value also act
                    // as wildcards.
                    ps.setString(index++, "%"+keyValue.getValue()+"%");
                }
            }

            // Rows are appended to the list held by searchResult, so entries already in it are
            // kept in front of the new ones.
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(
                            Customer.builder()
                                    .setId(rs.getInt("id"))
                                    .setCustomerType(Customer.CustomerType.defineType(rs.getString("type")))
                                    .setData(rs.getString("data"))
                                    .build()
                    );
                }
            }

            // The found-rows count is read right after the SELECT on the same connection, since it
            // belongs to the last SQL_CALC_FOUND_ROWS query run there.
            if (page != null) {
                page.setRecordCount(ServerUtils.foundRows(con));
            }
        }

        // заполняем кол-во привязанных договоров
        if (!list.isEmpty()) {
            // Only the customers of the current page are counted, not the whole search result.
            List<Integer> customerIds = list.stream().map(a -> a.getId()).toList();
            // Counts links that are open or end at or after now, grouped per customer; a customer
            // with no such link gets no row and keeps the contract count set by the builder.
            query = "SELECT customer_id, COUNT(contract_id) AS contract_count FROM " + TABLE_CUSTOMER_LINK +
                    " WHERE (`date_to` IS NULL OR `date_to` >= now()) AND customer_id IN (" + Utils.toString(customerIds) + ")"
                    + " GROUP BY customer_id";

            try (PreparedStatement ps = con.prepareStatement(query);
                 ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    var customerid = rs.getInt("customer_id");
                    var contractCount = rs.getInt("contract_count");
                    // Each count row is matched back to the customer with the same id by a scan of
                    // the page list; the first customer with that id receives it.
                    list.stream().filter(a -> a.getId() == customerid).findFirst().ifPresent(a -> a.setContractCount(contractCount));
                }
            }
        }
    }

    /**
     * Returns the subquery clause once per filter, each with two placeholders, or an empty string
     * for a null or empty list. The subqueries look only at current log rows (old=0), so a value
     * that was later replaced no longer matches.
     */
    private String getSQLFilter(List<KeyValue> filters) {
        return filters != null && !filters.isEmpty() ? // добавляем и заполняем запрос для доп фильтра
                (" AND id IN ( SELECT customer_id FROM "
                        + TABLE_CUSTOMER_LOG + " WHERE old=0 AND field_key=? AND field_value LIKE ? )")
                        .repeat(filters.size())
                : "";
    }

    /**
     * @param contractId единственный id договора
     * @param dateTime время на которое находится контракт на клиента
     * @return записи из customer_link
     * @throws SQLException при ошибках
     */
    public Optional<CustomerLink> getCustomerLink(int contractId, LocalDateTime dateTime) throws SQLException {
        // A link counts as active when date_from <= dateTime and date_to is NULL or >= dateTime;
        // both bounds are inclusive, unlike getCustomerContracts, which uses strict bounds.
        String query = "SELECT * FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=? AND (" +
                " date_from<=? AND (date_to IS NULL OR date_to>=?))";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setInt(index++, contractId);
            ps.setTimestamp(index++, convertLocalDateTimeToTimestamp(dateTime));
            // The same moment is bound to both bounds of the period check.
            ps.setTimestamp(index, convertLocalDateTimeToTimestamp(dateTime));

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is returned; with no ORDER BY, which of several
                // overlapping links comes first is up to the database.
                if (rs.next()) {
                    return Optional.of(
                            CustomerLink.builder()
                                    .setCustomerId(rs.getInt("customer_id"))
                                    .setContractId(rs.getInt("contract_id"))
                                    .setCustomerAccount(rs.getLong("account"))
                                    .setPeriod(new PeriodWithTime(rs.getTimestamp("date_from"), rs.getTimestamp("date_to")))
                                    .build()
                    );
                }
            }
        }

        // Empty when the contract has no link active at dateTime.
        return Optional.empty();
    }

    /**
     * Получение списка данных Customer для списка контрактов
     *
     * @param contractIds список id
     * @return данные
     * @throws SQLException
     */
    public Map<Integer, JSONObject> getCustomerDataListForContracts(List<Integer> contractIds) throws SQLException {
        Map<Integer, JSONObject> result = new HashMap<>();
        // The WHERE conditions on link columns drop rows where the join found no link, so only
        // contracts with a link active now end up in the map; contracts without one are simply
        // absent.
        String query = "SELECT customer.data, link.contract_id FROM customer LEFT JOIN customer_link AS" +
                " link ON customer.id=link.customer_id WHERE link.contract_id IN (" + Utils.toString(contractIds) +
                ") AND ( link.date_from<=? AND (link.date_to IS NULL OR link.date_to>=?))";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // One instant is taken and bound twice so both ends of the period are compared against
            // the same moment.
            LocalDateTime time = LocalDateTime.now();
            ps.setTimestamp(1, convertLocalDateTimeToTimestamp(time));
            ps.setTimestamp(2, convertLocalDateTimeToTimestamp(time));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Keyed by contract id; if a contract has several active links, the later row
                    // overwrites the earlier. Each data string is parsed with new JSONObject,
                    // which throws on text that is not a JSON object.
                    result.put(rs.getInt("link.contract_id"), new JSONObject(rs.getString("customer.data")));
                }
            }
        }

        return result;
    }

    /**
     * Добавление записи в таблицу customer_link
     *
     * @param customerLink запись
     * @throws SQLException ошибка
     */
    public void addCustomerLink(CustomerLink customerLink) throws SQLException {
        // A null link is ignored rather than rejected.
        if (customerLink == null) {
            return;
        }

        // Inserts the link exactly as given: unlike setCustomerLink it does not close or delete
        // overlapping links of the same contract, and it sets no account.
        String query = "INSERT INTO " + TABLE_CUSTOMER_LINK + " SET customer_id=?, contract_id=?, date_from=?, date_to=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setInt(index++, customerLink.getCustomerId());
            ps.setInt(index++, customerLink.getContractId());
            // The period must be non-null; both ends are converted from its LocalDateTime values.
            ps.setTimestamp(index++, convertLocalDateTimeToTimestamp(customerLink.getPeriod().getLocalDateTimeFrom()));
            ps.setTimestamp(index, convertLocalDateTimeToTimestamp(customerLink.getPeriod().getLocalDateTimeTo()));

            ps.executeUpdate();
        }
    }

    /**
     * Создаем новую запись в БД для клиента
     *
     * @param type тип клиента
     * @return id новой записи
     * @throws SQLException ошибка обработки запроса
     */
    public int getNewCustomerId(final Customer.CustomerType type) throws SQLException {
        // The new row starts with data set to the empty JSON object "{}", so the JSON-editing
        // methods can parse it before any field has been written.
        String query = "INSERT INTO " + TABLE_CUSTOMER + " SET `type`=?, `data`=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, type.getType());
            // Data is set to "{}" here, so callers receive an id for an empty customer to fill in
            // afterwards.
            ps.setString(2, "{}");

            ps.executeUpdate();

            return ServerUtils.lastInsertId(ps);
        }
    }

    /**
     * Reads the customer's JSON data with psSelect ("SELECT data ... WHERE id=?"). A missing row
     * ends with an exception: the compare-and-set UPDATE of the callers could never match it, so
     * their retry loops would not end.
     */
    private static String selectCustomerData(final PreparedStatement psSelect, final int customerId) throws SQLException {
        String data = null;
        // rowFound tells a missing row apart from a row whose data column is NULL, since data
        // stays null in both cases.
        boolean rowFound = false;

        psSelect.setInt(1, customerId);
        try (ResultSet rs = psSelect.executeQuery()) {
            // The query matches by id; if several rows came back, the data of the last one would
            // be used.
            while (rs.next()) {
                data = rs.getString("data");
                rowFound = true;
            }
        }

        if (!rowFound) {
            throw new SQLException("Клиент не найден: " + customerId);
        }
        return data;
    }

    /**
     * Обновляем данные о пользователе
     *
     * @param customerId  id записи таблицы customer
     * @param fieldKey    ключ поля в JSON клиента
     * @param fieldValue  значение поля
     * @param userId ид текущего пользователя
     * @return возвращаем новые данные о клиенте если они были
     * @throws SQLException случае ошибки
     */
    public String updateCustomerFieldValue(final int customerId, final String fieldKey, final String fieldValue, final int userId) throws SQLException {
        // Stays null when the stored value already equals fieldValue on the first read, so the
        // method returns null in that case instead of the JSON text.
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        // The extra "data=?" makes this a compare-and-set: if another writer changed the row after
        // the SELECT, the UPDATE affects 0 rows and the loop reads again and re-applies the change
        // to the fresh data.
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            int updateRow;

            do {
                // Data is re-read on every pass, so each retry edits the latest stored JSON and
                // not a stale copy.
                String oldData = selectCustomerData(psSelect, customerId);

                JSONObject customerFromDB = new JSONObject(oldData);

                JSONObject parentOfCustomer = customerFromDB;
                // A leading slash is dropped and the key split into path segments:
                // "/customer/contact/email" gives ["customer", "contact", "email"], and "email"
                // gives just ["email"].
                String str = fieldKey.startsWith("/") ? fieldKey.substring(1) : fieldKey;
                String[] fields = str.split("/");
                // Walks every segment but the last, creating missing objects; optJSONObject also
                // returns null when the value exists but is not an object, and in that case the
                // value is replaced by an empty object.
                for (int index = 0; index < fields.length - 1; index++) {
                    JSONObject innerParent = parentOfCustomer.optJSONObject(fields[index]);
                    if (innerParent == null) {
                        innerParent = new JSONObject();
                        parentOfCustomer.put(fields[index], innerParent);
                    }
                    parentOfCustomer = innerParent;
                }
                // The last segment is the field name, looked up in the object reached by the walk.
                final String key = fields[fields.length - 1];
                // getString throws a JSONException when the existing value is not a string, such
                // as a number or an object.
                final String oldText = parentOfCustomer.has(key) ? parentOfCustomer.getString(key) : null;
                // Writes only when the value differs; an equal value leaves the JSON untouched and
                // counts as success.
                if (oldText == null || !oldText.equals(fieldValue)) {
                    // Blank contact values are removed from the "/customer/contact" object under
                    // the last path segment. optQuery is resolved from the JSON root, and nothing
                    // is removed when that object does not exist.
                    if (Utils.isBlankString(fieldValue) && isContactField(fieldKey)) {
                        JSONObject contacts = (JSONObject) customerFromDB.optQuery("/customer/contact");
                        if (contacts != null && contacts.has(key)) {
                            contacts.remove(key);
                        }
                    } else if (Utils.isBlankString(fieldValue)) {
                        if (parentOfCustomer.has(key)) {
                            parentOfCustomer.remove(key);
                        }
                    } else {
                        // Non-blank values are stored as JSON strings, whatever their text looks
                        // like.
                        parentOfCustomer.put(key, fieldValue);
                    }

                    // The whole document is serialized again, so the stored text may change in key
                    // order or spacing even where only one field changed.
                    data = customerFromDB.toString();

                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    psUpdate.setString(3, oldData);

                    // 0 rows means data changed since the SELECT; the loop condition then repeats
                    // the read and the edit.
                    updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerFieldValue() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }
                } else {
                    // Set to 1 only so the loop ends without writing anything.
                    updateRow = 1;
                }
            } while (updateRow <= 0);

            // Runs after the loop in both branches, so even an unchanged value adds a new current
            // row to customer_log.
            updateLog(customerId, fieldKey, fieldValue, userId);
        }

        return data;
    }

    /**
     * Обновляем данные в таблице
     *
     * @param customerId идентификатор клиента
     * @param contactType тип конатктов
     * @param value       значения контактов
     * @param userId ид текущего пользователя
     * @return возвращаем новые данные о клиенте если они были или null
     * @throws SQLException случае ошибки
     */
    public String updateCustomerContact(final int customerId, final CustomerContactType contactType, final String value, final int userId) throws SQLException {
        // Unlike updateCustomerFieldValue, data is set on every pass, so the method returns the
        // current JSON even when nothing had to change.
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                String oldData = selectCustomerData(psSelect, customerId);

                JSONObject customerFromDB = new JSONObject(oldData);

                // Creates /customer when it is missing, so the contact object below has a parent
                // to attach to.
                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                // The cast expects /customer/contact to be a JSON object; any other type there
                // throws ClassCastException.
                JSONObject contact = (JSONObject) customerFromDB.optQuery("/customer/contact");
                if (contact == null) {
                    contact = new JSONObject();
                    customer.put("contact", contact);
                }

                // The key is the enum constant's name in lower case, so each contact type owns one
                // entry under /customer/contact.
                String key = contactType.name().toLowerCase();
                if (Utils.notEmptyString(value)) {
                    // value must be the text of a JSON array; it replaces the whole list for this
                    // type instead of merging into it.
                    contact.put(key, new JSONArray(value));
                } else {
                    // An empty or null value removes this type's entry; a missing entry is left as
                    // it was.
                    if (contact.has(key)) {
                        contact.remove(key);
                    }
                }

                data = customerFromDB.toString();
                // When the serialized text is unchanged, there is nothing to write and the loop
                // ends at once.
                if (!oldData.equals(data)) {
                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    psUpdate.setString(3, oldData);

                    int updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerContact() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }
                    // 0 rows means another writer changed data after the SELECT, so the loop reads
                    // and applies the change again.
                    if (updateRow > 0) {
                        break;
                    }
                } else {
                    break;
                }
            }

            StringBuilder emails = new StringBuilder();
            if (Utils.notEmptyString(value)) {
                // The log text joins the "value" field of each array element with "; ":
                // [{"value":"a"},{"value":"b"}] gives "a; b". Each element must be an object,
                // otherwise the cast throws.
                new JSONArray(value).forEach(a -> emails.append(emails.length() > 0 ? "; " : "").append(((JSONObject) a).optString("value")));
            }
            // Logged under the type's key field, not the lower-case name used in the JSON;
            // updateLog adds a leading slash and may prefix "/customer/contact".
            updateLog(customerId, contactType.key, emails.toString(), userId);
        }

        return data;
    }

    /**
     * Обновляем банки пользователей
     *
     * @param customerId идентификатор клиента
     * @param value       значения банков
     * @param userId ид текущего пользователя
     * @return возвращаем новые данные о клиенте если они были или null
     * @throws SQLException случае ошибки
     */
    public String updateCustomerBank(final int customerId, final String value, final int userId) throws SQLException {
        // Like updateCustomerContact, this returns the current JSON even when nothing changed.
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                String oldData = selectCustomerData(psSelect, customerId);

                JSONObject customerFromDB = new JSONObject(oldData);

                // Creates /customer when it is missing, so the bank list has a parent object.
                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                // An empty or null value leaves /customer/banks untouched; unlike contacts, the
                // list is never removed here.
                if (Utils.notEmptyString(value)) {
                    JSONArray banks = new JSONArray(value);
                    for (int index = 0; index < banks.length(); index++) {
                        JSONObject a = banks.getJSONObject(index);
                        // Entries whose uuid is missing or blank get a random UUID, so each bank
                        // entry carries an identifier after saving. New UUIDs are drawn again on
                        // each retry pass.
                        if (a.optString("uuid").isBlank()) {
                            a.put("uuid", UUID.randomUUID().toString());
                        }
                    }
                    // The parsed array replaces the whole stored list.
                    customer.put("banks", banks);
                }

                data = customerFromDB.toString();
                // An unchanged text skips the write and ends the loop.
                if (!oldData.equals(data)) {
                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    psUpdate.setString(3, oldData);

                    int updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerBank() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }
                    // 0 rows means a concurrent change, so the loop runs again with the fresh
                    // data.
                    if (updateRow > 0) {
                        break;
                    }
                } else {
                    break;
                }
            }

            StringBuilder banks = new StringBuilder();
            if (Utils.notEmptyString(value)) {
                // The log text joins each entry's "value" field with "; ", parsed again from the
                // original value, so generated uuids are not part of it.
                new JSONArray(value).forEach(a -> banks.append(banks.length() > 0 ? "; " : "").append(((JSONObject) a).optString("value")));
            }
            // Logged under "/customer/bank", while the data itself is stored under the "banks"
            // key.
            updateLog(customerId, "/customer/bank", banks.toString(), userId);
        }

        return data;
    }

    /**
     * Получаем список сотрудников клиента
     *
     * @param customerId идентификатор клиента
     * @return список сотрудников клиента
     * @throws SQLException случае ошибки
     */
    public List<CustomerEmployee> customerEmployeeList(final int customerId) throws SQLException {
        // Returns an empty list when the customer row is missing or has no /customer/employee
        // array.
        String query = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            List<CustomerEmployee> customerEmployees = new ArrayList<>();

            ps.setInt(1, customerId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject json = new JSONObject(rs.getString("data"));
                    if (json != null) {
                        // optQuery gives null when the path is absent; the cast expects an array
                        // when the path exists.
                        JSONArray array = (JSONArray) json.optQuery("/customer/employee");
                        if (array != null) {
                            for (int index = 0; index < array.length(); index++) {
                                // Each array element must be a JSON object; getJSONObject throws
                                // otherwise.
                                customerEmployees.add(CustomerEmployee.fromJSON(array.getJSONObject(index)));
                            }
                        }
                    }
                }
            }

            return customerEmployees;
        }
    }

    /**
     * Обновляем список сотрудников клиента
     *
     * @param customerId идентификатор клиента
     * @param value       данные о сотруднике клиента
     * @param userId ид текущего пользователя
     * @return возвращаем данные о клиенте в JSON
     * @throws SQLException случае ошибки
     */
    public String customerEmployeeUpdate(final int customerId, final CustomerEmployee value, final int userId) throws SQLException {
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            // The uuid is set on the caller's object before the loop, so every retry pass and the
            // log entry use the same uuid, and the caller sees the assigned value afterwards.
            if (Utils.isEmptyString(value.getUuid())) {
                value.setUuid(UUID.randomUUID().toString());
            }

            while (true) {
                String oldData = selectCustomerData(psSelect, customerId);

                JSONObject customerFromDB = new JSONObject(oldData);

                // Creates /customer when it is missing, so the employee array has a parent object.
                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                // This query is resolved against the customer object, so "/employee" here means
                // /customer/employee in the document.
                JSONArray employee = (JSONArray) customer.optQuery("/employee");
                if (employee == null) {
                    employee = new JSONArray();
                    customer.put("employee", employee);
                }

                boolean update = false;
                String uuid = value.getUuid();
                // The loop does not stop at the first match: every element with the same uuid is
                // replaced by the new JSON.
                for (int index = 0; index < employee.length(); index++) {
                    JSONObject json = employee.getJSONObject(index);
                    if (json.optString("uuid").equals(uuid)) {
                        employee.put(index, value.toJSON());
                        update = true;
                    }
                }
                // With no element carrying this uuid, the employee is appended as a new entry.
                if (!update) {
                    employee.put(value.toJSON());
                }

                data = customerFromDB.toString();
                // An unchanged text, such as re-saving identical data, skips the write and ends
                // the loop.
                if (!oldData.equals(data)) {
                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    psUpdate.setString(3, oldData);

                    int updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }
                    // 0 rows means the row changed after the SELECT; the loop repeats with the
                    // fresh data.
                    if (updateRow > 0) {
                        break;
                    }
                } else {
                    break;
                }
            }

            // Each employee is logged under its own key, "/customer/employee-" plus the uuid, with
            // the employee's full JSON as the value.
            updateLog(customerId, "/customer/employee-" + value.getUuid(), value.toJSON().toString(), userId);
        }

        return data;
    }

    /**
     * Удаляем сотрудника
     *
     * @param customerId   идентификатор клиента
     * @param employeeUuid идентификатор удаляемого пользователя
     * @param userId ид текущего пользователя
     * @return новые данные о клиенте
     * @throws SQLException
     */
    public String customerEmployeeDelete(final int customerId, final String employeeUuid, final int userId) throws SQLException {
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                String oldData = selectCustomerData(psSelect, customerId);

                JSONObject customerFromDB = new JSONObject(oldData);

                // Missing /customer and /customer/employee are created here even for a delete, so
                // a customer without them gets an empty employee array written.
                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                JSONArray employee = (JSONArray) customer.optQuery("/employee");
                if (employee == null) {
                    employee = new JSONArray();
                    customer.put("employee", employee);
                }

                // Only the first element with the uuid is removed; the break also stops the loop
                // before the shifted indexes could skip an element.
                for (int index = 0; index < employee.length(); index++) {
                    JSONObject json = employee.getJSONObject(index);
                    if (json.optString("uuid").equals(employeeUuid)) {
                        employee.remove(index);
                        break;
                    }
                }

                data = customerFromDB.toString();
                // With no match and the structure already present, the text is unchanged and
                // nothing is written.
                if (!oldData.equals(data)) {
                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    psUpdate.setString(3, oldData);

                    int updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }
                    // 0 rows means a concurrent change, so the read and removal run again.
                    if (updateRow > 0) {
                        break;
                    }
                } else {
                    break;
                }
            }

            // The value passed is null; updateLog hands it to Utils.maskBlank with an empty
            // default before storing it.
            updateLog(customerId, "/customer/employee-" + employeeUuid, null, userId);
        }

        return data;
    }

    /**
     * @param fieldKey ключ
     * @return доставать запись контактов у пользователя или нет
     */
    private boolean isContactField(final String fieldKey) {
        // A substring test anywhere in the key: "email", "/customer/contact/email" and
        // "work_phone" all count as contact fields.
        return fieldKey.contains("phone") || fieldKey.contains("home_phone") || fieldKey.contains("email");
    }

    /**
     * Добавляем/обновляем лог о обновлении клиента
     *
     * @param customerId  ид клиента
     * @param fieldKey    ключ
     * @param fieldValue  значение
     * @param userId кто делает операцию
     * @throws SQLException
     */
    private void updateLog(int customerId, String fieldKey, String fieldValue, int userId) throws SQLException {
        // Normalizes the key so the log holds one form per field: "email" becomes "/email" and
        // then "/customer/contact/email".
        if (!fieldKey.startsWith("/")) {
            fieldKey = "/" + fieldKey;
        }

        // Contact keys that already start with "/customer/contact" are kept as they are, so the
        // prefix is not added twice.
        if (isContactField(fieldKey) && !fieldKey.startsWith("/customer/contact")) {
            fieldKey = "/customer/contact" + fieldKey;
        }

        // Earlier rows for the key are first marked old=1, so after the insert the new row is the
        // only current (old=0) row for that key when calls run one after another.
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER_LOG + " SET `old`=1 WHERE customer_id=? AND `field_key`=?";
        // update_time comes from the database clock via NOW(), not from the Java side.
        String queryInsert = "INSERT INTO " + TABLE_CUSTOMER_LOG + " SET `customer_id`=?, `update_time`=NOW(), `user_id`=?, `field_key`=?, `field_value`=?";

        try (PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
             PreparedStatement psInsert = con.prepareStatement(queryInsert)) {
            psUpdate.setInt(1, customerId);
            psUpdate.setString(2, fieldKey);
            psUpdate.executeUpdate();

            int parameterIndex = 1;
            psInsert.setInt(parameterIndex++, customerId);
            psInsert.setInt(parameterIndex++, userId);
            psInsert.setString(parameterIndex++, fieldKey);
            // A null value is passed to Utils.maskBlank with an empty default before it is stored.
            psInsert.setString(parameterIndex, Utils.maskBlank(fieldValue, ""));
            psInsert.executeUpdate();
        }
    }

    /**
     * Получаем данные о клиенте
     * см. {@link Customer#getData()}
     *
     * @param customerId  идентификатор клиента
     * @return JSON объект - данные
     */
    public JSONObject getCustomerDataJson(int customerId) throws SQLException {
        // A non-positive id gives an empty JSON object without a query.
        if (customerId <= 0) {
            return new JSONObject();
        }
        // A positive id with no row makes getCustomer return null, and this call then throws
        // NullPointerException.
        return new JSONObject(getCustomer(customerId).getData());
    }

    /**
     * @param customerId  ид клиента
     * @return данные по клиенту
     * @throws SQLException
     */
    public Customer getCustomer(int customerId) throws SQLException {
        // Reads the row by primary id; the id in the result is taken from the argument, not from
        // the row.
        try (PreparedStatement psSelect = con.prepareStatement("SELECT * FROM " + TABLE_CUSTOMER + " WHERE id=?")) {
            psSelect.setInt(1, customerId);

            try (ResultSet rs = psSelect.executeQuery()) {
                if (rs.next()) {
                    return Customer.builder()
                            .setId(customerId)
                            .setCustomerType(Customer.CustomerType.defineType(rs.getString("type")))
                            .setData(rs.getString("data"))
                            .build();
                }
            }
        }

        // null when no row has this id.
        return null;
    }

    /**
     * Finds customers of the given type whose current log value for key equals value exactly (no
     * LIKE), and returns short JSON summaries: id, title, inn and ogrn for legal entities; id,
     * title, birthday and passport for individuals.
     */
    public JSONArray searchByKey(final Customer.CustomerType customerType, final String key, final String value) throws SQLException {
        JSONArray customers = new JSONArray();

        // The WHERE conditions on cl columns keep only customers that have a matching current log
        // row; key must be in the normalized form that updateLog stores.
        String query = "SELECT c.`id`, c.`data` FROM " + TABLE_CUSTOMER + " AS c LEFT JOIN " + TABLE_CUSTOMER_LOG + " AS cl" +
                " ON cl.`customer_id`=c.`id` WHERE c.`type`=? AND cl.`old`=0 AND cl.`field_key`=? AND cl.`field_value`=?";

        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setString(parameterIndex++, customerType.getType());
            psSelect.setString(parameterIndex++, key);
            psSelect.setString(parameterIndex, value);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    JSONObject customerFromDB = new JSONObject(rs.getString("data"));
                    JSONObject customer = new JSONObject();

                    // optQuery returns null for a missing path, and JSONObject.put with a null
                    // value leaves the key out, so absent fields are simply omitted from the
                    // summary.
                    if (customerType == Customer.CustomerType.JUR_CUSTOMER) {
                        customer.put("id", rs.getInt("id"));
                        customer.put("title", customerFromDB.optQuery(Customer.Keys.NAME.key()));
                        customer.put("inn", customerFromDB.optQuery(Customer.Keys.INN.key()));
                        customer.put("ogrn", customerFromDB.optQuery(Customer.Keys.OGRN.key()));
                    } else if (customerType == Customer.CustomerType.FIZ_CUSTOMER) {
                        // The name is built as "last first middle", skipping missing parts, and
                        // trimmed: only a first name "Ivan" gives "Ivan".
                        StringBuilder fio = new StringBuilder();

                        Object last = customerFromDB.optQuery(Customer.Keys.LAST_NAME.key());
                        fio.append((last == null ? "" : last + " "));

                        Object first = customerFromDB.optQuery(Customer.Keys.FIRST_NAME.key());
                        fio.append((first == null ? "" : first + " "));

                        Object middle = customerFromDB.optQuery(Customer.Keys.MIDDLE_NAME.key());
                        fio.append((middle == null ? "" : middle));

                        StringBuilder passport = new StringBuilder();
                        Object passportRF = customerFromDB.optQuery(Customer.CustomerFizDocument.PASSPORT_RF.key());
                        if (passportRF != null) {
                            JSONObject passportObject = (JSONObject) passportRF;
                            // The passport is "series number", using empty strings for missing
                            // parts and trimmed when stored.
                            passport.append(passportObject.optString("series")).append(" ").append(passportObject.optString("number"));
                        }

                        Object birthday = customerFromDB.optQuery(Customer.Keys.BIRTHDAY.key());

                        customer.put("id", rs.getInt("id"));
                        customer.put("title", fio.toString().trim());
                        // The birthday must be an ISO date string such as "1990-05-17", which
                        // becomes "17.05.1990"; a value of another type makes the cast throw.
                        customer.put("birthday", birthday == null ? "" : TimeUtils.format(LocalDate.parse((String) birthday), "dd.MM.yyyy"));
                        customer.put("passport", passport.toString().trim());
                    }
                    // Types other than the two handled above add an empty object for each matching
                    // row.
                    customers.put(customer);
                }
            }
        }

        return customers;
    }

    /**
     * Привязка к договору клиента
     *
     * @param contractId           договор
     * @param customerId          клиент
     * @param linkDateTimeFrom     дата начала действия привязки
     * @throws SQLException ошибка
     */
    public void setCustomerLink(int contractId, int customerId, LocalDateTime linkDateTimeFrom) throws SQLException {
        // Without a start time nothing is changed and no link is inserted.
        if (linkDateTimeFrom == null) {
            return;
        }

        // Reads every link of the contract, for any customer, so the new binding replaces
        // whichever customer held the contract.
        String selectQuery = "SELECT * FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=?";
        String insertQuery = "INSERT INTO " + TABLE_CUSTOMER_LINK + " SET contract_id=?, customer_id=?, date_from=?";
        String updateQuery = "UPDATE " + TABLE_CUSTOMER_LINK + " SET date_to=? WHERE contract_id=? AND customer_id=?" +
                " AND date_from=?";
        String deleteQuery = "DELETE FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=? AND customer_id=? AND date_from=?" +
                " AND date_to<=>?";

        try (PreparedStatement psSelect = con.prepareStatement(selectQuery);
             PreparedStatement psInsert = con.prepareStatement(insertQuery);
             PreparedStatement psUpdate = con.prepareStatement(updateQuery);
             PreparedStatement psDelete = con.prepareStatement(deleteQuery)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, contractId);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    int linkCustomerId = rs.getInt("customer_id");

                    LocalDateTime dateFrom = convertTimestampToLocalDateTime(rs.getTimestamp("date_from"));
                    LocalDateTime dateTo = convertTimestampToLocalDateTime(rs.getTimestamp("date_to"));

                    // Links that both started and ended before the new start are history and are
                    // left untouched.
                    if ((dateFrom != null && dateFrom.isBefore(linkDateTimeFrom)) && (dateTo != null && dateTo.isBefore(linkDateTimeFrom))) {
                        continue;
                    }

                    // удаляем привязку если дата привязки в будущем относительно новой привязки /  если такая же то не удаляем, потом разберёмся
                    if (dateFrom != null && linkDateTimeFrom.isBefore(dateFrom)) {
                        parameterIndex = 1;
                        psDelete.setInt(parameterIndex++, contractId);
                        psDelete.setInt(parameterIndex++, linkCustomerId);
                        psDelete.setTimestamp(parameterIndex++, rs.getTimestamp("date_from"));
                        // The null-safe "date_to<=>?" also matches a NULL date_to, so an open
                        // future link is deleted here as well.
                        psDelete.setTimestamp(parameterIndex, rs.getTimestamp("date_to"));

                        psDelete.executeUpdate();
                        continue;
                    }

                    // устанавливаем дату отключения текущей привязки (если дата отключения может быть null или после новой привязки), если договор привязан к нам сейчасы и дата подключения привязки прошла
                    if ((dateFrom != null && dateFrom.isBefore(linkDateTimeFrom)) && (dateTo == null || linkDateTimeFrom.isBefore(dateTo))) {
                        parameterIndex = 1;
                        // The current link is closed one second before the new start: a new start
                        // at 10:00:00 sets date_to to 09:59:59, so the two periods do not overlap.
                        psUpdate.setTimestamp(parameterIndex++, convertLocalDateTimeToTimestamp(linkDateTimeFrom.minusSeconds(1)));
                        psUpdate.setInt(parameterIndex++, contractId);
                        psUpdate.setInt(parameterIndex++, linkCustomerId);
                        psUpdate.setTimestamp(parameterIndex, rs.getTimestamp("date_from"));

                        psUpdate.executeUpdate();
                    }
                }
            }

            // The new link is inserted open-ended (date_to not set) and without an account, after
            // the existing links were closed or removed.
            parameterIndex = 1;
            psInsert.setInt(parameterIndex++, contractId);
            psInsert.setInt(parameterIndex++, customerId);
            psInsert.setTimestamp(parameterIndex, convertLocalDateTimeToTimestamp(linkDateTimeFrom));

            psInsert.executeUpdate();
        }
    }

    /**
     * Возвращает все договоры по клиенту
     *
     * @param customerId идентификатор записи таблицы customer
     * @param onTime время на которое ищем
     * @return список договоров
     */
    public List<CustomerContract> getCustomerContracts(final int customerId, final LocalDateTime onTime) throws SQLException {
        List<CustomerContract> contracts = new ArrayList<>();

        // Every row of customer_link joins to contract; a link whose contract row is missing
        // yields id 0 and is skipped below.
        String selectQuery = "SELECT c.id, c.title, c.comment, cl.account FROM " + TABLE_CUSTOMER_LINK + " AS cl LEFT JOIN "
                + "contract" + " AS c" + " ON c.id=cl.contract_id WHERE cl.customer_id=?" +
                (onTime != null ? " AND ( cl.date_from IS NULL OR cl.date_from<?) AND ( cl.date_to IS NULL OR cl.date_to>? )" : "");

        try (PreparedStatement psSelect = con.prepareStatement(selectQuery)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, customerId);
            if (onTime != null) {
                psSelect.setTimestamp(parameterIndex++, convertLocalDateTimeToTimestamp(onTime));
                psSelect.setTimestamp(parameterIndex, convertLocalDateTimeToTimestamp(onTime));
            }

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    // getInt returns 0 for the NULL id of an unmatched join, which filters out
                    // links without a contract row.
                    if (id > 0) {
                        contracts.add(
                                CustomerContract.builder()
                                        .setContractId(id)
                                        .setTitle(rs.getString("title"))
                                        .setComment(rs.getString("comment"))
                                        .setAccount(rs.getLong("account"))
                                        .build()
                        );
                    }
                }
            }
        }

        return contracts;
    }

    /**
     * Отключение договора от клиентов
     *
     * @param contractId идентификатор договора
     * @param unlinkTime время, когда отключить клиента
     * @return статус операции
     * @throws SQLException ошибка
     */
    public boolean setCustomerUnlinkContract(int contractId, LocalDateTime unlinkTime) throws SQLException {
        // Closes only open links (date_to IS NULL) of the contract, for whichever customer holds
        // them; unlinkTime is not compared with date_from.
        String updateQuery = "UPDATE " + TABLE_CUSTOMER_LINK + " SET date_to=? WHERE contract_id=? AND date_to IS NULL";

        try (PreparedStatement psUpdate = con.prepareStatement(updateQuery)) {
            int parameterIndex = 1;
            psUpdate.setTimestamp(parameterIndex++, convertLocalDateTimeToTimestamp(unlinkTime));
            psUpdate.setInt(parameterIndex, contractId);

            // true when at least one open link was closed, false when the contract had none.
            return psUpdate.executeUpdate() > 0;
        }
    }

    /**
     * Возвращает историю значения определенного параметра по клиенту
     *
     * @param customerId      ID клиента, для которого запрашивается история
     * @param fieldKey        ключ параметра, значения которого нужно получить
     * @param lastRecordCount кол-во последних записей (0 - без ограничения)
     */
    public String getCustomerParameterHistory(int customerId, String fieldKey, int lastRecordCount) throws SQLException {
        JSONArray jsonArray = new JSONArray();
        // Returns both current and replaced values, newest first; the LIMIT placeholder is added
        // and bound only when lastRecordCount is positive.
        String query = "SELECT * FROM `" + TABLE_CUSTOMER_LOG + "` WHERE `customer_id`=? AND `field_key`=? ORDER BY `update_time` DESC " + (lastRecordCount > 0 ? " LIMIT ?" : "");
        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, customerId);
            // fieldKey must match the stored form, for example "/customer/contact/email" rather
            // than "email".
            psSelect.setString(parameterIndex++, fieldKey);

            if (lastRecordCount > 0) {
                psSelect.setInt(parameterIndex, lastRecordCount);
            }

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    JSONObject json = new JSONObject();
                    json.put("value", rs.getString("field_value"));
                    // Each entry carries the value, the change time as dd.MM.yyyy HH:mm:ss and the
                    // id of the user who made it.
                    json.put("date", TimeUtils.format(rs.getTimestamp("update_time"), "dd.MM.yyyy HH:mm:ss"));
                    json.put("userId", rs.getInt("user_id"));
                    jsonArray.put(json);
                }
            }
        }

        // The result is JSON text; with no history it is "[]".
        return jsonArray.toString();
    }

    /**
     * Возвращает значение определенного параметра по клиенту
     *
     * @param customerId      ID клиента, для которого запрашивается значение
     * @param fieldKey        ключ параметра, значения которого нужно получить
     */
    public String getCustomerParameter(int customerId, String fieldKey) throws SQLException {
        String value = null;
        // Reads only the current (old=0) row; null when the field was never logged, and if several
        // current rows exist, the last one read wins.
        String query = "SELECT * FROM `" + TABLE_CUSTOMER_LOG + "` WHERE `customer_id`=? AND old=0 AND `field_key`=?";
        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, customerId);
            psSelect.setString(parameterIndex++, fieldKey);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    value = rs.getString("field_value");
                }
            }
        }

        return value;
    }

    /**
     * Удалений клиента
     *
     * @param customerId ид клиента
     * @throws SQLException
     */
    public void deleteCustomer(int customerId) throws SQLException {
        // Removes the customer row, its log rows and its contract links; customer_account rows are
        // not touched and keep this customer_id.
        String queryDelete = "DELETE FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryDeleteLog = "DELETE FROM " + TABLE_CUSTOMER_LOG + " WHERE customer_id=?";
        String queryDeleteLink = "DELETE FROM " + TABLE_CUSTOMER_LINK + " WHERE customer_id=?";

        try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
             PreparedStatement psDeleteLog = con.prepareStatement(queryDeleteLog);
             PreparedStatement psDeleteLink = con.prepareStatement(queryDeleteLink)) {

            psDelete.setInt(1, customerId);
            // The three deletes run one after another with no check of affected rows, so a missing
            // customer is not an error.
            psDelete.executeUpdate();

            psDeleteLog.setInt(1, customerId);
            psDeleteLog.executeUpdate();

            psDeleteLink.setInt(1, customerId);
            psDeleteLink.executeUpdate();
        }
    }

    /**
     * Получаем клиента по единчному лицевому счету
     *
     * @param account лицевой номер
     * @return клинет привязанный к лицевому или null
     * @throws SQLException
     */
    public Customer customerByCustomerAccount(long account) throws SQLException {
        Customer customer = null;
        // Starts from the account row, so an unknown account gives no rows and the method returns
        // null.
        String query = "SELECT * FROM " + TABLE_CUSTOMER_ACCOUNT + " AS ca LEFT JOIN " + TABLE_CUSTOMER + " AS c ON c.id=ca.customer_id WHERE ca.account=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setLong(1, account);

            try (ResultSet rs = ps.executeQuery()) {
                // If several rows matched, the customer from the last row would be returned.
                while (rs.next()) {
                    customer = Customer
                            .builder()
                            .setId(rs.getInt("id"))
                            .setCustomerType(Customer.CustomerType.defineType(rs.getString("type")))
                            .setData(rs.getString("data"))
                            .build();
                }
            }
        }
        return customer;
    }

    /**
     * Получаем список лицевых связанных с клиентом
     *
     * @param customerId ид клиента
     * @return список лицевых счетов
     * @throws SQLException
     */
    public List<CustomerAccount> customerAccounts(int customerId) throws SQLException {
        List<CustomerAccount> accounts = new ArrayList<>();
        accounts.add(new CustomerAccount()); // by default not attached

        String querySelect = "SELECT * FROM " + TABLE_CUSTOMER_ACCOUNT + " WHERE `customer_id`=? ORDER BY `account`";
        // Counts per account the links that are open and started before now; links with a NULL
        // account are read as account 0.
        String querySelectCount = "SELECT `account`, COUNT(*) FROM " + TABLE_CUSTOMER_LINK +
                " WHERE `customer_id`=? AND `date_from`<now() AND `date_to` IS NULL GROUP BY `account`";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psSelectCount = con.prepareStatement(querySelectCount)) {
            psSelect.setInt(1, customerId);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    // Every owned account starts with a count of 0 and is updated below when it
                    // has open links.
                    accounts.add(new CustomerAccount(rs.getLong("account"), 0));
                }
            }

            psSelectCount.setInt(1, customerId);
            try (ResultSet rs = psSelectCount.executeQuery()) {
                while (rs.next()) {
                    final long account = rs.getLong(1);
                    final int count = rs.getInt(2);

                    // Every list entry with the matching account number receives the count, the
                    // placeholder entry included if its account equals that number.
                    accounts.stream().filter(a -> a.getAccount() == account).forEach(a -> a.setContractCount(count));
                }
            }
        }

        return accounts;
    }

    /**
     * Добавляем лицевой номер
     *
     * @param customerId ид клиента
     * @param account новый лицевой
     * @param userId кто делает добавление
     * @return новый лицевой
     * @throws SQLException ошибка добавления
     */
    public CustomerAccount customerAccountAdd(int customerId, long account, int userId) throws SQLException {
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setAccount(account);

        // Both settings are read on each call; the defaults are free start 0 and mode "max".
        long freeStart = Setup.getSetup().getLong("customer.account.mode.free.start", 0);
        String accountMode = Setup.getSetup().get("customer.account.mode", "max");

        // Finds the first gap among accounts >= freeStart: rows are ordered, each is paired with
        // the previous account through @account, and the first pair where previous+1 differs from
        // the current gives previous+1. Example: accounts 100, 101, 103 give 102. Only gaps
        // between existing accounts are found, not one before the first.
        String querySelect = "SELECT a+1 FROM (SELECT @account a, @account := `account` b FROM " +
                TABLE_CUSTOMER_ACCOUNT + ", (SELECT @account := NULL)T WHERE `account`>=?" +
                " ORDER BY `account`)T WHERE a+1<>b LIMIT 1";
        // The account column is left out when the number is not positive and the mode is not
        // "free", so the database assigns the number and it is read back as the generated key.
        String queryInsert = "INSERT " + TABLE_CUSTOMER_ACCOUNT + " SET " + (account <= 0 && !"free".equals(accountMode) ? "" : "`account`=?, ")
                + "`customer_id`=?, `user_id`=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER_ACCOUNT + " SET `customer_id`=? WHERE `account`=? AND `customer_id`=0";
        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
             PreparedStatement psInsert = con.prepareStatement(queryInsert, Statement.RETURN_GENERATED_KEYS)) {

            // A number is computed only in "free" mode and only when the caller passed 0.
            if (account == 0 && "free".equals(accountMode)) {
                psSelect.setLong(1, freeStart);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        // A NULL result is read as 0, which triggers the MAX fallback below.
                        account = rs.getLong(1);
                    }
                }

                // No gap was found, so the number after the highest account at or above
                // freeStart is used, or freeStart itself (at least 1) when there is none.
                if (account == 0) {
                    try (PreparedStatement psMax = con.prepareStatement("SELECT MAX(`account`) FROM " + TABLE_CUSTOMER_ACCOUNT + " WHERE `account`>=?")) {
                        psMax.setLong(1, freeStart);
                        try (ResultSet rs = psMax.executeQuery()) {
                            if (rs.next()) {
                                // MAX over no rows is NULL, read as 0, which gives 1 here.
                                // Example: freeStart 500 and accounts 500 to 502 with no gap give
                                // 503.
                                account = rs.getLong(1) + 1;
                            }
                        }
                    }
                    if (account <= 1) {
                        // With no accounts at or above freeStart, numbering starts at freeStart:
                        // freeStart 500 gives 500, and freeStart 0 gives 1.
                        account = Math.max(freeStart, 1);
                    }
                }
            }

            customerAccount.setAccount(account);

            boolean update = false;

            // A positive number is first claimed from a released row (customer_id=0), such as one
            // left by customerAccountDelete, so released numbers are reused instead of inserted
            // again.
            if (account > 0) {
                psUpdate.setInt(1, customerId);
                psUpdate.setLong(2, account);

                update = psUpdate.executeUpdate() > 0;
            }

            // When no released row was claimed, a new row is inserted with this customer and the
            // acting user.
            if (!update) {
                int index = 1;

                if (account > 0) {
                    psInsert.setLong(index++, account);
                }

                psInsert.setInt(index++, customerId);
                psInsert.setInt(index++, userId);

                psInsert.executeUpdate();

                // The returned account is replaced by the insert's generated key, read through
                // ServerUtils.lastInsertLongId.
                customerAccount.setAccount(ServerUtils.lastInsertLongId(psInsert));
            }
        }

        return customerAccount;
    }

    /**
     * Удаляем лицевой номер у клиента
     *
     * @param customerId ид клиента
     * @param account    лицевой номер
     * @throws SQLException
     */
    public void customerAccountDelete(int customerId, long account) throws SQLException {
        // Counts open links started before now that use this account for this customer.
        String querySelect = "SELECT count(*) FROM " + TABLE_CUSTOMER_LINK +
                " WHERE `account`=? AND `customer_id`=? AND date_from<now() AND date_to IS NULL";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER_ACCOUNT + " SET customer_id=0 WHERE account=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            psSelect.setLong(1, account);
            psSelect.setInt(2, customerId);
            try (ResultSet rs = psSelect.executeQuery()) {
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt(1);
                }

                // Any such link blocks the release, and the message reports how many contracts use
                // it.
                if (count > 0) {
                    throw new SQLException("Удаление не возможно, есть привязанные договора (" + count + " дог.)");
                }

                // The release matches on account alone; the row stays with customer_id 0, so
                // customerAccountAdd can claim the number again.
                psUpdate.setLong(1, account);
                psUpdate.executeUpdate();
            }
        }
    }

    /**
     * Устанавливаем один лицевой счет на договор, который работает с ним сейчас
     *
     * @param customerId ид клиента
     * @param contractId ид договора
     * @param account  лицевой номер, должен быть установлен на клиента
     * @throws SQLException
     */
    public void customerAccountSet(int customerId, int contractId, long account) throws SQLException {
        // Only the contract's open link that has already started gets the account; with no such
        // link nothing changes. The statement does not check that the account belongs to the
        // customer, so the caller has to make sure it does.
        try (PreparedStatement ps = con.prepareStatement("UPDATE customer_link SET `account`=? WHERE `customer_id`=? AND `contract_id`=? AND `date_from`<=now() AND `date_to` IS NULL")) {
            ps.setLong(1, account);
            ps.setInt(2, customerId);
            ps.setInt(3, contractId);

            ps.executeUpdate();
        }
    }
}
