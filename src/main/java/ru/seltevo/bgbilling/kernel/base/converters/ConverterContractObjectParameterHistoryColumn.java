package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертер, который переносит все параметры из flags в history на уровне БД
 */
public class ConverterContractObjectParameterHistoryColumn extends AbstractBGConverter {
    /**
     * Setup flag; blank or "0" means the copy has not run yet.
     */
    private static final String CONVERTER_DB_KEY = "contract.object.parameter.history.column.run";

    /**
     * В зависимости из полученных параметров конфигурации переносит все объекты
     * из `flags` в `history` за 1 запрос
     */
    @Override
    public void runConverter(Connection c) {
        boolean needConvert = Utils.maskBlank(ServerUtils.getSetupValue(c, CONVERTER_DB_KEY), "0").equals("0");
        if (needConvert) {
            // There is no WHERE clause, so history is overwritten from flags on every row of
            // object_param.
            String queryUpdate = "UPDATE `object_param` SET history=flags";
            try (PreparedStatement ps = c.prepareStatement(queryUpdate);) {
                ps.execute();
                // The flag is set only after the update succeeds, so a failed run is retried on
                // the next start.
                ServerUtils.setSetupValue(c, CONVERTER_DB_KEY, "1");
            } catch (Exception ex) {
                logError(ex);
            }
        }
    }
}
