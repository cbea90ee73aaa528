package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Вспомогательный класс для копирования или создания записи
 */
public class TableCopier extends BGLogger {
    /**
     * Every statement runs on this connection; the class never closes it or commits.
     */
    private Connection con;

    /**
     * Конструктор класса
     *
     * @param con Подключение к базе данных
     */
    public TableCopier(Connection con) {
        super();

        this.con = con;
    }

    /**
     * Копирование записи из таблицы в таблицу же
     * @param table  - таблица
     * @param where  - условие строгое выборки записи
     * @param values - параметры с указанием подставных значений
     * @return id новой записи
     * @throws SQLException
     */
    public int copyRecord(String table, String where, Map<String, ColumnValue> values) throws SQLException {
        // For t(id, a, b) and values {b: X}, the statement becomes "INSERT INTO t ( a,b ) SELECT
        // a,<X insert string> FROM t WHERE <where>".
        int result = 0;
        StringBuilder query = new StringBuilder(200);

        try {
            // INSERT INTO table( ... )
            query.append("INSERT INTO ");
            query.append(table);
            query.append(" ( ");
            StringBuilder into = new StringBuilder(100);

            // SELECT ... FROM table
            StringBuilder select = new StringBuilder(100);

            // Читаем метаданные таблицы
            String strQuery = "SELECT * FROM " + table + " LIMIT 1";
            PreparedStatement ps = con.prepareStatement(strQuery);

            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();

            int size = meta.getColumnCount();
            for (int i = 1; i <= size; i++) {
                String name = meta.getColumnName(i);

                // Поле id пропускаем, если не задано жестко
                if (name.equals("id") && !values.containsKey("id")) { continue; }

                // Добавляем имя колонки
                if (into.length() != 0) { into.append(","); }
                into.append(name);

                // Добавляем именя колонки или подставляем значение
                if (select.length() != 0) { select.append(","); }

                // Keys must match column names exactly as the metadata reports them; keys that
                // name no column are ignored.
                ColumnValue vl = values.get(name);
                if (vl != null) {
                    select.append(vl.getInsertString());
                } else {
                    select.append(name);
                }
            }

            ps.close();


            query.append(into);
            query.append(" ) SELECT ");

            query.append(select);
            query.append(" FROM ");

            // Запрос на копирование
            query.append(table);
            query.append(" WHERE ");

            // Заданное условие отбора данных
            query.append(where);

            // Добавляем в базу
            PreparedStatement psInsert = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            psInsert.executeUpdate();
            result = ServerUtils.lastInsertId(psInsert);
            psInsert.close();

            return result;
        } catch (SQLException ex) {
            // The logged text is the SQL built so far.
            logError(query.toString(), ex);
            throw ex;
        }
    }

    /**
     * Обновление указанной колонки
     * @param table  - таблица
     * @param column - колонна
     * @param value  - значение, передаётся строковым параметром запроса
     * @param where  - строгое условие на обновление
     * @throws SQLException
     */
    public void updateColumn(String table, String column, String value, String where) throws SQLException {
        StringBuilder query = new StringBuilder(100);
        query.append("UPDATE ");
        query.append(table);
        query.append(" SET ");
        query.append(column);
        // Only the value is bound as a parameter; table, column and where are concatenated as
        // given.
        query.append("=? WHERE ");
        query.append(where);

        PreparedStatement psUpdate = con.prepareStatement(query.toString());
        psUpdate.setString(1, value);
        psUpdate.executeUpdate();
        psUpdate.close();
    }

    /**
     * Обновление полей по указанному условию
     * @param table  - таблица
     * @param where  - строгое условие на обновление
     * @param values - список колонок для обновления
     * @throws SQLException
     */
    public void updateColumns(String table, Map<String, ColumnValue> values, String where) throws SQLException {
        StringBuilder query = new StringBuilder(100);
        query.append("UPDATE ");
        query.append(table);
        query.append(" SET ");
        // Insert strings are placed unbound, in the map's iteration order.
        for (Map.Entry<String, ColumnValue> e : values.entrySet()) {
            query
            		.append( e.getKey() )
            		.append("=")
            		.append( e.getValue().getInsertString() )
            		.append( ',' );
        }
        // Drops the trailing comma; an empty map leaves SET with no assignments.
        if(values.size() > 0) {
        	query.setLength(query.length()-1);
        }
        query.append(" WHERE ");
        query.append(where);

        PreparedStatement psUpdate = con.prepareStatement(query.toString());
        psUpdate.executeUpdate();
        psUpdate.close();
    }
}
