/*
 * Moves scheduler task records from old class names to their current package names, running once
 * per database. runConverter checks a setup flag, fills the old-to-new name map, then rewrites the
 * class column of two scheduler tables with batched UPDATEs and finally rewrites the class names
 * of dependent tasks through SchedulerManager. The flag is written as "1" only after all three
 * steps succeed. Any exception is logged and leaves the flag unset, so the whole conversion runs
 * again at the next start.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Изменение старых путей к классам-заданиям планировщика на актуальные
 */
public class ConverterSchedulerTaskOldPackages extends AbstractBGConverter {

    /**
     * Setup key whose value "1" marks the conversion as done.
     */
    private final String NEED_CONVERT_KEY = "scheduler_converter_was_runned";

    /**
     * Maps each old class name to its new one. It stays empty until initPackagesPaths fills it,
     * which runConverter does before any rename step reads it.
     */
    private final Map<String, String> packagesPaths = new HashMap<>();

    @Override
    public void runConverter(Connection connection) {
        // Only a flag that resolves to "1" skips the work; any other stored value lets the
        // conversion run.
        boolean alreadyBeenRunned = Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("1");
        if (alreadyBeenRunned) {
            return;
        }
        getLogger().info("Конвертёр - изменение старых путей классов-задач планировщика на актуальные");
        initPackagesPaths();
        try {
            renamePackagePathsForTable(connection, "scheduled_tasks");
            renamePackagePathsForTable(connection, "scheduled_class");
            renamePackagePathsForDependentTasks(connection);
            ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");
            getLogger().info("Конвертирование завершено");
        } catch (Exception ex) {
            logError("Ошибка при изменении старых путей классов-задач планировщика", ex);
        }
    }

    /**
     * Переименование путей классов-задач в таблице
     * @param connection соединение
     * @param tableName имя таблицы
     * @throws java.sql.SQLException исключение
     */
    private void renamePackagePathsForTable(Connection connection, String tableName) throws SQLException {
        // The table name is joined into the SQL text, so only the fixed names passed from
        // runConverter reach it. Rows whose class matches no old name are left as they are.
        String query = "UPDATE " + tableName + " SET class=? WHERE class=?";
        // One prepared statement is reused: each map entry sets the new and the old name and adds
        // one batch entry, so twelve entries give twelve UPDATEs sent together.
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            for (String oldPath : packagesPaths.keySet()) {
                ps.setString(1, packagesPaths.get(oldPath));
                ps.setString(2, oldPath);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Переименование путей зависимых задач
     * @param connection соединение
     * @throws Exception исключение
     */
    private void renamePackagePathsForDependentTasks(Connection connection) throws Exception {
        SchedulerManager schedulerManager = new SchedulerManager(connection);
        // Dependent tasks are kept inside each task's data rather than in the tables above, so
        // they are read through the manager, changed in memory and written back with updateTask.
        for (LightweightTaskData taskData : schedulerManager.getTaskList(null)) {
            List<DependentTask> dependentTasks = taskData.getDependentTasks();
            if (Utils.notEmptyCollection(dependentTasks)) {
                for (DependentTask dependentTask : dependentTasks) {
                    String newClassName = packagesPaths.get(dependentTask.getClassName());
                    // The map returns null for a class name it does not hold, so unknown dependent
                    // tasks are neither changed nor saved. A task is saved once for each dependent
                    // task renamed in it.
                    if (Utils.notBlankString(newClassName)) {
                        dependentTask.setClassName(newClassName);
                        schedulerManager.updateTask(taskData);
                    }
                }
            }
        }
    }

    /**
     * Инициализация коллекции старых путей классов-задач планировщика и новых путей к ним
     */
    private void initPackagesPaths() {
        // Keys are the old names and values are the new ones.
        packagesPaths.put("seltevo.billing.server.contract.CleanerContract",
                "ru.seltevo.bgbilling.kernel.contract.task.ContractCleaner");
        packagesPaths.put("seltevo.billing.server.load.TaskGenerator",
                "ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator");
        packagesPaths.put("seltevo.billing.server.contract.LimitRestorer",
                "ru.seltevo.bgbilling.kernel.contract.balance.server.task.LimitRestorer");
        packagesPaths.put("seltevo.billing.server.contract.DebtMailSender",
                "ru.seltevo.bgbilling.kernel.contract.balance.server.task.DebtMailSender");
        packagesPaths.put("seltevo.billing.server.contract.ContractStatusSetter",
                "ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter");

        packagesPaths.put("seltevo.billing.server.ticket.CheckCancelTask",
                "ru.seltevo.bgbilling.modules.ticket.server.CheckCancelTask");

        packagesPaths.put("seltevo.billing.server.cerbercrypt.Calculator",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Calculator");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.Synchronizer",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Synchronizer");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.Locker",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Locker");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.CardContractSetter",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.CardContractSetter");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.StatusSetter",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.StatusSetter");

        packagesPaths.put("seltevo.billing.server.script.global.bean.GlobalScriptTimer",
                "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer");
        // Same key and value as the earlier TaskGenerator entry, so this put replaces it with an
        // equal value and the map stays at twelve entries.
        packagesPaths.put("seltevo.billing.server.load.TaskGenerator",
                "ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator");
    }
}
