package ru.seltevo.bgbilling.kernel.contract.function.server.access_restore;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionRequest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.AccessRestoreStepData;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Base for access-restore modes. The mode name selects the setup keys, and doStep runs one request
 * of a multi-step flow.
 */
public abstract class RestoreAbstract extends BGLogger {
    protected Setup setup;

    public RestoreAbstract() {
        // Setup is captured once per instance, while isEnaled reads it again on each call.
        this.setup = Setup.getSetup();
    }

    /**
     * возвращает код метода восстановления
     */
    public abstract String getModeName();

    /**
     * возвращает текст вкладки для веб-части
     */
    public abstract String getTabTitle();

    /**
     * проверяет, что данный модуль доступен, ключ задан в setup конфигурации
     */
    public boolean isEnaled() {
        // The mode is on unless the key is set to false. For sms the key is
        // web.contract.access.restore.sms.enabled.
        return Setup.getSetup().getBoolean("web.contract.access.restore." + getModeName() + ".enabled", true);
    }

    /**
     * основной метод восстановления
     * @return - результат шага, есть ошибка, данные шага и пр.
     */
    public abstract AccessRestoreStepData doStep(ActionRequest actionRequest, Contract contract, Connection con) throws Exception;
}
