/*
 * Reads and writes contract rows and their typed parameters over the JDBC connection kept by the
 * AbstractEntityAttrDao base, which also supplies the generic attribute, get and list operations
 * narrowed here. Typed getters fetch one attribute through the base and keep it only when it has
 * the expected class. Each search fills a fixed-name temporary table, reads one page from it, sets
 * the page count and drops the table in a finally block. createFromPattern inserts a contract and
 * then its labels, status, modules, objects, services, tariffs, scripts and options, between
 * module check and create events. Sub-contract linking and closing rewrite scid, sub_list and
 * date2 after event checks.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IndexHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Класс для работы с договорами.
 * @see Contract
 */
public class ContractDao extends AbstractEntityAttrDao<Contract> {
    /**
     * Shown to the user when a title already exists. createFromPattern also compares a caught
     * exception's message with this exact text: on a match it keeps the title in
     * ContractPatternDao's list of last titles, and on any other failure it removes it.
     */
    public static final String MESSAGE_ABOUT_DUPLICATE = "Договор с таким именем уже существует!";

    static {
        // Runs once when the class is loaded. It constructs an anonymous
        // AddressItemModifiedEventListener and does not assign the instance to any field here. Any
        // Throwable, including errors, is only logged, so a failure in this block never prevents
        // ContractDao from loading.
        try {
            new AddressItemModifiedEventListener() {
                @Override
                protected AbstractEntityAttrDao<?> newDao(ServerContext context) {
                    // Builds a fresh ContractDao for each call from the given context. The DAO
                    // therefore works on that context's connection and acts as that context's
                    // user, not as the DAO that loaded the class.
                    return new ContractDao(context.getConnection(), context.getUserId());
                }
            };
        } catch (Throwable ex) {
            BGLogger.error(ex);
        }
    }

    /**
     * <p>Constructor for ContractDao.</p>
     *
     * @param con       a {@link java.sql.Connection} object.
     * @param userId    a int.
     */
    public ContractDao(Connection con, int userId) {
        // Both string arguments are "contract", and the numeric argument is 0, the same value the
        // directory lookups below pass. userId is kept by the base and is later written into log
        // rows and events.
        super(con, 0, userId, "contract", "contract", CONTRACT_SUPPORT);
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException {
        // Built lazily on the first call and cached in the inherited field, so later calls on the
        // same DAO instance return the same unmodifiable directory. A new DAO instance builds its
        // own.
        if (entitySpecDirectory == null) {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroup.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory() throws BGException {
        // Same lazy caching as the spec directory above, but for the attribute directory that the
        // base class consults when reading or checking parameters.
        if (entitySpecAttrDirectory == null) {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroupAttr.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }

    @Override
    protected Contract getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException {
        // Maps one contract row onto the builder by column name. The short names map as follows:
        // pswd gives the password, closesumma the balance limit, gr the group bitmask that list()
        // tests with &, fc the person type, scid the super contract id and del the hidden flag.
        // Any query whose rows reach this method must expose these exact column labels, including
        // id, date1, date2, sub_list, sub_mode and domainId.
        return Contract.builder()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setPassword(rs.getString("pswd"))
                .setComment(rs.getString("comment"))
                .setBalanceMode(rs.getByte("mode"))
                .setBalanceLimit(rs.getBigDecimal("closesumma"))
                .setGroups(rs.getLong("gr"))
                .setPersonType(rs.getByte("fc"))
                .setParamGroupId(rs.getInt("pgid"))
                .setDateFrom(rs.getDate("date1"))
                .setDateTo(rs.getDate("date2"))
                .setHidden(rs.getBoolean("del"))
                .setSuperContractId(rs.getInt("scid"))
                .setDependSubList(rs.getString("sub_list"))
                .setBalanceSubMode(rs.getByte("sub_mode"))
                .setStatus(rs.getByte("status"))
                .setCommentPatternId(rs.getInt("title_pattern_id"))
                .setStatusTimeChange(rs.getDate("status_date"))
                .setDomainId(rs.getInt("domainId"))
                .build();
    }

    /**
     * <p>updateContractParameter.</p>
     *
     * @param contractId    a int.
     * @param entityAttr a {@link ru.seltevo.oss.kernel.entity.common.bean.EntityAttr} object.
     * @return a boolean.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public boolean updateContractParameter(final int contractId, final EntityAttr entityAttr) throws BGException {
        try {
            // Delegates to the base class and wraps any SQLException in BGException, so callers
            // handle one exception type. The boolean comes straight from the base.
            return super.updateEntityAttribute(contractId, entityAttr);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * <p>deleteContractParameter.</p>
     *
     * @param entityId a int.
     * @param entitySpecAttrId a int.
     * @return a boolean.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public boolean deleteContractParameter(final int entityId, final int entitySpecAttrId) throws BGException {
        // Pure delegation. Unlike the update methods, no SQLException is wrapped here, because the
        // base method declared for this call throws only BGException.
        return super.deleteEntityAttribute(entityId, entitySpecAttrId);
    }

    /**
     * <p>updateContractParameters.</p>
     *
     * @param contractId    a int.
     * @param entityAttributes a {@link java.util.Map} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    @Deprecated
    public void updateContractParameters(final int contractId, final Map<Integer, EntityAttr> entityAttributes)
            throws BGException {
        try {
            // Same SQLException wrapping as updateContractParameter, but for a whole map of
            // attributes written in one base call.
            super.updateEntityAttributes(contractId, entityAttributes);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * <p>getContractParameters.</p>
     *
     * @param contractId     a int.
     * @param paramGroupId a int.
     * @return a {@link Map<Integer, EntityAttr>} object with {specAttrId, attr}
     * @throws java.lang.Exception if any.
     */
    public Map<Integer, EntityAttr> getContractParameters(final int contractId, final int paramGroupId)
            throws Exception {
        final Map<Integer, EntityAttr> result;
        // A positive group id limits the read to that parameter group's attributes. Zero or a
        // negative value reads every attribute of the contract, whatever its group.
        if (paramGroupId > 0) {
            result = super.getEntityAttributes(paramGroupId, contractId, false);
        } else {
            result = super.getAllEntityAttributes(contractId, false);
        }
        // A null from the base becomes an empty mutable map, so callers can iterate or add without
        // a null check. The capacity 4 is only a sizing hint.
        return result != null ? result : new HashMap<>(4);
    }

    /**
     * <p>getContractParameters.</p>
     *
     * @param entityId       a int.
     * @param entitySpecAttrIds a {@link java.util.Set} object.
     * @return a {@link Map<Integer, EntityAttr>} object with {specAttrId, attr}
     * @throws java.lang.Exception if any.
     */
    public Map<Integer, EntityAttr> getContractParameters(final int entityId, final Set<Integer> entitySpecAttrIds)
            throws Exception {
        // Reads only the listed spec attribute ids. The map is keyed by spec attribute id, as
        // documented above.
        return super.getEntityAttributes(entityId, entitySpecAttrIds);
    }

    /**
     * <p>getContractParameterValuesForParameterIds.</p>
     *
     * @param contractId   a int.
     * @param parameterIds a {@link java.util.Set} object.
     * @return a {@link Map<Integer, String>} object with {specAttrId, value}
     * @throws java.lang.Exception if any.
     */
    public Map<Integer, String> getContractParameterValuesForParameterIds(
            final int contractId, final Set<Integer> parameterIds) throws Exception {
        // Returns values already rendered as strings, keyed by parameter id, for the ids asked
        // for.
        return super.getEntityValueForIds(contractId, parameterIds);
    }

    /**
     * <p>getContractParameter.</p>
     *
     * @param contractId    a int.
     * @param parameterId a int.
     * @return a {@link ru.seltevo.oss.kernel.entity.common.bean.EntityAttr} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public EntityAttr getContractParameter(final int contractId, final int parameterId) throws BGException {
        // Direct single-attribute read. The typed opt/get methods below wrap the Optional form of
        // this lookup instead.
        return super.getEntityAttribute(contractId, parameterId);
    }

    /**
     * Производит поиск договоров, по строковому/текстовому параметру договора
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrText
     * @throws SQLException
     */
    public void searchContractByParameterText(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrText filterEntityAttrText)
            throws SQLException {
        // All three arguments are checked before the query is built. A null therefore fails with
        // NullPointerException before any temporary table exists, so the finally drop never runs
        // in that case.
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrText, "filterEntityAttrText must be not null");

        // The table name is fixed. MySQL temporary tables are visible only to their own
        // connection, so a second search with the same name on this connection works only because
        // the finally block drops the table first.
        String tableName = "contract_by_param_text";
        // Matching is case-insensitive: the column is upper-cased in SQL and the bound value is
        // upper-cased at the bind below. REGEXP is unanchored, so the value "ab", bound as "AB",
        // matches a stored "xAbY". The fragments from getWhereParameterIds and getFilter begin
        // with " AND" or are empty, and "REGEXP ? " ends with a space, so "ORDER BY" always joins
        // cleanly.
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT "
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.val AS parameter_value"
                + " FROM contract_parameter_type_1 AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " WHERE true AND " + "UPPER(param.val) REGEXP ? " + getWhereParameterIds(filterEntityAttrText.getEntitySpecAttrIds(), "pid") + getFilter(contractFilters, "contract")
                + "ORDER BY contract.title";

        // The single placeholder takes the upper-cased search value. executeUpdate runs the CREATE
        // TEMPORARY TABLE ... AS SELECT, which fills the table without returning rows.
        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            ps.setString(index.getNext(), filterEntityAttrText.getValue().toUpperCase());
            ps.executeUpdate();

            Page page = searchResult.getPage();
            // The page is read from the temporary table first and the record count second. Both
            // calls must happen inside the try, before finally drops the table. The lambda turns
            // the stored parameter_value into the DTO's search value.
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            // Runs even when the CREATE or the listing throws, so the next search on this
            // connection can create the same table name again.
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Same flow as the contract text search, but it searches values stored on objects. Contracts
     * are reached through object.cid, and parameter ids are filtered on the param_id column
     * instead of pid.
     */
    public void searchContractByobjectParameterText(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrText filterEntityAttrText)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrText, "filterEntityAttrText must be not null");

        String tableName = "contract_by_object_param_text";
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT"
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.value AS parameter_value"
                + " FROM object_param_value_text AS param"
                + " LEFT JOIN object ON object.id=param.object_id"
                + " LEFT JOIN contract ON contract.id=object.cid"
                + " WHERE true AND " + "UPPER(param.value) REGEXP ? " + getWhereParameterIds(filterEntityAttrText.getEntitySpecAttrIds(), "param_id") + getFilter(contractFilters, "contract")
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            // As in the contract text search, the value is upper-cased to match
            // UPPER(param.value), which gives case-insensitive regular expression matching.
            ps.setString(index.getNext(), filterEntityAttrText.getValue().toUpperCase());
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Возвращает текстовый/строковый параметр договора
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return
     * @throws BGException
     */
    public Optional<EntityAttrText> optContractParameterText(final int contractId, final int parameterId)
            throws BGException {
        // The base returns an attribute of any type. filter plus map narrow it to a text
        // attribute, so a parameter of another type yields an empty Optional instead of a
        // ClassCastException.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrText)
                .map(attr -> (EntityAttrText) attr);
    }

    /**
     * Объект Optional со значением текстового/строкового параметра договора
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return
     * @throws BGException
     */
    public Optional<String> optContractParameterTextAsString(final int contractId, final int parameterId)
            throws BGException {
        // Optional.map turns a text attribute whose value is null into an empty Optional as well,
        // so empty covers three cases: no parameter, a parameter of another type, or a null value.
        return optContractParameterText(contractId, parameterId)
                .map(EntityAttrText::getValue);
    }

    /**
     * Производит поиск договоров, по параметру договора типа дата
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrDate
     * @throws SQLException
     */
    public void searchContractByParameterDate(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrDate filterEntityAttrDate)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrDate, "filterEntityAttrDate must be not null");

        // Either bound may be null, making the range open on that side. A null bound emits no
        // comparison clause. The same null test is passed to psSetDate together with the shared
        // IndexHolder, so each bound value lines up with the placeholder emitted for it. For
        // example, with only date2 set, the SQL holds just "param.val<=?" and date2 goes to the
        // first position.
        java.util.Date date1 = filterEntityAttrDate.getPeriodFrom();
        java.util.Date date2 = filterEntityAttrDate.getPeriodTo();

        String tableName = "contract_by_param_date";
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT "
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.val AS parameter_value"
                + " FROM contract_parameter_type_6 AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " WHERE true "
                + getWhereParameterIds(filterEntityAttrDate.getEntitySpecAttrIds(), "pid")
                + getFilter(contractFilters, "contract")
                + Optional.ofNullable(date1).map(value -> "AND param.val>=? ").orElse("")
                + Optional.ofNullable(date2).map(value -> "AND param.val<=? ").orElse("")
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            psSetDate(ps, date1 != null, index, date1);
            psSetDate(ps, date2 != null, index, date2);
            ps.executeUpdate();

            Page page = searchResult.getPage();
            // Dates are rendered with the pattern dd.MM.yyyy for the DTO's search value, while
            // filtering and sorting work on the stored date column.
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> TimeUtils.format(rs.getDate("parameter_value"), "dd.MM.yyyy"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Возвращает параметр договора содержащий дату
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return
     * @throws BGException
     */
    public Optional<EntityAttrDate> optContractParameterDate(final int contractId, final int parameterId)
            throws BGException {
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrDate)
                .map(attr -> (EntityAttrDate) attr);
    }

    /**
     * Возвращает значение параметра договора содержащего дату
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @param defaultValue - Значение по умолчанию
     * @return
     * @throws BGException
     */
    public Date getContractParameterDate(final int contractId, final int parameterId, Date defaultValue)
            throws BGException {
        // The default is returned when the parameter is missing, is not a date attribute, or holds
        // a null value.
        return optContractParameterDate(contractId, parameterId)
                .map(EntityAttrDate::getValue)
                .orElse(defaultValue);
    }

    /**
     * Возвращает параметр договора содержащий логическое значение
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return
     * @throws BGException
     */
    public Optional<EntityAttrBoolean> optContractParameterBoolean(final int contractId, final int parameterId)
            throws BGException {
        // Narrows to the boolean attribute class in the same way as the other typed getters, so a
        // parameter of another type gives an empty Optional.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrBoolean)
                .map(attr -> (EntityAttrBoolean) attr);
    }

    /**
     * Возвращает значение параметра договора содержащего логическое значение (true/false)
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @param defaultValue - Значение по умолчанию
     * @return
     * @throws BGException
     */
    public Boolean getContractParameterBoolean(final int contractId, final int parameterId, Boolean defaultValue)
            throws BGException {
        // The default may itself be null. Because the return type is the boxed Boolean, callers
        // that unbox the result need a non-null default.
        return optContractParameterBoolean(contractId, parameterId)
                .map(EntityAttrBoolean::getValue)
                .orElse(defaultValue);
    }

    /**
     * Производит поиск договоров, по телефонному номеру договора
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrPhone
     * @throws SQLException
     */
    public void searchContractByParameterPhone(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrPhone filterEntityAttrPhone)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrPhone, "filterEntityAttrPhone must be not null");
        // A null phone omits the REGEXP clause, so the search then returns every phone parameter
        // row that passes the other filters. A non-null phone is used unchanged as a regular
        // expression, without upper-casing or escaping.
        String phone = filterEntityAttrPhone.getValue();
        String tableName = "contract_by_param_date";
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT "
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.phone AS parameter_value"
                + " FROM contract_parameter_type_phone_item AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " WHERE true "
                + getWhereParameterIds(filterEntityAttrPhone.getEntitySpecAttrIds(), "pid") + getFilter(contractFilters, "contract")
                + Optional.ofNullable(phone).map(value -> "AND param.phone REGEXP ? ").orElse("")
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            // Binds the phone only under the same null condition that emitted its placeholder, so
            // the parameter index stays aligned with the SQL.
            psSetString(ps, phone != null, index, phone);
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Объект Optional с данными по телефонным номерам договора
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return EntityAttrPhone {@link EntityAttrPhone}
     * @throws BGException
     */
    public Optional<EntityAttrPhone> getContractParameterPhone(final int contractId, final int parameterId)
            throws BGException {
        // Returns the whole phone attribute, with all its numbers, when the parameter exists and
        // is of the phone class.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrPhone)
                .map(attr -> (EntityAttrPhone) attr);
    }

    /**
     * Первый телефонный номер договора или null
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return String
     * @throws BGException
     */
    public String getContractParameterPhoneFirst(final int contractId, final int parameterId)
            throws BGException {
        // Returns the first entry of the unformatted phone list. It returns null when the
        // parameter is missing, is not a phone attribute, or has an empty list. The empty check
        // inside filter guarantees that get(0) never runs on an empty list.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrPhone && !((EntityAttrPhone) attr).toUnformattedPhoneList().isEmpty())
                .map(attr -> ((EntityAttrPhone) attr).toUnformattedPhoneList().get(0))
                .orElse(null);
    }

    /**
     * Производит поиск договоров, по email
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrEmail
     * @throws SQLException
     */
    public void searchContractByParameterEmail(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrEmail filterEntityAttrEmail)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrEmail, "filterEntityAttrEmail must be not null");
        // A null email drops the REGEXP clause, so every email parameter row that passes the
        // contract filters is listed. A non-null value is matched as a case-sensitive regular
        // expression, unlike the text search.
        String email = filterEntityAttrEmail.getValue();

        String tableName = "contract_by_param_email";
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT "
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.email AS parameter_value"
                + " FROM contract_parameter_type_3 AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " WHERE true "
                + getWhereParameterIds(filterEntityAttrEmail.getEntitySpecAttrIds(), "pid") + getFilter(contractFilters, "contract")
                + Optional.ofNullable(email).map(value -> "AND param.email REGEXP ? ").orElse("")
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            psSetString(ps, email != null, index, email);
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Объект Optional с данными по e-mail договора
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return EntityAttrEmail {@link EntityAttrEmail}
     * @throws BGException
     */
    public Optional<EntityAttrEmail> getContractParameterEmail(final int contractId, final int parameterId)
            throws BGException {
        // Narrows the base attribute to the email class. Any other attribute type, or a missing
        // parameter, gives an empty Optional.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrEmail)
                .map(attr -> (EntityAttrEmail) attr);

    }

    /**
     * Объект Optional с первым e-mail договора
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return String
     * @throws BGException
     */
    public Optional<String> optContractParameterEmailFirst(final int contractId, final int parameterId)
            throws BGException {
        // The filter rejects an empty address list before get(0) runs. A contract whose email
        // parameter holds no addresses therefore yields an empty Optional.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrEmail && !((EntityAttrEmail) attr).getAddressList().isEmpty())
                .map(attr -> ((EntityAttrEmail) attr).getAddressList().get(0));
    }

    /**
     * Объект Optional с данными по E-Mail адресам договора преобразованными в строку
     * @param contractId - ИД договора
     * @param parameterId - ИД параметра
     * @return String
     * @throws BGException
     */
    public Optional<String> optContractParameterEmailAsString(final int contractId, final int parameterId)
            throws BGException {
        // The string form comes from the attribute's own toString. getEmailFromContractParameter
        // below relies on this method for its first choice.
        return getContractParameterEmail(contractId, parameterId)
                .map(EntityAttrEmail::toString);
    }

    /**
     * Производит поиск договоров, по параметру списка договора
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrList
     * @throws SQLException
     */
    public void searchContractByParameterList(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrList filterEntityAttrList)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrList, "filterEntityAttrList must be not null");
        // Unlike the other searches, the list search filters on one parameter id. A value of zero
        // or less drops the pid condition and searches every list parameter.
        int parameterId = filterEntityAttrList.getEntitySpecAttrId();
        Set<Integer> valueIds = filterEntityAttrList.getValueIds();

        String tableName = "contract_by_param_list";
        // The values table t3 is joined on both the item id and the parameter id, so the same item
        // id under two different list parameters resolves to each parameter's own title. The
        // joined title becomes parameter_value. A null or empty valueIds set adds no value
        // restriction. Both ids are spliced into the SQL text rather than bound.
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT"
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " t3.title AS parameter_value"
                + " FROM contract_parameter_type_7 AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " LEFT JOIN contract_parameter_type_7_values AS t3 ON t3.id=param.val AND t3.pid=param.pid"
                + " WHERE true "
                + ((parameterId > 0 ? "AND param.pid=" + parameterId + " " : ""))
                + getFilter(contractFilters, "contract")
                + ((valueIds != null && !valueIds.isEmpty() ? "AND param.val IN ( " + Utils.toString(valueIds) + " ) " : ""))
                + "ORDER BY contract.title";

        // The statement has no placeholders, so nothing is bound before the CREATE runs.
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Объект Optional с данными по параметру списка контракта.
     * @param contractId - ИД контракта
     * @param parameterId - ИД параметра
     * @return EntityAttrList {@link EntityAttrList}
     * @throws BGException
     */
    public Optional<EntityAttrList> getContractParameterList(final int contractId, final int parameterId) throws BGException {
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrList)
                .map(attr -> (EntityAttrList) attr);

    }

    /**
     * Объект Optional с данными по параметру списка контракта преобразованными в строку
     * @param contractId - ИД контракта
     * @param parameterId - ИД параметра
     * @return String
     * @throws BGException
     */
    public Optional<String> getContractParameterListAsString(final int contractId, final int parameterId)
            throws BGException {
        // Performs the same narrowing as getContractParameterList, inline.
        final Optional<EntityAttrList> attrList = super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrList)
                .map(attr -> (EntityAttrList) attr);

        // The item directory for this parameter id is built even when the contract has no such
        // attribute.
        final Directory<ContractParameterListItem> directory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterListItem.class, con, parameterId, true);

        // A positive stored value is resolved to its item title through the directory, while zero
        // or less falls back to the custom free-text value. For example, value 3 gives the title
        // of item 3, and value 0 gives the custom text. No attribute gives empty. A null title or
        // custom value also gives empty, through ofNullable.
        return Optional.ofNullable(attrList.isEmpty() ? null : attrList.get().getValue() > 0 ? directory.get(attrList.get().getValue()).getTitle() : attrList.get().getCustomValue());
    }

    /**
     * Производит поиск договоров, по параметру множественного списка контракта
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrMultiList
     * @throws SQLException
     */
    public void searchContractByParameterMultiList(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrMultiList filterEntityAttrMultiList)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrMultiList, "filterEntityAttrMultiList must be not null");

        // Same id and value rules as the single-list search: a parameter id of zero or less
        // searches all multi-list parameters, and an empty set adds no value restriction.
        int parameterId = filterEntityAttrMultiList.getEntitySpecAttrId();
        Set<Integer> valueIds = filterEntityAttrMultiList.getValueIds();

        String tableName = "contract_by_param_multilist";
        // Each selected item of a multi-list is its own row in the item table. A contract matching
        // several chosen values therefore appears once per matching item in the temporary table
        // and in the page read from it.
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT"
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " t3.title AS parameter_value"
                + " FROM contract_parameter_type_multilist_item AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " LEFT JOIN contract_parameter_type_multilist_values AS t3 ON t3.id=param.val AND t3.pid=param.pid"
                + " WHERE true "
                + ((parameterId > 0 ? "AND param.pid=" + parameterId + " " : ""))
                + getFilter(contractFilters, "contract")
                + ((valueIds != null && !valueIds.isEmpty() ? "AND param.val IN ( " + Utils.toString(valueIds) + " ) " : ""))
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Объект Optional с данными по параметру множественного списка контракта.
     * @param contractId - ИД контракта
     * @param parameterId - ИД параметра
     * @return EntityAttrMultiList {@link EntityAttrMultiList}
     * @throws BGException
     */
    public Optional<EntityAttrMultiList> getContractParameterMultiList(final int contractId, final int parameterId) throws BGException {
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrMultiList)
                .map(attr -> (EntityAttrMultiList) attr);
    }

    /**
     * Объект Optional с данными по параметру множественного списка контракта преобразованными в строку
     * @param contractId - ИД контракта
     * @param parameterId - ИД параметра
     * @return String
     */
    public Optional<String> getContractParameterMultiListAsString(final int contractId, final int parameterId) throws BGException {
        // The title is taken from the attribute as a whole. A null title gives an empty Optional
        // through ofNullable.
        Optional<EntityAttrMultiList> attrMultiList = getContractParameterMultiList(contractId, parameterId);
        return Optional.ofNullable(attrMultiList.isEmpty() ? null : attrMultiList.get().getTitle());
    }


    /**
     * Производит поиск договоров, по адресному параметру договора
     * @param searchResult
     * @param contractFilters
     * @param filterEntityAttrAddress
     * @throws SQLException
     */
    public void searchContractByParameterAddress(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters, FilterEntityAttrAddress filterEntityAttrAddress)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrAddress, "filterEntityAttrAddress must be not null");
        // The street, house, flat and room filters are each optional. Zero or less for an id, or a
        // blank string for flat or room, leaves that part unrestricted.
        int streetId = filterEntityAttrAddress.getStreetId();
        int houseId = filterEntityAttrAddress.getHouseId();
        String flat = filterEntityAttrAddress.getFlat();
        String room = filterEntityAttrAddress.getRoom();

        String whereHouse = "";
        // A house id takes precedence over the street. For example, house 10 with street 5 gives
        // "param.hid=10", while house 0 with street 5 gives a subquery over every house on street
        // 5. Both ids are spliced into the SQL as numbers.
        if (houseId > 0) {
            whereHouse = "AND param.hid=" + houseId + " ";
        } else if (streetId > 0) {
            whereHouse = "AND param.hid IN ( SELECT id FROM address_house WHERE streetid=" + streetId + " ) ";
        }

        String tableName = "contract_by_param_address";
        // The flat and room clauses are emitted only for non-blank values. Their placeholders come
        // after all spliced fragments, so flat, when present, always binds before room.
        String query = "CREATE TEMPORARY TABLE " + tableName + " AS"
                + " SELECT"
                + " contract.id AS contract_id,"
                + " contract.title AS contract_title,"
                + " contract.comment AS contract_comment,"
                + " param.address AS parameter_value"
                + " FROM contract_parameter_type_2 AS param"
                + " LEFT JOIN contract ON contract.id=param.cid"
                + " WHERE true "
                + getWhereParameterIds(filterEntityAttrAddress.getEntitySpecAttrIds(), "pid")
                + whereHouse
                + getFilter(contractFilters, "contract")
                + (Utils.notBlankString(flat) ? "AND param.flat REGEXP ? " : "")
                + (Utils.notBlankString(room) ? "AND param.room REGEXP ? " : "")
                + "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            IndexHolder index = new IndexHolder();
            // The value is wrapped so that it must appear with no other digits around it. For
            // example, flat "12" matches "12", "12a" or "fl 12", but not "112" or "123". The
            // wrapped string is built even when the clause was not emitted, but it is bound only
            // under the same non-blank test.
            psSetString(ps, Utils.notBlankString(flat), index, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
            psSetString(ps, Utils.notBlankString(room), index, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        } finally {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * <p>getContractParameterAddress.</p>
     *
     * @param contractId a int.
     * @param parameterId a int.
     * @return a {@link java.util.Optional} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public Optional<EntityAttrAddress> getContractParameterAddress(final int contractId, final int parameterId) throws BGException {
        // Narrows to the address attribute class in the same way as the other typed getters.
        return super.optEntityAttribute(contractId, parameterId)
                .filter(attr -> attr instanceof EntityAttrAddress)
                .map(attr -> (EntityAttrAddress) attr);

    }

    /**
     * <p>getContractParameterAddressAsString.</p>
     *
     * @param contractId a int.
     * @param parameterId a int.
     * @return a {@link java.util.Optional} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public Optional<String> getContractParameterAddressAsString(final int contractId, final int parameterId)
            throws BGException {
        // Equivalent to mapping the Optional to the address title. A null title gives an empty
        // Optional.
        return Optional.ofNullable(
                getContractParameterAddress(contractId, parameterId)
                        .map(EntityAttrAddress::getTitle)
                        .orElse(null));
    }

    /**
     * <p>
     * getEmailFromContractParameter.</p>
     *
     * @param contractId   a int.
     * @param parameterId a int.
     * @return a {@link java.lang.String} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public String getEmailFromContractParameter(int contractId, int parameterId) throws BGException {
        // Ids below 1 return null without querying. Otherwise the email form is preferred and the
        // text parameter is the fallback. Because orElse takes an already evaluated argument, the
        // text lookup runs even when an email is found.
        if (contractId < 1 || parameterId < 1) {
            return null;
        }
        return optContractParameterEmailAsString(contractId, parameterId)
                .orElse(optContractParameterTextAsString(contractId, parameterId).orElse(null));
    }

    @Override
    protected void updateImpl(Contract contract) throws BGException, SQLException {
        // The id selects the statement: a positive id updates that row, and zero or a negative id
        // inserts a new row with MySQL's INSERT ... SET form. Both use the same column list, and
        // "WHERE id=?" is appended only for an update. The second prepareStatement argument, 1, is
        // the value of Statement.RETURN_GENERATED_KEYS.
        if (contract == null) throw new BGException("contract == null");

        boolean update = contract.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?, mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?, scid=?, sub_list=?, sub_mode=?, status=?, status_date=?, domainId=?" + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query, 1)) {
            // The binds below must follow the order of the SET list exactly: 18 values, from gr to
            // domainId. After the last one, index is 19.
            int index = 1;

            ps.setLong(index++, contract.getGroups());
            // The title is trimmed before saving, so " A1 " is stored as "A1". A null title is
            // stored as null.
            ps.setString(index++, contract.getTitle() != null ? contract.getTitle().trim() : null);
            ps.setInt(index++, contract.getCommentPatternId());
            ps.setString(index++, contract.getPassword());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
            ps.setInt(index++, contract.getBalanceMode());
            ps.setBigDecimal(index++, contract.getBalanceLimit());
            ps.setInt(index++, contract.getParamGroupId());
            ps.setInt(index++, contract.getPersonType());
            ps.setString(index++, contract.getComment());
            ps.setBoolean(index++, contract.isHidden());
            ps.setInt(index++, contract.getSuperCid());
            ps.setString(index++, contract.getDependSubList());
            ps.setInt(index++, contract.getBalanceSubMode());
            ps.setInt(index++, contract.getStatus());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getStatusTimeChange()));
            ps.setInt(index++, contract.getDomainId());

            // The base helper receives index 19, the position of the "WHERE id=?" placeholder when
            // updating.
            executeUpdate(contract, index, ps);
            // Runs only after the row write returns, using the contract's id.
            new ContractLabelManager(con).syncLabelAndGroupContract(contract.getId());
        } catch (Exception e) {
            // Every failure, including SQLException and errors from the label step, reaches
            // callers as BGException.
            throw new BGException(e);
        }
    }

    /**
     * @param contractId
     * @param entityAttr
     * @throws ru.seltevo.bgbilling.common.BGException
     * @apiNote use {@link #updateContractParameter(int, EntityAttr)}
     */
    @Deprecated
    public void updateParameter(int contractId, EntityAttr entityAttr) throws BGException {
        try {
            // Same as updateContractParameter, except that the base method's boolean result is
            // discarded.
            super.updateEntityAttribute(contractId, entityAttr);
        }  catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public void updateMode(int contractId, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode contractMode) throws BGException {
        // A negative id or a null mode returns silently. Id 0 passes this check. The mode is
        // stored as 1 for DEBET and 0 for any other value, both in contract.mode and in the log
        // row.
        if (contractId < 0 || contractMode == null) {
            return;
        }

        try {
            String query = "UPDATE " + tableName + " SET mode=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode.DEBET == contractMode ? 1 : 0);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            // The log insert has no column list, so its values must follow the table's column
            // order: time, user id, mode, contract id.
            query = "INSERT INTO log_contract_mode VALUES ( now(), ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, userId);
                ps.setInt(2, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode.DEBET == contractMode ? 1 : 0);
                ps.setInt(3, contractId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            // A failure in either statement is logged and rethrown before the event line, so a
            // modification event is published only when both statements succeed.
            logError(ex);
            throw new BGException(ex);
        }

        // The event is queued to fire after the surrounding transaction commits, not immediately.
        EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
    }

    public void updateFace(int contractId, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace contractFace) throws BGException {
        // Same structure as updateMode. The face is stored as 0 for FIZIC and 1 for any other
        // value, both in contract.fc and in log_contract_face.
        if (contractId < 0 || contractFace == null) {
            return;
        }

        try {
            String query = "UPDATE " + tableName + " SET fc=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace.FIZIC == contractFace ? 0 : 1);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            query = "INSERT INTO log_contract_face VALUES ( now(), ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, userId);
                ps.setInt(2, ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace.FIZIC == contractFace ? 0 : 1);
                ps.setInt(3, contractId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            logError(ex);
            throw new BGException(ex);
        }

        EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
    }

    /**
     * <p>Сохранение пароля контракта</p>
     *
     * @param contractId Идентификатор контракта
     * @param pswd1 Пароль контракта
     * @param pswd2 Повтор пароля
     * @param isPswdAuto если true, проверка пароля не выполняется
     * @return Изменялся или нет пароль
     * @throws ru.seltevo.bgbilling.common.BGException some exception
     */
    public boolean updatePassword(int contractId, String pswd1, String pswd2, boolean isPswdAuto) throws BGException {
        // Returns true whenever the UPDATE runs without SQLException, even if no row has this id.
        boolean result = false;

        // Validation is skipped when isPswdAuto is true. Otherwise a non-null message from
        // ContractUtils.checkPassword is thrown as BGMessageException, before any SQL runs.
        if (!isPswdAuto) {
            String error = ContractUtils.checkPassword(Setup.getSetup(), pswd1, pswd2);

            if (error != null) {
                throw new BGMessageException(error);
            }
        }

        try {
            // The stored password is the trimmed first argument. pswd2 takes part only in the
            // validation above.
            pswd1 = pswd1.trim();

            String query = "UPDATE contract SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd1);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            result = true;
        } catch (SQLException ex) {
            // The SQL error is converted into a user-facing BGMessageException carrying only the
            // localized message.
            throw new BGMessageException(ex.getLocalizedMessage());
        }

        return result;
    }


    /**
     * <p>list.</p>
     *
     * @param title         a {@link java.lang.String} object.
     * @param comment       a {@link java.lang.String} object.
     * @param fc            a int.
     * @param groupMaskAnd  a long.
     * @param firm          a int.
     * @param entityFilter       a {@link java.util.List} object.
     * @param subContracts  a boolean.
     * @param closed        a boolean.
     * @param hidden        a boolean.
     * @param page          a {@link ru.seltevo.common.model.Page} object.
     * @return a {@link java.util.List} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     * @apiNote use {@link #list(ContractFilters, List, String, Page)}
     * @see #list(ContractFilters, List, String, Page)
     */
    @Deprecated
    public List<Contract> list(
            String title, String comment, int fc, long groupMaskAnd, int firm,
            List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed,
            boolean hidden, Page page) throws BGException {
        // Maps the legacy positional arguments onto ContractFilters, always sorts by title and
        // passes no label filter. The firm argument is not part of the filters built here.
        ContractFilters contractFilters = ContractFilters.builder()
                .setTitle(title)
                .setComment(comment)
                .setFaceType(fc)
                .setGroupMask(groupMaskAnd)
                .setSubContracts(subContracts)
                .setClosed(closed)
                .setHidden(hidden)
                .build();
        return list(contractFilters, entityFilter, "title", page);
    }

    /**
     * Производит поиск договоров по критериям фильтрации
     *
     * @param contractFilters объект с параметрами фильтрации {@link ContractFilters}
     * @param entityFilter список фильтров привязанных к дополнительным параметрам договора {@link FilterEntityAttr}
     * @param page фильтр пагинации {@link Page}
     * @return список найденных договоров
     * @throws ru.seltevo.bgbilling.common.BGException
     * @see #list(ContractFilters, List, String, Page)
     */
    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Page page) throws BGException {
        // Fixes the sort order to "title". The overloads of list all end in the six-argument
        // version.
        return list(contractFilters, entityFilter, "title", page);
    }

    /**
     *
     * @param title
     * @param comment
     * @param fc
     * @param groupMaskAnd
     * @param firm
     * @param entityFilter
     * @param subContracts
     * @param closed
     * @param hidden
     * @param orderBy
     * @param page
     * @return
     * @throws ru.seltevo.bgbilling.common.BGException
     * @see #list(ContractFilters, List, String, Page)
     * @apiNote use {@link #list(ContractFilters, List, String, Page)}
     */
    @Deprecated
    public List<Contract> list(
            String title, String comment, int fc, long groupMaskAnd, int firm,
            List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed, boolean hidden,
            String orderBy, Page page) throws BGException {
        ContractFilters contractFilters = ContractFilters.builder()
                .setTitle(title)
                .setComment(comment)
                .setFaceType(fc)
                .setGroupMask(groupMaskAnd)
                .setSubContracts(subContracts)
                .setClosed(closed)
                .setHidden(hidden)
                .build();
        // Same mapping as the other legacy overload, but the caller chooses the sort order.
        return list(contractFilters, entityFilter, orderBy, page);
    }

    /**
     * Производит поиск договоров по критериям фильтрации с учетом привязанных меток
     *
     * @param contractFilters объект с параметрами фильтрации {@link ContractFilters}
     * @param entityFilter список фильтров привязанных к дополнительным параметрам договора {@link FilterEntityAttr}
     * @param page фильтр пагинации {@link Page}
     * @param labelIds список вкладок, по которым можно фильтровать договоры
     * @param inAllLabels  требует наличия договора во всех вкладках, а не в любой из списка
     * @return a {@link java.util.List} object.
     * @throws ru.seltevo.bgbilling.common.BGException some exception
     * @see #list(ContractFilters, List, String, Page)
     */
    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Page page, Set<Integer> labelIds, boolean inAllLabels) throws BGException {
        // Adds label filtering with the default "title" sort order.
        return list(contractFilters, entityFilter, "title", page, labelIds, inAllLabels);
    }

    /**
     * Производит поиск договоров по критериям фильтрации
     *
     * @param contractFilters объект с параметрами фильтрации {@link ContractFilters}
     * @param entityFilter список фильтров привязанных к дополнительным параметрам договора {@link FilterEntityAttr}
     * @param orderBy сортировка
     * @param page фильтр пагинации {@link Page}
     * @return список найденных договоров
     * @throws ru.seltevo.bgbilling.common.BGException
     * @see #list(String, String, int, long, int, java.util.List, boolean, boolean, boolean, Page)
     */
    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, Page page) throws BGException {
        // Passes a null label set, so no label condition is added and no GROUP BY is used.
        return list(contractFilters, entityFilter, orderBy, page, null, false);
    }

    /**
     * Производит поиск договоров по критериям фильтрации с учетом привязанных меток
     *
     * @param contractFilters объект с параметрами фильтрации {@link ContractFilters}
     * @param entityFilter список фильтров привязанных к дополнительным параметрам договора
     * @param orderBy сортировка
     * @param page фильтр пагинации {@link Page}
     * @param labelIds список вкладок, по которым можно фильтровать договоры
     * @param inAllLabels  требует наличия договора во всех вкладках, а не в любой из списка
     * @throws ru.seltevo.bgbilling.common.BGException
     * @see #list(String, String, int, long, int, java.util.List, boolean, boolean, boolean, Page)
     */
    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, Page page, Set<Integer> labelIds, boolean inAllLabels) throws BGException {
        // The Java-side current date is bound for the "closed" test. getFilter, used by the
        // searches, compares with the database's CURRENT_DATE instead.
        java.sql.Date sqlNow = TimeUtils.convertDateToSqlDate(new java.util.Date());

        StringBuilder where = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        // Restrictions apply unless the user is an admin and the permission checker is disabled. A
        // user with both a contract parameter id and a contract id is limited to contracts whose
        // contract_parameter_type_8 row has that pid and val. Other users get the role-based
        // domain and label filter.
        if (!PermissionOfRoles.isAdmin(userId) || !PermissionOfRoles.isPermissionCheckerDisabled()) {
            Optional<User> userOpt = PermissionOfRoles.getUserById(userId);

            if (userOpt.isPresent()) {
                User user = userOpt.get();

                if (user.getContractCid() > 0 && user.getContractPid() > 0) {
                    sb.append("LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");

                    if (user.getContractCid() > 0 && user.getContractPid() > 0) {
                        where.append(" AND par.pid=" + user.getContractPid() + " AND par.val=" + user.getContractCid());
                    }
                } else {
                    addLabelAndDomainFilter(where, user);
                }
            }
        }

        // The label join is always added, because addLabelAndDomainFilter refers to
        // labels.label_id. A contract linked to several labels produces one joined row per label.
        sb.append("LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id");

        String what = null;
        String groupBy = "";
        // With a non-empty label set, only contract columns are selected, the label condition is
        // added, and rows are grouped by contract.id. Without it, what stays null and nothing is
        // grouped.
        if (Utils.notEmptyCollection(labelIds)) {
            what = tableName + ".* ";
            addLabelsWhereFilter(labelIds, where, inAllLabels);
            groupBy += "contract.id";
        }
        // Decides per field between REGEXP and LIKE by whether the text compiles as a Java regular
        // expression. For example, "A.1" compiles and is used as a regular expression, while "a("
        // does not compile and becomes LIKE "%a(%".
        boolean titleRegexp = isRegexp(contractFilters.getTitle());
        boolean commentRegexp = isRegexp(contractFilters.getComment());

        // The values below must be added in exactly the order of the "?" placeholders in the WHERE
        // string passed to super.list. Any new condition needs its value inserted at the matching
        // position.
        List<Object> params = new ArrayList<>();

        // contract filter ================================================
        // contract id
        if (contractFilters.getContractId() > 0) {
            // Added only when the id is positive, matching the " contract.id=? AND " prefix that
            // is emitted only then.
            params.add(contractFilters.getContractId());
        }
        // group mask and
        params.add(contractFilters.getGroupMask());
        // The mask is used three times for "(?=0 OR contract.gr&?=?)". A mask of 0 disables the
        // test. Otherwise every mask bit must be set: with mask 6, gr 7 passes and gr 2 fails.
        params.add(contractFilters.getGroupMask());
        params.add(contractFilters.getGroupMask());
        // sub contracts
        params.add(contractFilters.isSubContracts());
        // face
        params.add(
                contractFilters.getFaceType() != 0
                        && contractFilters.getFaceType() != 1);
        // The preceding boolean is true for any face type other than 0 or 1, such as -1, and then
        // disables the "contract.fc=?" comparison. For 0 or 1, fc must equal this value.
        params.add(
                contractFilters.getFaceType());
        // closed
        params.add(contractFilters.isClosed());
        // Pairs with isClosed for "(? OR contract.date2 IS NULL OR ?<=contract.date2)". Closed
        // contracts are kept only when isClosed is true.
        params.add(sqlNow);
        // hidden
        params.add(contractFilters.isHidden());
        // title
        if (Utils.notBlankString(contractFilters.getTitle())) {
            params.add(contractFilters.getTitle());
            // The regular expression form is upper-cased to match UPPER(contract.title). The LIKE
            // form is wrapped in % for a substring match, so "12" finds "A-12-B". The null branch
            // is never reached, because the enclosing check requires a non-blank title.
            params.add(contractFilters.getTitle() != null ? (titleRegexp ? contractFilters.getTitle().toUpperCase() : "%" + contractFilters.getTitle() + "%") : null);
        }
        // comment
        if (Utils.notBlankString(contractFilters.getComment())) {
            params.add(contractFilters.getComment());
            // Same REGEXP or LIKE preparation as the title, applied to the comment.
            params.add(contractFilters.getComment() != null ? (commentRegexp ? contractFilters.getComment().toUpperCase() : "%" + contractFilters.getComment() + "%") : null);
        }
        // all
        params.add(Utils.notEmptyCollection(labelIds)
                || contractFilters.getTitle() != null
                || contractFilters.getComment() != null
                || contractFilters.getFaceType() != -1
                || (entityFilter != null && entityFilter.size() > 0)
                || contractFilters.getContractId() > 0);
        // =================================================================

        return super.list(false, page, what, sb.toString(), entityFilter,
                ((contractFilters.getContractId() > 0 ? (" contract.id=? AND ") : ""))
                        + " (?=0 OR contract.gr&?=?)"
                        + where.toString()
                        // contract filter ==========================================
                        // sub contracts
                        + " AND (? OR contract.scid IN (0, -1))"
                        // face
                        + " AND (? OR contract.fc=?)"
                        // closed
                        + " AND (? OR contract.date2 IS NULL OR ?<=contract.date2)"
                        // hidden
                        + " AND (? OR contract.del=0)"
                        // title
                        + (Utils.isBlankString(contractFilters.getTitle()) ? "" : (" AND (? IS NULL OR " + (titleRegexp ? "UPPER(contract.title) REGEXP" : "contract.title LIKE") + " ?)"))
                        // comment
                        + (Utils.isBlankString(contractFilters.getComment()) ? "" : (" AND (? IS NULL OR " + (commentRegexp ? "UPPER(contract.comment) REGEXP" : "contract.comment LIKE") + " ?)"))
                        // all
                        + " AND (? OR contract.gr=0)",

                groupBy, orderBy, params.toArray()
        );
    }


    /**
     * Добавляет фильтр по вкладкам в запрос
     * @param labelIds - Список вкладок, по которым происходит фильтрация
     * @param where - Часть сформированного запроса
     * @param inAllLabels  требует наличия договора во всех вкладках, а не в любой из списка
     */
    private void addLabelsWhereFilter(Set<Integer> labelIds, StringBuilder where, boolean inAllLabels) {
        if (inAllLabels) {
            if (!labelIds.isEmpty()) {
                where.append(" AND (SELECT COUNT(*)=" + labelIds.size() + " FROM contract_label_link"
                        + " WHERE contract_id=contract.id AND label_id IN (" + Utils.toString(labelIds) + ") )");
            }
        } else {
            where.append(" AND contract.id IN (SELECT contract_id FROM contract_label_link WHERE label_id IN (" + Utils.toString(labelIds) + ") )");
        }
    }

    /**
     * Pattern.compile throws for invalid syntax, and for null with NullPointerException. Both are
     * swallowed, so a null or malformed text counts as not a regular expression.
     */
    private boolean isRegexp(String regex) {
        boolean result = false;
        try {
            Pattern.compile(regex);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * <p>getContracts.</p>
     *
     * @param idList a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public List<Contract> getContracts(String idList) throws BGException {
        // A blank string returns an empty list without a query. The text is parsed into integers
        // and re-joined before it is spliced into IN. If nothing usable remains, the method
        // returns early, since "IN ( )" would be invalid SQL.
        List<Contract> result = new ArrayList<>();
        if (Utils.isBlankString(idList)) { return result; }
        idList = Utils.toString(Utils.toIntegerList(idList));
        if (idList.length() == 0) { return result; }

        String query = "SELECT * FROM contract WHERE id IN ( " + idList + " )";
        try {
            try (PreparedStatement ps = con.prepareStatement(query);
                 ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    // Uses the inherited one-argument getFromRS.
                    result.add(getFromRS(rs));
                }
            }

            return result;
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * <p>getSubContracts.</p>
     *
     * @param contractId  a int.
     * @param subMode a int.
     * @return a {@link java.util.List} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public List<Contract> getSubContracts(int contractId, int subMode) throws BGException {
        // A subMode of -1 makes the boolean placeholder true, which disables the sub_mode test and
        // lists every sub-contract of contractId. For example, 0 lists only mode-0 subs. Results
        // are ordered by title.
        List<Contract> result = new ArrayList<>();

        String query = "SELECT * FROM contract WHERE scid=? AND (? OR sub_mode=?) ORDER BY title";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractId);
                ps.setBoolean(2, subMode == -1);
                ps.setInt(3, subMode);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(getFromRS(rs));
                    }
                }
            }

            return result;
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * <p>getByTitle.</p>
     *
     * @param title a {@link java.lang.String} object.
     * @return a {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public Contract getByTitle(String title) throws BGException {
        // The column name is quoted with backticks. optByTitle wraps the result with ofNullable,
        // so a null from here becomes an empty Optional.
        return get("`title`=?", title);
    }

    /**
     * <p>optByTitle.</p>
     *
     * @param title a {@link java.lang.String} object.
     * @return a {@link java.util.Optional} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public Optional<Contract> optByTitle(String title) throws BGException {
        return Optional.ofNullable(getByTitle(title));
    }

    /**
     * <p>updatePassword.</p>
     *
     * @param contractId a int.
     * @param password   a {@link java.lang.String} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public void updatePassword(int contractId, String password) throws BGException {
        // Stores the password exactly as given: unlike the four-argument overload, it does no
        // validation and no trimming.
        String query = "UPDATE contract SET pswd=? WHERE id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, password);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * <p>addLabelAndDomainFilter.</p>
     *
     * @param where a {@link java.lang.StringBuilder} object.
     * @param user  a {@link ru.seltevo.bgbilling.kernel.module.common.bean.User} object.
     */
    public static void addLabelAndDomainFilter(StringBuilder where, User user) {
        // Leaves where unchanged for a null user, user id 0, an admin, a disabled permission
        // checker, or a user without a role. In all these cases no domain or label restriction
        // applies.
        if (user == null || user.getId() == 0 || PermissionOfRoles.isAdmin(user.getId()) || PermissionOfRoles.isPermissionCheckerDisabled()) {
            return;
        }

        Optional<Role> role = PermissionOfRoles.getRoleByUser(user);
        if (role.isEmpty()) {
            return;
        }

        int count = 0;

        // Each permission kit that has domains or labels adds one alternative, and within a kit
        // the domain and label tests are joined with AND. For example, kit one with domains {1}
        // and kit two with labels {5} give " AND (  contract.domainId IN (1)  OR (
        // labels.label_id IN (5)  ) )". The first kit sits directly inside the outer parentheses,
        // and each later kit gets its own pair.
        for (PermissionKit kit : role.get().getPermissionKits()) {
            if (Utils.isEmptyCollection(kit.getDomenIds()) && Utils.isEmptyCollection(kit.getContractLabels())) {
                // A kit with neither domains nor labels adds nothing. If every kit is skipped,
                // count stays 0, no parentheses are opened, and the user sees contracts without
                // restriction.
                continue;
            }

            where.append(count == 0 ? " AND ( " : " OR ( ");

            if (Utils.notEmptyCollection(kit.getDomenIds())) {
                where.append(" contract.domainId IN (").append(Utils.toString(kit.getDomenIds())).append(") ");
            }

            if (Utils.notEmptyCollection(kit.getContractLabels())) {
                if (Utils.notEmptyCollection(kit.getDomenIds())) {
                    where.append(" AND");
                }

                where.append(" labels.label_id IN (").append(Utils.toString(kit.getContractLabels())).append(") ");
            }

            if (count > 0) {
                where.append(" )");
            }

            count++;
        }

        // Closes the parenthesis that the first kit opened with " AND ( ".
        if (count > 0) {
            where.append(" )");
        }
    }

    /**
     * <p>updateDomain.</p>
     *
     * @param contractId a int.
     * @param domainId   a int.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public void updateDomain(int contractId, int domainId) throws BGException {
        // Writes only domainId. No log row is written and no event is published.
        String query = "UPDATE contract SET domainId=? WHERE id=?";
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, domainId);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * <p>getContractByTextParameter.</p>
     *
     * @param parameterId a int.
     * @param value       a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public List<Contract> getContractByTextParameter(int parameterId, String value) throws BGException {
        List<Contract> result = new ArrayList<>();
        // Matches the parameter value exactly and case as stored, within one parameter id. The
        // contract columns are read from the joined row by name through getFromRS.
        String query = "SELECT * FROM contract_parameter_type_1 AS p LEFT JOIN contract AS c ON c.id=p.cid WHERE p.pid=? AND p.val=?";

        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, parameterId);
                ps.setString(index++, value);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(getFromRS(rs));
                    }
                }
            }

            return result;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * <p>getContractForTextlikeParamValue.</p>
     *
     * @param parameterId a int.
     * @param value       a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     */
    public List<Contract> getContractForTextlikeParamValue(int parameterId, String value) {
        // A blank value returns null, not an empty list, so callers must check for null.
        if (Utils.isBlankString(value)) {
            return null;
        }

        List<Contract> result = new ArrayList<>();

        // All three joins are limited to the same parameter id. A contract matches on a string
        // value, a phone item, or an email address.
        String query = "SELECT contract.* FROM contract"
                + " LEFT JOIN contract_parameter_type_1 as param_string ON param_string.cid=contract.id AND param_string.pid=?"
                + " LEFT JOIN contract_parameter_type_phone_item as param_phone_item ON param_phone_item.cid = contract.id AND param_phone_item.pid=?"
                + " LEFT JOIN contract_parameter_type_3 as param_email ON param_email.cid = contract.id AND param_email.pid=?"
                + " WHERE param_string.val=? OR param_phone_item.phone=? OR param_email.email LIKE ?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, parameterId);
            ps.setInt(index++, parameterId);
            ps.setInt(index++, parameterId);
            // The three comparisons use differently cleaned values. For example, " a b+ " becomes
            // "a b+" for the string match, "ab" for the phone match with spaces and plus signs
            // removed, and "%<ab+>%" for the email LIKE, with spaces and semicolons removed and
            // the value enclosed in angle brackets.
            ps.setString(index++, value.trim());
            ps.setString(index++, value.trim().replace(" ", "").replace("+", ""));
            ps.setString(index++, "%<" + value.trim().replace(" ", "").replace(";", "") + ">%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        } catch (Exception ex) {
            // Errors are logged but not thrown, so a failure returns whatever contracts were
            // collected before it, possibly none.
            logError(ex);
        }

        return result;
    }

    /**
     * <p>contractListByFilter.</p>
     *
     * @param contractFilters a {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters} object.
     * @param entityFilter a {@link java.util.List} object.
     * @param page a {@link ru.seltevo.common.model.Page} object.
     * @return a {@link java.lang.String} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public String contractListByFilter(
            ContractFilters contractFilters,
            List<FilterEntityAttr> entityFilter,
            Page page) throws BGException {
        return "{}";
    }


    public void checkContractParameter(final EntityAttr entityAttr) throws BGException {
        // Delegates validation of a single attribute to the base class.
        super.checkEntityAttribute(entityAttr);
    }

    /**
     * через паттерн, без параметров <br/>
     *
     * @param data данные создания договора {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData}
     * @return договор
     * @throws java.lang.Exception проброс ошибок
     */
    public Contract createFromPattern(final ContractCreateData data, final boolean inModules) throws Exception {
        // Passes null module parameters.
        return createFromPattern(data, null, inModules);
    }

    /**
     * <p>Создание договора по шаблону.</p>
     *
     * @param data   a {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData} object.
     * @param params параметры
     * @return договор
     * @throws java.lang.Exception проброс ошибок
     */
    public Contract createFromPattern(final ContractCreateData data, final java.util.Map<String, Object> params, final boolean inModules)
            throws Exception {
        Contract result = null;

        // Starts from the caller's title, which may be null. In that case a title is generated
        // below from the pattern's name generator or from the custom title.
        String title = data.getTitle();

        String query = null;

        // The whole creation runs inside one try block. The catch at its end decides how to clean
        // up the remembered title and which exception type reaches the caller.
        try (java.sql.Statement st = con.createStatement()) {
            ContractPatternDao contractPatternDao = new ContractPatternDao(con);

            // id создаваемого договора
            int id = -1;

            // A missing pattern is replaced by an empty ContractPattern, so later getters can be
            // called. pattern.getId() > 0 is what separates a real pattern from this placeholder.
            ContractPattern pattern = contractPatternDao.getPattern(data.getPatternId());

            if (pattern == null) pattern = new ContractPattern();

            // Before anything is written, a check-mode create event with contract id 0 is sent to
            // modules. Any error text it returns aborts creation with BGException.
            if (pattern.getId() > 0 && pattern.getData() != null && inModules) {
                // модульные интеграции в режиме предварительной проверки
                ContractCreateEvent checkEvent = new ContractCreateEvent(userId, 0, pattern, params, true);
                checkEvent.setDateFrom(data.getDateFrom());
                checkEvent = EventProcessor.getInstance().request(checkEvent);

                if (Utils.notBlankString(checkEvent.getError())) {
                    throw new BGException(checkEvent.getError());
                }
            }

            // Commits whatever work is already pending on the connection before the inserts begin.
            con.commit();

            boolean add = false;
            // A title is generated only when none was given. A custom title overrides the
            // generator's pattern. A custom title without "${" is checked for duplicates at once.
            // The chosen pattern is expanded by getContractTitle with the start date and title
            // parameters, and add marks the title as generated.
            if (data.getTitle() == null) {
                int namePatternId = pattern.getNamePatternId();
                String namePattern = namePatternId > 0 ? (new BGGeneratorDao(con)).get(namePatternId).getPattern() : "";

                if (data.getCustomTitle() != null) {
                    if (data.getCustomTitle().indexOf("${") == -1 && (new ContractPatternDao(con)).isContractTitleDuplicated(data.getCustomTitle(), false, -1)) {
                        throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
                    }

                    namePattern = data.getCustomTitle();
                }

                if (Utils.notBlankString(namePattern)) {
                    title = (new ContractPatternDao(con)).getContractTitle(namePattern, data.getDateFrom(), data.getTitleParams());

                    add = true;
                }
            }

            // A generated title is checked with this class's case-insensitive count query. A
            // caller-supplied title is checked through
            // ContractPatternDao.isContractTitleDuplicated. Either duplicate aborts with
            // MESSAGE_ABOUT_DUPLICATE.
            if ((add && !checkContractTitleOnDublication(title, -1)) || (!add && (new ContractPatternDao(con)).isContractTitleDuplicated(title, true, -1))) {
                throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
            }

            // если имя договора так и не придумалось, придумаем "New contract"
            if (Utils.isBlankString(title)) {
                title = "New contract";
            }


            if (pattern.getId() > 0) {

                // установка группы договора
                long groups = pattern.getGroups();
                // Each label id below 66 sets bit (id - 2) of the group mask: label 2 sets bit 0
                // (value 1), label 5 sets bit 3 (value 8), and label 65 sets bit 63. Labels 66 and
                // above are not reflected in gr but are still linked through the label manager
                // after the insert.
                for (final Integer contractLabelId : pattern.getContractLabels()) {
                    if (contractLabelId < 66) {
                        groups |= 1L << (contractLabelId - 2);
                    }
                }

                // сохраняем договор
                query = "INSERT INTO contract SET gr=?, title=?, pswd=?, date1=?, date2=?, closesumma=?,"
                        + " mode=?, pgid=?, fc=?, title_pattern_id=?, status=?, domainId=?";

                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setLong(1, groups);
                    ps.setString(2, title);
                    ps.setString(3, data.getPassword());
                    ps.setDate(4, TimeUtils.convertDateToSqlDate(data.getDateFrom()));

                    // A lifetime of 0 leaves date2 null, meaning open-ended. Otherwise date2 =
                    // date1 + days - 1, so the start day counts: 1 day ends on date1 itself, and
                    // 30 days end on the 30th day.
                    if (pattern.getDaysToLive() == 0) {
                        ps.setDate(5, null);
                    } else {
                        LocalDate dateFrom = TimeUtils.convertDateToLocalDate(data.getDateFrom());
                        ps.setDate(5, TimeUtils.convertLocalDateToSqlDate(dateFrom.plusDays(pattern.getDaysToLive() - 1)));
                    }

                    // Positions 6 to 12 must follow the SET list order: closesumma, mode, pgid,
                    // fc, title_pattern_id, status, domainId.
                    ps.setBigDecimal(6, pattern.getClosesumma());
                    ps.setInt(7, pattern.getMode());
                    ps.setInt(8, pattern.getParamsGroupId());
                    ps.setInt(9, pattern.getFc());
                    ps.setInt(10, pattern.getPatternId());
                    ps.setInt(11, pattern.getStatus());
                    ps.setInt(12, pattern.getDomainId());

                    ps.executeUpdate();
                }
            } else {
                // Without a real pattern, only the title, start date and password are written, and
                // every other column keeps its table default.
                query = "INSERT INTO contract SET title=?, date1=?, pswd=?";

                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setString(1, title);
                    ps.setDate(2, TimeUtils.convertDateToSqlDate(data.getDateFrom()));
                    ps.setString(3, data.getPassword());

                    ps.executeUpdate();
                }
            }

            // Reads the id generated by the insert on this same connection. It must run right
            // after the insert, before any other insert on the connection. The label links are
            // then set from the pattern, and result is loaded with get(id).
            id = ServerUtils.lastInsertId(con);

            // синхронизируем список ярлыков договора
            new ContractLabelManager(con).setContractLabelIds(id, new ArrayList<Integer>(pattern.getContractLabels()));

            // получает данные созданного договора
            result = get(id);

            // устанавливаем статус договора
            ContractStatus contractStatus = ContractStatus.builder()
                    .setContractId(id)
                    .setStatus(pattern.getStatus())
                    .setDateFrom(data.getDateFrom())
                    .setDateTo(null)
                    .setComment("Статус установлен сервером")
                    .build();

            // Records the initial status from the contract's start date with an open end. This
            // also runs for the empty pattern, whose status comes from ContractPattern's defaults.
            new ContractStatusDao(con).changeStatus(contractStatus, userId, false);

            if (result != null) {
                // установка модулей
                List<String> moduleList = pattern.getModuleList();
                // The contract id is bound once, and only the module id changes between executions
                // of the reused statement.
                if (moduleList != null && !moduleList.isEmpty()) {
                    query = "INSERT INTO contract_module SET cid=?, mid=?";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setInt(1, result.getId());
                        for (final String moduleId : moduleList) {
                            ps.setString(2, moduleId);
                            ps.executeUpdate();
                        }
                    }
                }

                // Reads the pattern XML: for each object element under "//objects", it creates
                // "amount" objects of the "type" id, with an empty title and the contract's start
                // date. For example, amount 3 creates three objects.
                if (pattern.getData() != null) {
                    // создание объектов
                    Element objectsElement = XMLUtils.selectElement(pattern.getData(), "//objects");
                    if (objectsElement != null) {
                        final ObjectDao objectDao = new ObjectDao(con);

                        final NodeList objects = objectsElement.getElementsByTagName("object");
                        for (int i = 0; i < objects.getLength(); i++) {
                            final Element singleObject = (Element) objects.item(i);
                            final int oid = Utils.parseInt(singleObject.getAttribute("type"));
                            final int amount = Utils.parseInt(singleObject.getAttribute("amount"));

                            for (int j = 0; j < amount; j++) {
                                ContractObject newObj = ContractObject.builder().setTitle("").setContractId(id).setTypeId(oid).setDateFrom(data.getDateFrom()).build();
                                objectDao.update(newObj);
                            }
                        }
                    }
                }

                // установка услуг
                List<String> serviceList = pattern.getServiceList();
                // Every service gets the contract's own date1 and date2, so services start and end
                // with the contract.
                if (serviceList != null && !serviceList.isEmpty()) {
                    query = "INSERT INTO contract_service SET cid=?, sid=?, date1=?, date2=?";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setInt(1, result.getId());
                        ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                        ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));

                        for (final String serviceId : serviceList) {
                            ps.setString(2, serviceId);
                            ps.executeUpdate();
                        }
                    }
                }

                // назначение тарифной группы, только первой
                if (pattern.getTariffGroupList().size() > 0) {
                    // Only the first tariff group of the pattern is assigned, and only when its id
                    // is positive.
                    final int tariffGroupId = pattern.getTariffGroupList().get(0);

                    if (tariffGroupId > 0) {
                        ContractTariffGroup contractTariffGroup = ContractTariffGroup
                                .builder()
                                .setContractId(result.getId())
                                .setTariffGroupId(tariffGroupId)
                                .build();

                        new ContractTariffGroupDao(con).update(contractTariffGroup);
                    }
                }

                // установка тарифов
                query = "INSERT INTO contract_tariff SET cid=?, tpid=?, date1=?, date2=?, pos=?, tariff_group_id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    List<String> tariffData = pattern.getTariffPlanList();

                    // Tariffs given by the caller replace the pattern's list entirely. They carry
                    // only the plan id, so each is padded with the defaults below.
                    if (data.getContractTariffs() != null && !data.getContractTariffs().isEmpty()) {
                        tariffData = data.getContractTariffs().stream()
                                .map(tariff -> String.valueOf(tariff.getTariffPlanId()))
                                .toList();
                    }

                    ps.setInt(1, result.getId());
                    for (String tariffPlan : tariffData) {
                        String[] tariffParts = tariffPlan.split(":");

                        // Entries are colon-separated with seven fields, and short entries are
                        // padded. For example, "12" becomes "12:0:-1:currentDate:0:unlim:0",
                        // "12:3" becomes "12:3:-1:currentDate:0:unlim:0", and "12:3:5" becomes
                        // "12:3:5:currentDate:0:unlim:0". Entries with 4 to 6 fields are not
                        // padded.
                        if (tariffParts.length < 2) {
                            tariffPlan += ":0:-1:currentDate:0:unlim:0";
                        } else if (tariffParts.length < 3) {
                            tariffPlan += ":-1:currentDate:0:unlim:0";
                        } else if (tariffParts.length < 4) {
                            tariffPlan += ":currentDate:0:unlim:0";
                        }

                        tariffParts = tariffPlan.split(":");

                        // An entry that still has fewer than 7 fields after padding is logged and
                        // skipped, and the remaining tariffs are still inserted.
                        if (tariffParts.length < 7) {
                            getLogger().error("createFromPattern: tariffPlan = {}; aa.length = {}", tariffPlan, tariffParts.length);
                            continue;
                        }

                        // Fields 3 and 4 with the contract's start date give the period start.
                        // Fields 5 and 6 with that start give the period end.
                        LocalDate from = TimeUtils.getPeriodFrom(TimeUtils.convertDateToLocalDate(result.getDateFrom()),
                                tariffParts[3], Utils.parseInt(tariffParts[4]));
                        LocalDate to = TimeUtils.getPeriodTo(from, tariffParts[5], Utils.parseInt(tariffParts[6]));

                        // Field 0 is the plan id, with 0 when it cannot be parsed. Field 1 goes to
                        // pos and field 2 to tariff_group_id.
                        ps.setInt(2, Utils.parseInt(tariffParts[0], 0));
                        ps.setDate(3, TimeUtils.convertLocalDateToSqlDate(from));
                        ps.setDate(4, TimeUtils.convertLocalDateToSqlDate(to));
                        ps.setInt(5, Utils.parseInt(tariffParts[1]));
                        ps.setInt(6, Utils.parseInt(tariffParts[2]));
                        ps.executeUpdate();
                    }
                }

                // назначение скриптов
                final ContractScriptManager contractScriptManager = new ContractScriptManager(con);

                // Each pattern script is attached from the current moment with no end date.
                for (final Integer scriptId : pattern.getScriptList()) {
                    ContractScript contractScript = new ContractScript();
                    contractScript.setContractId(result.getId());
                    contractScript.setScriptId(scriptId);
                    contractScript.setPeriod(new Period(new java.util.Date(), null));
                    contractScriptManager.updateContractScript(contractScript);
                }

                // привязка веб-меню
                int webMenuId = pattern.getWebMenuId();
                if (webMenuId > 0) {
                    (new WebMenuDao(con)).setWebMenuIdForContract(webMenuId, id);
                }

                // установка управление лимитами
                if ("on".equals(pattern.getLimitMode())) {
                    new LimitManager(con).setLimitManageMode(userId, result.getId(), 0);
                }

                // The create event is sent to modules without check mode and carries the new
                // contract's id and dates, after every pattern-driven insert above has run.
                if (pattern != null && pattern.getData() != null && inModules) {
                    ContractCreateEvent contractCreateEvent = new ContractCreateEvent(userId, id, pattern, params, false);
                    contractCreateEvent.setDateFrom(result.getDateFrom());
                    contractCreateEvent.setDateTo(result.getDateTo());
                    contractCreateEvent = EventProcessor.getInstance().request(contractCreateEvent);
                }
            }

            // The super-contract link is applied after pattern processing. The returned object is
            // updated too, so it matches the row that addSub writes.
            if (data.getContractSuperId() > 0) {
                result.setSuperCid(data.getContractSuperId());
                result.setBalanceSubMode((byte) data.getContractSubMode());
                addSub(data.getContractSuperId(), id, data.getContractSubMode());
            }
        } catch (Exception ex) {
            // The title is removed from ContractPatternDao's last-titles list unless the failure
            // was the duplicate message itself. BGMessageException is rethrown unchanged so its
            // text reaches the user. Any other exception is logged and wrapped in BGException with
            // its message.
            if (!MESSAGE_ABOUT_DUPLICATE.equals(ex.getMessage()))
                ContractPatternDao.removeContractTitleFromLastTitles(title);

            if (ex instanceof BGMessageException)
                throw ex;

            logError(ex);

            throw new BGException(ex.getMessage(), ex.getCause());
        }

        return result;
    }

    /**
     * Проверка на дублирование
     *
     * @param contractTitle название договора
     * @param contractId    идентификатор договора
     * @return решение
     */
    public boolean checkContractTitleOnDublication(String contractTitle, int contractId) {
        // Returns true when the title is free, compared case-insensitively. A positive contractId
        // excludes that contract itself, for example "id<>7 AND", so a contract can keep its own
        // title. Errors, including a null title, are logged and leave the result true.
        boolean result = true;
        String query = "SELECT count(*) FROM contract WHERE " + (contractId > 0 ? "id<>" + contractId + " AND " : "") + "UPPER(title)=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, contractTitle.toUpperCase());

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1) == 0;
            }
        } catch (Exception ex) {
            logError(ex);
        }

        return result;
    }

    /**
     * <p>Добавляет субдоговор к договору</p>
     *
     * @param superId   a int.
     * @param subId     a int.
     * @param subMode int.
     * @return a {@link java.lang.String} object.
     * @throws java.sql.SQLException if any.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    public String addSub(int superId, int subId, int subMode) throws SQLException, BGException {
        // проверка, что договоры не состоят в паре super/sub

        Contract contract = get(subId);
        // A sub must currently be unlinked, with scid 0. A contract that is already a sub, or a
        // super with scid -1, is rejected. Problems are returned as message strings, not thrown,
        // and null means success.
        if (contract.getSuperCid() != 0) {
            return "Субдоговором можно сделать только независимый договор!";
        }

        Contract superContract = get(superId);
        if (superContract.isSub()) {
            return "Супердоговором не может выступать субдоговор!";
        }

        // дата, с которой нужно пересчитывать баланс
        Date recalculateDate = getRecalculateDate(contract.getId());

        // в режиме 0 нельзя пересчитывать баланс ранее закрытого периода, договор добавить нельзя
        if (recalculateDate == null && subMode == 0) {
            // A null recalculation date means the sub's earliest balance month lies before the
            // closed period. Mode 0 needs a recalculation, so the link is refused. Other modes
            // proceed without recalculating.
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }

        // Marks the contract as a sub of superId and clears its own sub_list, since a sub cannot
        // have subs.
        String query = "UPDATE contract SET scid=?, sub_list='', sub_mode=? WHERE id=?";

        PreparedStatement psSetSuper = con.prepareStatement(query);
        psSetSuper.setInt(1, superId);
        psSetSuper.setInt(2, subMode);
        psSetSuper.setInt(3, subId);
        psSetSuper.executeUpdate();
        psSetSuper.close();

        // добавление в лист зависимостей
        updateSuperContractDependSubList(superId);

        // режим 0: сброс summa1 субдоговора и перерасчёт балансов
        if (subMode == 0) {
            // сброс summa1 во всех записях баланса субдоговора
            query = "UPDATE contract_balance SET summa1=0 WHERE cid=?";
            // Mode 0 zeroes summa1 in every balance row of the sub, then recalculates super and
            // sub from the same date. The link and the depend list are already written, so the
            // recalculation sees the new structure.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, subId);
            ps.executeUpdate();
            ps.close();

            BalanceUtils bu = new BalanceUtils(con);
            bu.recalculateBalance(superId, recalculateDate);
            bu.recalculateBalance(subId, recalculateDate);
            bu.close();
        }

        // создание события изменения договора
        ServerContext context = ((ServerContext) ServerContext.get());
        if (context != null) {
            context.publishAfterCommit(new ContractModifiedEvent(userId, subId));
            context.publishAfterCommit(new ContractModifiedEvent(userId, superId));
        } else {
            EventProcessor.getInstance().publish(new ContractModifiedEvent(userId, subId));
            EventProcessor.getInstance().publish(new ContractModifiedEvent(userId, superId));
        }

        return null;
    }

    /**
     * Update depend sub list.
     *
     * @param superId the super id
     * @throws java.sql.SQLException the SQL exception
     */
    public void updateSuperContractDependSubList(int superId) throws SQLException {
        // Rebuilds the super contract's depend list from its current subs, keeping only subs with
        // sub_mode 0. For example, subs 4 (mode 0), 9 (mode 1) and 12 (mode 0) give "4,12". Any
        // sub at all sets scid to -1, even when the list is empty. No subs reset scid to 0 and
        // clear the list.
        StringBuffer subList = new StringBuffer();
        String query = "SELECT id, sub_mode FROM contract WHERE scid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, superId);
        boolean hasSub = false;
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            hasSub = true;
            int mode = rs.getInt(2);
            if (mode != 0) {
                continue;
            }
            if (subList.length() != 0) {
                subList.append(",");
            }
            subList.append(rs.getString(1));
        }
        ps.close();

        query = "UPDATE contract SET scid=?, sub_list=? WHERE id=?";
        ps = con.prepareStatement(query);
        if (!hasSub) {
            ps.setInt(1, 0);
            ps.setString(2, "");
        } else {
            ps.setInt(1, -1);
            ps.setString(2, subList.toString());
        }

        ps.setInt(3, superId);

        ps.executeUpdate();
        ps.close();
    }

    /**
     * <p>getRecalculateDate.</p>
     *
     * @param cid a int.
     * @return a {@link java.util.Date} object.
     * @throws java.sql.SQLException if any.
     */
    private Date getRecalculateDate(int cid) throws SQLException {
        // Defaults to the current moment when the contract has no balance rows. Otherwise it uses
        // the first day of the earliest balance month. The stored month is 1-based and Calendar
        // months are 0-based, hence the - 1.
        Calendar recalculateDate = new GregorianCalendar();
        String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy, mm";
        try (PreparedStatement firstDatePs = con.prepareStatement(query)) {
            firstDatePs.setInt(1, cid);
            try (ResultSet rs = firstDatePs.executeQuery()) {
                if (rs.next()) {
                    recalculateDate = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1);
                }
            }
        }

        Calendar closePeriodDate = ClosedDateChecker.getInstance().getClosePeriodDate(1);

        // если закрытая дата больше расчетной, тогда такой баланс не трогаем, возвращаем null
        if (closePeriodDate != null && TimeUtils.dateBefore(recalculateDate, closePeriodDate)) {
            // A start that falls before the closed-period date returns null, which tells callers
            // that mode-0 recalculation is not allowed.
            return null;
        }

        return recalculateDate.getTime();
    }

    /**
     * <p>freeContract.</p>
     *
     * @param contractId a int.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    public String freeContract(int contractId) throws Exception {
        // Unlinks a sub-contract. The contract's own sub mode decides whether the closed-period
        // rule and the balance recalculation apply. The super's depend list is rebuilt afterwards,
        // so the super keeps scid -1 only while other subs remain.
        Contract contract = get(contractId);
        int superCid = contract.getSuperCid();

        // дата, с которой нужно пересчитывать баланс
        Date recalculateDate = getRecalculateDate(contract.getId());

        // в режиме 0 нельзя пересчитывать баланс ранее закрытого периода, договор исключить нельзя
        if (recalculateDate == null && contract.getBalanceSubMode() == 0) {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }

        String query = "UPDATE contract SET scid=0, sub_list='' WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, contractId);
        ps.executeUpdate();
        ps.close();

        updateSuperContractDependSubList(superCid);

        // режим 0: перерасчёт балансов
        if (contract.getBalanceSubMode() == 0) {
            BalanceUtils bu = new BalanceUtils(con);
            bu.recalculateBalance(superCid, recalculateDate);
            bu.recalculateBalance(contractId, recalculateDate);
            bu.close();
        }

        return null;
    }

    /**
     * <p>closeContract.</p>
     *
     * @param contractId a int.
     * @throws SQLException the SQL exception
     * @throws ru.seltevo.bgbilling.common.BGException  the BG exception
     */
    public void closeContract(int contractId) throws SQLException, BGException {
        // Closes as of now, with module and user id 0 passed to the closed-period check and to the
        // events.
        closeContract(contractId, 0, 0, new java.util.Date());
    }

    /**
     * <p>closeContract.</p>
     *
     * @param contractId a int.
     * @param moduleId  a int.
     * @param userId    a int.
     * @throws SQLException the SQL exception
     * @throws ru.seltevo.bgbilling.common.BGException  the BG exception
     */
    public void closeContract(int contractId, int moduleId, int userId) throws SQLException, BGException {
        // Closes as of now for the given module and user. Note that userId here shadows the DAO's
        // own user id.
        closeContract(contractId, moduleId, userId, new java.util.Date());
    }

    /**
     * <p>closeContract.</p>
     *
     * @param contractId a int.
     * @param moduleId  a int.
     * @param userId    a int.
     * @param date      a {@link java.util.Date} object.
     * @throws ru.seltevo.bgbilling.common.BGException  the BG exception
     */
    public void closeContract(int contractId, int moduleId, int userId, Date date) throws BGException {
        // A missing contract is reported as a user-facing message before any check runs.
        Contract contract = get(contractId);

        if (contract == null) {
            throw new BGMessageException("Договор не найден в базе");
        }

        // A null date skips every check and only clears the contract's own date2 through
        // changeDate2, which reopens it. Sub-contracts and dependent rows stay untouched.
        if (date != null) {
            // проверка даты на попадание в закрытый период, если это необходимо
            Calendar closedDate = null;
            // The closed-period check applies only when getClosePeriodDateIfChecking returns a
            // date for this action, module and user. The check compares the old date2 with the new
            // date against that period.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate2", moduleId, userId)) != null) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, contract.getDateTo(), date);
            }

            List<Contract> dependSubList = new ArrayList<>();

            // если договор - суперсчет, то рассматриваем его субсчета
            if (contract.getSuperCid() == -1) {
                // For a super contract, the subs come from its depend list, which
                // updateSuperContractDependSubList fills only with mode-0 subs.
                for (int subContractId : Utils.toIntegerList(contract.getDependSubList())) {
                    final Contract subContract = get(subContractId);
                    dependSubList.add(subContract);

                    // проверяем на закрытие для каждого субсчета
                    // если субсчет уже закрыт, ошибки проверки потенциального закрытия быть не должно
                    if (subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date)) {
                        String error = checkClosePossible(subContractId, date, userId);
                        if (Utils.notBlankString(error)) {
                            throw new BGMessageException("Субдоговор #" + subContractId + " " + error);
                        }
                    }
                }
            }

            // потенциальная проверка для основного договора
            String error = checkClosePossible(contractId, date, userId);
            // Checks finish for every sub and for the main contract before any date is written, so
            // a single refusal leaves all contracts unchanged. A refusal for the main contract is
            // thrown as BGException, not BGMessageException.
            if (Utils.notBlankString(error)) throw new BGException(error);

            // если договор - суперсчет, то сначала применяем закрытие к его субсчетам
            if (contract.getSuperCid() == -1) {
                try {
                    // Subs are closed before the super, with the same skip rule as in the checks
                    // above.
                    for (final Contract subContract : dependSubList) {
                        if (subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date)) {
                            changeDate2(subContract.getId(), date, userId);
                        }
                    }
                } catch (Exception ex) {
                    // проброс ошибки до пользователя
                    throw new BGException(ex);
                }
            }
        }

        try {
            changeDate2(contractId, date, userId);
        } catch (Exception ex) {
            // проброс ошибки до пользователя
            throw new BGException(ex);
        }
    }

    /**
     * Получение договоров по списку их идентификаторов
     *
     * @param ids список идентификаторов
     * @return список договоров
     * @throws ru.seltevo.bgbilling.common.BGException  проброс ошибок
     */
    public List<Contract> getContracts(List<Integer> ids) throws BGException {
        // A null or empty list returns an empty list without a query. The ids are joined into the
        // SQL text, and row order is whatever the database returns.
        List<Contract> result = new ArrayList<>();
        if (ids == null || ids.isEmpty())
            return result;

        String query = "SELECT * FROM " + tableName + " WHERE id IN ( " + Utils.toString(ids) + " )";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(getFromRS(rs));
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * Получение договоров по списку их номеров
     *
     * @param titles список номеров
     * @return список договоров
     * @throws ru.seltevo.bgbilling.common.BGException  проброс ошибок
     */
    public List<Contract> getContractsByTitles(List<String> titles) throws BGException {
        List<Contract> result = new ArrayList<>();
        if (titles == null || titles.isEmpty())
            return result;

        // Builds one placeholder per title. For 3 titles, ", ?".repeat(3) gives ", ?, ?, ?", and
        // substring(1) drops the leading comma, leaving " ?, ?, ?".
        String query = "SELECT * FROM " + tableName + " WHERE title IN (" + ", ?".repeat(titles.size()).substring(1) + " )";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int len = titles.size();
            for (int index = 1; index <= len; index++) {
                // JDBC positions are 1-based while the list is 0-based, hence index - 1.
                ps.setString(index, titles.get(index - 1));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * Получение идентификаторов договоров по списку их номеров
     *
     * @param titles список номеров
     * @return список идентификаторов
     * @throws ru.seltevo.bgbilling.common.BGException  проброс ошибок
     */
    public List<Integer> getContractIdsByTitles(List<String> titles) throws BGException {
        List<Integer> result = new ArrayList<>();
        if (titles == null || titles.isEmpty())
            return result;

        // "false" lets every title be appended with the same " OR title=?". For 2 titles, the
        // clause is "WHERE false  OR title=? OR title=?". Titles with no contract simply add no
        // id.
        String query = "SELECT id FROM " + tableName + " WHERE false " + " OR title=?".repeat(titles.size());

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int len = titles.size();
            for (int index = 1; index <= len; index++) {
                ps.setString(index, titles.get(index - 1));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * <p>checkClosePossible.</p>
     *
     * @param contractId int.
     * @param date  a {@link java.util.Date} object.
     * @param userId int.
     * @return a {@link java.lang.String} object.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    private String checkClosePossible(int contractId, Date date, int userId) throws BGException {
        // предварительная проверка возможности закрытия договора
        ContractCloseEvent checkEvent = new ContractCloseEvent(userId, contractId, date, true);
        // Sends a check-mode close event and then reads the error from the same event object. A
        // null or blank error means modules allow the closing.
        EventProcessor.getInstance().request(checkEvent);

        return checkEvent.getError();
    }

    /**
     * <p>changeDate2.</p>
     *
     * @param contractId int.
     * @param date  a {@link java.util.Date} object.
     * @param userId int.
     * @throws java.sql.SQLException if any.
     * @throws ru.seltevo.bgbilling.common.BGException if any.
     */
    private void changeDate2(int contractId, Date date, int userId) throws SQLException, BGException {
        // Установка в договоре date2
        if (date == null) {
            // Clearing the date affects only the contract row. Services, tariffs and the other
            // related rows keep their end dates, and no close event is sent.
            String query = "UPDATE contract SET date2=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setNull(1, Types.DATE);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        } else {
            // The same end date is applied to the contract and then to its open-ended services,
            // tariffs, tree links, scripts and objects. Rows that already have a date2 keep it,
            // even when it is later than the new date.
            java.sql.Date date2 = TimeUtils.convertDateToSqlDate(date);

            String query = "UPDATE contract SET date2=? WHERE id=?";

            // контракт
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setDate(1, date2);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            // контракт услуги
            query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setDate(1, date2);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            // контракт тарифный план
            query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, date2);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // привязка договора к дереву
            query = "UPDATE contract_tree_link SET date2=? WHERE isNull( date2 ) AND cid=?";

            ps = con.prepareStatement(query);
            ps.setDate(1, date2);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // скрипты договора
            query = "UPDATE contract_script SET date2=? WHERE isNull( date2 ) AND cid=?";

            ps = con.prepareStatement(query);
            ps.setDate(1, date2);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // объекты
            query = "UPDATE object SET date2=? WHERE isNull( date2 ) AND cid=?";

            ps = con.prepareStatement(query);
            ps.setDate(1, date2);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // The close event without check mode is sent only after every row has been updated.
            EventProcessor.getInstance().request(new ContractCloseEvent(userId, contractId, date, false));
        }
    }

    /**
     * <p>getFilter.</p>
     *
     * @param contractFilters a {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters} object.
     * @param tableNameDate2 a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    private String getFilter(ContractFilters contractFilters, String tableNameDate2) {
        // Builds the contract conditions for the parameter searches from the filter flags. With
        // all flags false and face type 0, it yields " AND del=0  AND fc=0  AND scid IN ( 0, -1 )
        // AND (contract.date2 IS NULL OR CURRENT_DATE<=contract.date2 ) ". Only date2 is qualified
        // with the given table name.
        String filter = contractFilters.isHidden() ? "" : " AND del=0 ";
        filter += (contractFilters.getFaceType() > -1 ? (" AND fc=" + contractFilters.getFaceType() + " ") : "");
        if (!contractFilters.isSubContracts()) {
            filter += " AND scid IN ( 0, -1 ) ";
        }
        if (!contractFilters.isClosed()) {
            filter += " AND (" + tableNameDate2 + ".date2 IS NULL OR CURRENT_DATE<=" + tableNameDate2 +".date2 ) ";
        }
        return filter;
    }

    /**
     * <p>getWhereParameterIds.</p>
     *
     * @param ids a {@link java.util.Set} object.
     * @param columnName a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    private String getWhereParameterIds(final Set<Integer> ids, final String columnName) {
        // A null or empty set adds nothing, so every parameter id of that table is searched.
        // Otherwise, for example, ids 3 and 5 with "pid" yield an IN clause on param.pid listing
        // both, with a trailing space before the next fragment.
        return ids != null && !ids.isEmpty() ? " AND param." + columnName + " IN ( " + Utils.toString(ids) + " ) "
                : "";
    }


    /**
     * <p>listContractSearchDto.</p>
     *
     * @param tableName a {@link java.lang.String} object.
     * @param list a {@link java.util.List} object.
     * @param page a {@link ru.seltevo.common.model.Page} object.
     * @param function a {@link ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao.ParamValueFormater} object.
     * @throws java.sql.SQLException if any.
     */
    private void listContractSearchDto(final String tableName, final List<ContractSearchDto> list,
                                       final Page page, ParamValueFormater function) throws SQLException {
        // Reads one page from the temporary table through the limit clause from Page.toSqlLimit
        // and builds one DTO per row. The ParamValueFormater interface below exists because its
        // format method may throw SQLException, which a java.util.function.Function cannot.
        final String query = "SELECT * FROM " + tableName + Page.toSqlLimit(page);
        try (java.sql.Statement st = con.createStatement();
             java.sql.ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                list.add(new ContractSearchDto()
                        .setContractId(rs.getInt("contract_id"))
                        .setContractTitle(rs.getString("contract_title"))
                        .setContractComment(rs.getString("contract_comment"))
                        .setSearchValue(function.format(rs)));
            }
        }
    }

    /**
     * <p>ParamValueFormater interface.</p>
     */
    @FunctionalInterface
    public interface ParamValueFormater {
        /**
         * <p>format.</p>
         *
         * @param rs a {@link java.sql.ResultSet} object.
         * @return a {@link java.lang.String} object.
         * @throws java.sql.SQLException if any.
         */
        String format(ResultSet rs) throws SQLException;
    }


}
