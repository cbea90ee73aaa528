/*
 * Holds the shared SQL text fragments and two clause builders that every DAO subclass inherits,
 * along with the BGLogger logging methods. getSQLOrder turns client sort tokens into an ORDER BY
 * clause, using only columns found in a supplied key-to-column map. sqlLimit asks a Page for its
 * LIMIT text.
 */
package ru.seltevo.bgbilling.common.dao;

import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.model.Page;

/**
 * Базовый класс DAO.
 */
public class AbstarctDaoConstant extends BGLogger {
    /**
     * Each fragment carries its own padding, leading keywords a trailing space and clause keywords
     * spaces on both sides, so they join by plain concatenation, e.g. SQL_SELECT + "*" + SQL_FROM
     * + "t" gives "SELECT * FROM t".
     */
    protected static final String SQL_INSERT = "INSERT INTO ";
    protected static final String SQL_SELECT = "SELECT ";
    protected static final String SQL_DISTINCT = "DISTINCT ";
    protected static final String SQL_UPDATE = "UPDATE ";
    protected static final String SQL_DELETE = "DELETE ";
    protected static final String SQL_LEFT_JOIN = " LEFT JOIN ";
    protected static final String SQL_JOIN = " JOIN ";
    protected static final String SQL_VALUES = " VALUES ";
    protected static final String SQL_WHERE = " WHERE ";
    protected static final String SQL_ORDER = " ORDER BY ";
    protected static final String SQL_GROUP = " GROUP BY ";
    protected static final String SQL_LIMIT = " LIMIT ";
    protected static final String SQL_FROM = " FROM ";
    protected static final String SQL_ALL = " * ";
    protected static final String SQL_SET = " SET ";
    protected static final String SQL_IN = " IN ";
    protected static final String SQL_AND = " AND ";
    /**
     * Placeholder suffix for one column; SQL_EQCS adds a list separator, so "a" + SQL_EQCS + "b" +
     * SQL_EQ yields "a=?, b=?".
     */
    protected static final String SQL_EQ = "=?";
    protected static final String SQL_EQCS = "=?, ";
    protected static final String SQL_ON = " ON ";
    protected static final String SQL_NOT_IN = " NOT IN ";
    /**
     * MySQL-specific keywords for found-row counting and for the upsert clause.
     */
    protected static final String SQL_CALC_FOUND_ROWS = "SQL_CALC_FOUND_ROWS ";
    protected static final String SQL_ON_DUPLICATE_KEY_UPDATE = " ON DUPLICATE KEY UPDATE ";

    public static final String ERROR = "error";

    protected Map<String, String> fields;

    /**
     * Генерация запроса сортировки по дирнамическому полю сортировки в виде массива строк 'ключ:1' ключ заведомо отображается к полю БД
     * пример 'sort' : [ 'rn:0', 'name:1' ]
     * 
     * @param sort
     *            - опция сортировки
     * @param fields
     *            - поля
     * @return
     */
    public String getSQLOrder(String[] sort, Map<String, String> fields) {
        final StringBuilder order = new StringBuilder();
        if (sort != null && fields != null) {
            for (String field : sort) {
                // Tokens that do not split into exactly two parts, and keys missing from fields,
                // are skipped silently, so only mapped columns reach the SQL; e.g. ["rn:0",
                // "name:1", "bad"] with {rn=r.num, name=nm} gives " ORDER BY r.num, nm DESC".
                String[] data = field.split(":");
                if (data.length == 2) {
                    String fieldName = fields.get(data[0]);
                    if (fieldName != null) {
                        if (order.length() > 0) {
                            order.append(", ");
                        }
                        // Only the literal "0" means ascending; any other direction text, such as
                        // "1" or "asc", produces DESC.
                        order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
                    }
                }
            }
        }
        return order.length() > 0 ? SQL_ORDER.concat(order.toString()) : "";
    }

    /**
     * Генерация limit запроса
     * 
     * @param page
     *            - указатель на страницу
     * @return
     */
    protected String sqlLimit(Page page) {
        // A null page yields an empty string, so callers can append the result unconditionally.
        return Optional.ofNullable(page).map(p -> p.sqlLimit()).orElse("");
    }
}
