/*
 * Adds a TEXT column named extra_params to every table whose name matches the
 * payment_register_item pattern, once per database. The tables are listed with SHOW TABLES, each
 * one is checked for the column and altered only when the column is missing, and a setup flag
 * records that the work is done.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертер для добавления колонки extra_params к таблицам payment_register_item*.
 */
public class ConverterRegisterItemTables extends AbstractBGConverter {
    private static final String NEED_CONVERT_KEY = "add_column_to_payment_register_item";

    @Override
    public void runConverter(Connection connection) {
        // Only the exact value "1" counts as done; a missing, blank or any other stored value lets
        // the converter run again.
        boolean alreadyWasRunned = Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("1");
        if (alreadyWasRunned) {
            return;
        }

        getLogger().info("Запуск конвертера для добавления поля в таблицы реестров платежей payment_register_item");

        try {
            List<String> tableList = findAllTables(connection);
            for (String tableName : tableList) {
                // Because each table is checked for the column first, a run retried after a
                // failure skips the tables already altered and does not repeat their ALTER.
                if (!ServerUtils.columnExist(connection, tableName, "extra_params")) {
                    getLogger().info("Добавление колонки extra_params в таблицу: " + tableName);
                    createColumnToTable(connection, tableName);
                }
            }
        } catch (Exception ex) {
            logError(ex);
            return;
        }

        // The flag is set only after every table was processed, so a failed run is retried on the
        // next start.
        ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");

        getLogger().info("Конвертер для таблиц реестров платежей отработал.");
    }

    private List<String> findAllTables(Connection connection) throws SQLException {
        List<String> result = new ArrayList<>();
        String query = "SHOW TABLES LIKE 'payment_register_item%'";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                // SHOW TABLES returns the table name in the first column.
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    private void createColumnToTable(Connection connection,
                                     String tableName) throws SQLException {
        // The table name is written into the SQL text because a prepared-statement parameter
        // cannot stand for an identifier. The name comes from the SHOW TABLES result.
        String query = "ALTER TABLE " + tableName + " ADD COLUMN extra_params TEXT";
        try (Statement st = connection.createStatement()) {
            st.executeUpdate(query);
        }
    }
}
