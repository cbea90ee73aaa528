/*
 * Runs a one-time migration that turns contract groups into contract labels, first for the
 * directory and then for contracts. Two settings gate it: a configuration switch that defaults to
 * enabled, and a database setup value that marks a finished run. A failure during synchronization
 * is logged and does not stop the method.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Конвертер преобразует группы договоров в метки для договора.
 *
 */
public class ConverterContractGroupsToLabels extends AbstractBGConverter  {

    private static final String NEED_CONVERT_KEY = "convert_groups_to_labels_was_runned";
    private static final String ENABLE_CONVERT = "converter.groups.to.labels";

    @Override
    public void runConverter(Connection connection) {
        boolean enableConvert = Setup.getSetup().getBoolean(ENABLE_CONVERT, true);
        if (!enableConvert) {
            getLogger().info("Конвертирование групп в метки отключено в конфигурации!");
            return;
        }

        // A missing or blank stored value is read as "0", so only an unset or zero flag lets the
        // conversion go ahead; any other text, not just "1", counts as already run.
        boolean alreadyBeenRunned = !Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("0");
        if (alreadyBeenRunned) {
            getLogger().info("Конвертирование групп в метки уже было выполнено ранее!");
            return;
        }

        try {
            getLogger().info("Выполняется групп и меток");
            ContractLabelManager contractLabelManager = new ContractLabelManager(connection);
            contractLabelManager.syncLabelAndGroupDirectory();
            contractLabelManager.syncLabelAndGroupContract(0);
        } catch (Exception ex) {
            logError(ex);
        }

        ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");
        getLogger().info("Закончено конвертирование групп в метки.");
    }
}
