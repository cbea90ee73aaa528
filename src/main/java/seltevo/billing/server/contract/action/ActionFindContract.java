/*
 * Searches contracts by one parameter value chosen from the request and writes each match as an
 * item element under a contracts node, with a total count and page data. doAction reads the shared
 * options into fields, builds a SQL filter fragment, then sends a type code such as c1 or o8 to
 * one select method; c codes look in contract parameter tables, o codes in object parameter values
 * joined through object to contract. Every select method adds user restrictions through
 * addUserPermission and fills items through executeQuery1 or its own loop. Each sets records
 * either from a second count query through executeQuery2 or from ServerUtils.foundRows.
 * Placeholder order follows where filter lands in each statement, so each method binds today's
 * date at that position.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Optional;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionFindContract extends ActionBase {
    /**
     * Paging from the request, read in doAction before any select method runs because they append
     * its limit text; only when its page size is above zero does doAction copy records into it and
     * write page attributes.
     */
    private Page page = null;
    /**
     * Total number of matches written as allRecord; it starts at 0 and is overwritten by
     * executeQuery2 or ServerUtils.foundRows, so it stays 0 when no select method runs or one
     * returns early.
     */
    private int records = 0;
    /**
     * SQL fragment shared by all select methods; every clause starts with AND so it can follow any
     * WHERE or ON condition, and when closed records are hidden it holds one date placeholder that
     * every statement must bind.
     */
    private String filter = "";
    /**
     * Comma-separated parameter ids rebuilt by toIdList so only parsed integers reach the SQL
     * text; null when the request has no parameters value, empty when it has only blanks.
     */
    private String parameters = null;
    /**
     * When false, filter holds a date2 placeholder and each statement binds today's date to it.
     */
    private boolean showClosed = true;

    /**
     * Reads the common request options, builds filter and dispatches on type, whose first letter
     * picks contract (c) or object (o) search and whose remaining digits pick the value kind; for
     * example c10 runs selectForTypePhone and o5 runs selectForTypeId. An unlisted code selects
     * nothing, leaving an empty contracts element with allRecord 0.
     */
    @Override
    public void doAction() throws Exception {
        int typeId;
        String type;
        int del, fc;
        boolean showSub;
        // The -1 defaults mean no condition: del filters only when it is exactly 0, fc only when
        // it is 0 or more.
        del = getIntParameter("del", -1);
        fc = getIntParameter("fc", -1);
        // show_sub and show_closed default to 1, so sub and closed records are included unless the
        // request sends 0 or less.
        showSub = getIntParameter("show_sub", 1) > 0;
        showClosed = getIntParameter("show_closed", 1) > 0;
        type = getParameter("type", null);
        // Each piece begins with a space and AND; with del=0 and fc=2 the filter becomes " AND
        // del=0  AND fc=2 ".
        filter = del == 0 ? " AND del=0 " : "";
        filter += fc > -1 ? " AND fc=" + fc + " " : "";
        if (!showSub)
            filter += " AND scid IN ( 0, -1 ) ";
        // A row counts as closed when its date2 is before the bound date; a null date2 always
        // counts as open. The column comes from contract for c codes and from object for o codes,
        // matching the tables each branch joins.
        if (!showClosed) {
            if (type.startsWith("c"))
                filter += " AND (contract.date2 IS NULL OR ?<=contract.date2 ) ";
            else
                filter += " AND (object.date2 IS NULL OR ?<=object.date2 ) ";
        }
        this.page = getPage();
        // Converting here means a malformed parameters value raises NumberFormatException before
        // any query runs.
        parameters = toIdList(getParameter("parameters"));
        Element contracts = createElement(rootNode, "contracts");
        // The text after the one-letter prefix is the value kind, e.g. "c8" gives 8.
        typeId = Utils.parseInt(type.substring(1));
        if (type.startsWith("c")) {
            switch (typeId) {
                case 1:    //Text
                    selectForType1(contracts);
                    break;
                case 8:    //Address
                    selectForType2(contracts);
                    break;
                case 6:    //Date
                    selectForType6(contracts);
                    break;
                case 3:    //E-Mail
                    selectForType3(contracts);
                    break;
                case 10:    //Phone
                    selectForTypePhone(contracts);
                    break;
                case 7:
                    selectForType7(contracts);
                    break;
            }
        } else if (type.startsWith("o")) {
            switch (typeId) {
                case 1:    //Text
                    selectForTypeText(contracts);
                    break;
                case 2:    //List
                    selectForTypeList(contracts);
                    break;
                case 3:    //Date
                    selectForTypeDate(contracts);
                    break;
                case 5:    //Id
                    selectForTypeId(contracts);
                    break;
                case 8:    //Address
                    selectForTypeAddress(contracts);
                    break;
            }
        }
        // Paging attributes are written only for paged requests, while allRecord is written in
        // every case.
        if (page.getPageSize() > 0) {
            page.setRecordCount(records);
            setPageAttribute(contracts, page);
        }
        contracts.setAttribute("allRecord", String.valueOf(records));
    }

    /**
     * Text search on contract parameters: both parameters and a non-blank parameter pattern are
     * required, otherwise nothing is queried and records keeps its value. Pattern and stored value
     * are both upper-cased, so matching ignores letter case; "ivan" becomes "IVAN" and matches a
     * stored "Ivanov" seen as "IVANOV".
     */
    private void selectForType1(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        String parameter = getParameter("parameter");
        if (parameter == null || parameter.trim().length() == 0)
            return;

        // The list and count queries share one WHERE builder, so their conditions and placeholder
        // order stay identical and the same values are bound to both.
        StringBuilder sql = new StringBuilder(), sqlCount = new StringBuilder(), sqlWhere = new StringBuilder();
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sql.append("FROM contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
        sqlCount.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
        sqlWhere.append("WHERE t2.pid in ( ").append(parameters).append(") ");
        sqlWhere.append(filter);
        sqlWhere.append("AND UPPER(t2.val) REGEXP ?");

        // Called after sqlWhere is complete and before it is appended, because it adds JOINs to
        // the FROM parts of sql and sqlCount and further AND conditions to sqlWhere.
        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere).append(" ORDER BY contract.title").append(page.getPageSize() > 0 ? page.sqlLimit() : "");
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            // Binding mirrors the SQL text: filter's date placeholder precedes the REGEXP pattern,
            // so today's date goes first when closed records are hidden.
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setString(index++, parameter.toUpperCase());
            executeQuery1(contracts, ps);
        }
        // The count query uses the same conditions without LIMIT, so records holds the total
        // across all pages.
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setString(index++, parameter.toUpperCase());
            executeQuery2(ps);
        }
    }


    /**
     * Address search on contract parameters: a positive houseId selects one house, otherwise any
     * of city, street, house number and frac narrow it, plus optional pod, flat and room; each
     * row's comment carries the address. With no criteria at all it lists every address row that
     * joins through house, street and city.
     */
    private void selectForType2(Element contracts) throws SQLException {
        int city = getIntParameter("city", 0);
        int street = getIntParameter("street", 0);
        // house, houseId and pod default to -1; only positive house and houseId values, and pod
        // values of 0 or more, add a condition.
        int house = getIntParameter("house", -1);
        int houseId = getIntParameter("houseId", -1);
        String frac = getParameter("frac");
        String flat = getParameter("flat");
        String room = getParameter("room");
        int pod = getIntParameter("pod", -1);

        StringBuilder sql = new StringBuilder();
        // SQL_CALC_FOUND_ROWS lets the total be read after the limited query instead of running a
        // separate count statement.
        sql.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, contract.title, concat( contract.comment, '   [ АДРЕС: ', addr.address, ' ]' ) as comment");
        sql.append(" FROM contract_parameter_type_2 AS addr");
        sql.append(" INNER JOIN contract ON contract.id=addr.cid");
        // filter lands inside the ON clause of the INNER JOIN on contract; since its clauses start
        // with AND this still drops non-matching rows, and its date placeholder becomes the first
        // in the statement.
        sql.append(filter);
        sql.append(" INNER JOIN address_house AS house ON addr.hid=house.id");
        sql.append(" INNER JOIN address_street AS street ON street.id=house.streetid ");
        sql.append(" INNER JOIN address_city AS city ON city.id=street.cityid");

        // Starting with WHERE true lets every later condition begin with AND whether or not any is
        // present.
        StringBuilder where = new StringBuilder();
        where.append(" WHERE true");

        // Unlike the other contract searches, parameters is optional here; without it any address
        // parameter id matches.
        if( Utils.notBlankString(parameters))
            where.append(" AND addr.pid in ( ").append(parameters).append(") ");

        // A house id takes precedence, so city, street, house and frac are neither added to the
        // SQL nor bound.
        if (houseId > 0)
            where.append(" AND addr.hid=").append(houseId);
        else {
            if (city > 0)
                where.append(" AND street.cityid=").append(city);

            if (street > 0)
                where.append(" AND house.streetid=").append(street);

            if (house > 0)
                where.append(" AND house.house=").append(house);

            where.append(Utils.notEmptyString(frac) ? " AND ( house.frac=? OR house.frac=? )" : "");
        }

        where.append(pod >= 0 ? " AND addr.pod=? " : "");
        where.append(Utils.notEmptyString(flat) ? " AND addr.flat REGEXP ?" : "");
        where.append(Utils.notBlankString(room) ? " AND addr.room REGEXP ?" : "");

        // null is passed as the count target because this query needs no count statement; only sql
        // and where are extended.
        addUserPermission(sql, null, where);

        sql.append(where);
        sql.append(" ORDER BY city.title, street.title, house.house, house.frac, addr.flat, addr.room, contract.title");

        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());

        // Placeholders are bound in text order: the date from the JOIN, then the frac pair, pod,
        // flat and room.
        try (PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            if (houseId < 1 && Utils.notEmptyString(frac)) {
                ps.setString(index++, frac);
                // frac fills two placeholders, as given and without a leading slash, so "/2"
                // matches a stored "/2" or "2"; a frac without a slash is bound twice unchanged.
                String frac1 = frac;
                if (frac.length() > 0 && frac.startsWith("/"))
                    frac1 = frac.substring(1);
                ps.setString(index++, frac1);
            }
            if (pod >= 0)
                ps.setInt(index++, pod);
            // The pattern allows only non-digits around the given text, so flat "12" matches "12"
            // or "12a" but not "112" or "120"; room works the same way.
            if (Utils.notEmptyString(flat))
                ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
            if (Utils.notBlankString(room))
                ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element element = createElement(contracts, "item");
                    element.setAttribute("id", rs.getString(1));
                    element.setAttribute("title", rs.getString(2));
                    element.setAttribute("comment", rs.getString(3));
                }
            }
        }
        // Runs right after the query on the same connection so the found-rows total refers to this
        // SQL_CALC_FOUND_ROWS select.
        records = ServerUtils.foundRows(con);
    }


    /**
     * E-mail search on contract parameters: parameters is required, empty mail or name strings
     * become null so they add no condition, and with both null every contract with a matching
     * parameter id is listed.
     */
    private void selectForType3(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        String email = getParameter("mail");
        String name = getParameter("name");
        if (email != null && email.length() == 0)
            email = null;
        if (name != null && name.length() == 0)
            name = null;

        StringBuilder sql = new StringBuilder(150), sqlCount = new StringBuilder(150), sqlWhere = new StringBuilder(100);
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sql.append("FROM contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
        sqlCount.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
        sqlWhere.append("WHERE t2.pid in ( ");
        sqlWhere.append(parameters);
        sqlWhere.append(") ");
        sqlWhere.append(filter);
        // These patterns are bound as sent, without the upper-casing used by the text searches.
        sqlWhere.append(email != null ? "AND t2.email REGEXP ? " : "");
        sqlWhere.append(name != null ? "AND t2.name REGEXP ? " : "");

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere);
        sql.append(" ORDER BY contract.title");
        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            // Binding follows the SQL text: date, then mail, then name; skipping a null value
            // keeps later indexes aligned with the placeholders actually present.
            if (email != null)
                ps.setString(index++, email);
            if (name != null)
                ps.setString(index++, name);
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            if (email != null)
                ps.setString(index++, email);
            if (name != null)
                ps.setString(index++, name);
            executeQuery2(ps);
        }
    }


    /**
     * Date-range search on contract parameters: parameters is required, either bound may be
     * missing, and with neither every contract with one of the parameter ids matches.
     */
    private void selectForType6(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        StringBuilder sql = new StringBuilder(150);
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sql.append("FROM contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
        StringBuilder sqlCount = new StringBuilder(), sqlWhere = new StringBuilder();
        sqlCount.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
        sqlWhere.append("WHERE t2.pid in ( ").append(parameters).append(") ");
        sqlWhere.append(filter);
        // Bounds are inclusive and written into the SQL as yyyy-MM-dd literals rather than
        // placeholders, so the only bound value is the closed-records date.
        if (date1 != null)
            sqlWhere.append(" AND t2.val>=").append("'").append(TimeUtils.format(date1, "yyyy-MM-dd")).append("' ");
        if (date2 != null)
            sqlWhere.append(" AND t2.val<=").append("'").append(TimeUtils.format(date2, "yyyy-MM-dd")).append("' ");

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere).append(" ORDER BY contract.title");
        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery2(ps);
        }
    }

    /**
     * Searches one contract parameter (pid) for any of a comma-separated list of values; without a
     * positive pid or a non-empty values string nothing runs. Values pass through toIdList, so "3,
     * 5" becomes "3,5" and a non-numeric entry throws NumberFormatException.
     */
    private void selectForType7(Element contracts) throws SQLException {
        int pid = getIntParameter("pid", -1);
        String values = getParameter("values");
        if (pid <= 0 || (values == null || values.length() <= 0))
            return;

        StringBuilder sql = new StringBuilder(150), sqlCount = new StringBuilder(150), sqlWhere = new StringBuilder(100);
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sql.append(" FROM contract LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
        sqlCount.append("SELECT COUNT(DISTINCT contract.id) FROM contract");
        sqlCount.append(" LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
        sqlWhere.append("WHERE t2.val in ( ").append(toIdList(values)).append(") ");
        // pid is already an int, so it is written into the text directly after filter.
        sqlWhere.append(filter).append(" AND t2.pid=").append(pid);

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere);
        sql.append(" ORDER BY contract.title");
        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());
        sqlCount.append(sqlWhere);

        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery2(ps);
        }
    }

    /**
     * Phone search on contract parameters: parameters is required, and an empty phone is treated
     * as absent, listing every contract with a phone row for those ids. Rows are read here
     * directly: title is the plain contract title and comment adds the matched phone number.
     */
    private void selectForTypePhone(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        String phone = getParameter("phone");
        if (phone != null && phone.length() == 0)
            phone = null;

        StringBuilder sql = new StringBuilder(150);
        // DISTINCT covers the phone inside comment, so a contract with several matching phones
        // yields one row per phone, while the count query counts each contract once.
        sql.append("SELECT DISTINCT contract.id, contract.title, concat( contract.comment, '   ТЕЛЕФОН: ', t2.phone ) as comment ");
        sql.append("FROM contract LEFT JOIN ").append("contract_parameter_type_phone_item").append(" AS t2 ON contract.id=t2.cid ");
        StringBuilder sqlCount = new StringBuilder(150);
        sqlCount.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_phone_item AS t2 ON contract.id=t2.cid ");
        StringBuilder sqlWhere = new StringBuilder(150);
        sqlWhere.append("WHERE t2.pid in ( ").append(parameters).append(") ");
        sqlWhere.append(filter);
        if (phone != null)
            sqlWhere.append("AND t2.phone REGEXP ?");

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere).append(" ORDER BY contract.title");
        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());
        sqlCount.append(sqlWhere);
        int index = 1;
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            if (phone != null)
                ps.setString(index++, phone);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element element = createElement(contracts, "item");
                    element.setAttribute("id", rs.getString(1));
                    element.setAttribute("title", rs.getString(2));
                    element.setAttribute("comment", rs.getString(3));
                }
            }
        }
        // index is shared by both statements, so it must be reset before binding the count query.
        index = 1;
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            if (phone != null)
                ps.setString(index++, phone);
            executeQuery2(ps);
        }
    }


    /**
     * Text search on object parameter values, joined through object so each title combines
     * contract title, contract comment and object title. Requires parameters and a non-blank
     * pattern; both sides are upper-cased for case-insensitive matching.
     */
    private void selectForTypeText(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        String parameter = getParameter("parameter");
        if (parameter == null || parameter.trim().length() == 0)
            return;

        StringBuilder sql = new StringBuilder(), sqlCount = new StringBuilder(150), sqlWhere = new StringBuilder();
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sql.append("FROM contract LEFT JOIN object ON contract.id=object.cid ");
        sql.append("LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
        // This count and the other object counts use distinct object ids, so records counts
        // matching objects, not contracts.
        sqlCount.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
        sqlCount.append(" LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
        sqlWhere.append("WHERE param_value.param_id in ( ").append(parameters).append(") ");
        sqlWhere.append(filter);
        sqlWhere.append(" AND UPPER(param_value.value) REGEXP ? ");

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere).append(" ORDER BY contract.title");
        if (page.getPageSize() > 0)
            sql.append(page.sqlLimit());
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setString(index++, parameter.toUpperCase());
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setString(index++, parameter.toUpperCase());
            executeQuery2(ps);
        }
    }

    /**
     * List-value search on objects: one parameter (pid) and any of a comma-separated list of value
     * ids; it returns early without a positive pid or a non-empty values string.
     */
    private void selectForTypeList(Element contracts) throws SQLException {
        int pid = getIntParameter("pid", -1);
        String values = getParameter("values");
        if (pid <= 0 || values == null || values.length() <= 0)
            return;

        StringBuilder sql = new StringBuilder(), sqlCount = new StringBuilder(), sqlWhere = new StringBuilder();
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sql.append("FROM contract LEFT JOIN object ON contract.id=object.cid ");
        sql.append("LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
        sqlCount.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid ");
        sqlCount.append("LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
        // The param_id placeholder sits before filter, so pid is bound before today's date; the
        // value list is inlined after toIdList parsing.
        sqlWhere.append("WHERE param_value.param_id=? AND param_value.value in ( ").append(toIdList(values)).append(") ");
        sqlWhere.append(filter);

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere);
        sql.append(" ORDER BY contract.title").append(Page.toSqlLimit(page));
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            ps.setInt(index++, pid);
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            ps.setInt(index++, pid);
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery2(ps);
        }
    }

    /**
     * Date-range search on object values: parameters is required and each bound may be absent.
     */
    private void selectForTypeDate(Element contracts) throws SQLException {
        if (parameters == null || parameters.trim().length() == 0)
            return;
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        StringBuilder sql = new StringBuilder(), sqlCount = new StringBuilder(), sqlWhere = new StringBuilder();
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sql.append("FROM contract LEFT JOIN object ON contract.id=object.cid ");
        sql.append("LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");
        sqlCount.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
        sqlCount.append(" LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");
        sqlWhere.append("WHERE param_value.param_id in ( ").append(parameters).append(") ");
        sqlWhere.append(filter);
        // Each bound uses two placeholders, one for the IS NULL test and one for the comparison,
        // so a bound SQL NULL leaves that side open without changing the SQL; TO_DAYS compares
        // whole days and ignores time of day.
        sqlWhere.append(" AND (? IS NULL OR TO_DAYS(param_value.value)>=TO_DAYS(?)) AND (? IS NULL OR TO_DAYS(param_value.value)<=TO_DAYS(?)) ");

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere);
        sql.append(" ORDER BY contract.title").append(Page.toSqlLimit(page));
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            // filter sits before this clause, so today's date is bound first, then date1 twice and
            // date2 twice.
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
            executeQuery2(ps);
        }
    }

    /**
     * Address search on object values with the same criteria as the contract address search, but
     * house and street are LEFT joined and city is matched through street.cityid. The total comes
     * from ServerUtils.foundRows, so no count query is built.
     */
    private void selectForTypeAddress(Element contracts) throws SQLException {
        int city = getIntParameter("city", 0);
        int street = getIntParameter("street", 0);
        int house = getIntParameter("house", -1);
        int houseId = getIntParameter("houseId", -1);
        String frac = getParameter("frac");
        String flat = getParameter("flat");
        String room = getParameter("room");
        int pod = getIntParameter("pod", -1);

        StringBuilder sql = new StringBuilder();
        StringBuilder where = new StringBuilder();

        sql.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title )");
        sql.append(" FROM object_param_value_address AS param_value");
        sql.append(" INNER JOIN object ON object.id=param_value.object_id");
        sql.append(" INNER JOIN contract ON contract.id=object.cid");
        sql.append(filter);
        sql.append(" LEFT JOIN address_house AS house ON param_value.hid=house.id");
        sql.append(" LEFT JOIN address_street AS street ON house.streetid=street.id");

        where.append(" WHERE true ");
        // parameters is optional here, as in the contract address search.
        if( parameters != null && parameters.trim().length() > 0)
            where.append(" AND param_value.param_id in ( ").append(parameters).append(" )");
        // pod is an int, so it is inlined; the -1 default adds no condition.
        if( pod >= 0)
            where.append(" AND param_value.pod=").append(pod);
        where.append(Utils.notEmptyString(flat) ? " AND param_value.flat REGEXP ?" : "");
        where.append(Utils.notBlankString(room) ? " AND param_value.room REGEXP ?" : "");

        // flat and room were added before this block, so their patterns are bound before frac, the
        // reverse of the contract address search.
        if( houseId > 0)
            where.append(" AND param_value.hid=").append(houseId);
        else{
            if( city > 0)
                where.append(" AND street.cityid=").append(city);
            if( street > 0)
                where.append(" AND house.streetid=").append(street);
            if( house > 0)
                where.append(" AND house.house=").append(house);
            if( Utils.notBlankString(frac)) {
                where.append(" AND ( house.frac=?");
                // A second frac placeholder exists only for a value longer than one character that
                // starts with a slash, e.g. "/2" also matches "2"; a bare "/" or "2" gives one
                // placeholder, and the binding below uses the same test.
                if (frac.length() > 1 && frac.startsWith("/"))
                    where.append(" OR house.frac=?");
                where.append(" )");
            }
        }

        // A throwaway builder is passed as the count target since only the main query runs.
        addUserPermission(sql, new StringBuilder(), where);

        sql.append(where);
        sql.append(" ORDER BY contract.title");
        sql.append(page.sqlLimit());

        // Binding follows text order: filter's date from the JOIN, then flat, room and frac.
        try (PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);) {
            int index = 1;
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            if (Utils.notEmptyString(flat))
                ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
            if (Utils.notBlankString(room))
                ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
            if( houseId < 1 && Utils.notBlankString( frac)) {
                ps.setString(index++, frac);
                if( frac.length() > 1 && frac.startsWith("/"))
                    ps.setString(index++, frac.substring(1));
            }
            executeQuery1(contracts, ps);
        }

        // Read right after the query on the same connection so it reflects this
        // SQL_CALC_FOUND_ROWS select.
        records = ServerUtils.foundRows( con);
    }

    /**
     * Finds the contract that owns the object whose id is the request's parameter value, bound as
     * a string; no parameters list is needed.
     */
    private void selectForTypeId(Element contracts) throws SQLException {
        String id = getParameter("parameter");

        StringBuilder sql = new StringBuilder(), sqlCount = new StringBuilder(), sqlWhere = new StringBuilder();
        // The third column is contract.comment, which executeQuery1 writes as the comment
        // attribute when the result metadata names it comment.
        sql.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ), contract.comment ");
        sql.append("FROM contract LEFT JOIN object ON contract.id=object.cid ");
        sqlCount.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid ");
        // The object.id placeholder precedes filter, so the id is bound before today's date.
        sqlWhere.append(" WHERE object.id = ?").append(filter);

        addUserPermission(sql, sqlCount, sqlWhere);

        sql.append(sqlWhere);
        sql.append(" ORDER BY contract.title").append(Page.toSqlLimit(page));
        sqlCount.append(sqlWhere);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int index = 1;
            ps.setString(index++, id);
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery1(contracts, ps);
        }
        try (PreparedStatement ps = con.prepareStatement(sqlCount.toString())) {
            int index = 1;
            ps.setString(index++, id);
            if (!showClosed)
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
            executeQuery2(ps);
        }
    }

    /**
     * Writes one item per row with id from column 1 and title from column 2; a comment attribute
     * is added only when some result column is named comment, which the queries selecting just an
     * id and a concatenated title lack.
     */
    private void executeQuery1(Element element, PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            Element itemElement;
            boolean comment = false;
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++){
                if ("comment".equals(metaData.getColumnName(i))) {
                    comment = true;
                    break;
                }
            }
            while (rs.next()) {
                itemElement = createElement(element, "item");
                itemElement.setAttribute("id", rs.getString(1));
                itemElement.setAttribute("title", rs.getString(2));
                if (comment) {
                    itemElement.setAttribute("comment", rs.getString("comment"));
                }

            }
        }
    }

    /**
     * Rebuilds a comma-separated list by parsing each non-empty trimmed token as an int, so " 4,
     * ,07" becomes "4,7"; null stays null, an empty or all-blank string gives "", and a
     * non-numeric token throws NumberFormatException. The result is appended directly into SQL IN
     * lists.
     */
    private static String toIdList(String value) {
        if (value == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (String token : value.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty())
                continue;
            if (result.length() > 0)
                result.append(',');
            result.append(Integer.parseInt(trimmed));
        }
        return result.toString();
    }

    /**
     * Reads the single count value into records; if the query returns no row, records keeps its
     * earlier value.
     */
    private void executeQuery2(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next())
                records = rs.getInt(1);
        }
    }

    /**
     * Looks up the current user by userId; if none is found nothing is added, not even the label
     * join. For a user with positive contract cid and pid it joins contract_parameter_type_8 and
     * keeps only contracts whose value for that pid equals the user's cid; it then joins
     * contract_label_link and passes sqlWhere and the user to ContractDao.addLabelAndDomainFilter.
     * A non-null sqlCount gets the same joins because it shares sqlWhere with sql.
     */
    private void addUserPermission(StringBuilder sql, StringBuilder sqlCount, StringBuilder sqlWhere) {
        Optional<User> userOpt = PermissionOfRoles.getUserById(userId);
        if(userOpt.isEmpty()) {
            return;
        }
        User user = userOpt.get();

        if (user.getContractCid() > 0 && user.getContractPid() > 0) {
            sql.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
            sqlWhere.append(" AND par.pid=").append(user.getContractPid());
            sqlWhere.append(" AND par.val=").append(user.getContractCid());

            if (sqlCount != null) {
                sqlCount.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
            }
        }
        sql.append(" LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id ");
        if (sqlCount != null) {
            sqlCount.append(" LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id ");
        }

        ContractDao.addLabelAndDomainFilter(sqlWhere, user);
    }

}
