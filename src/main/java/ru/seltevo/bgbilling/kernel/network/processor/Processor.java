/*
 * Common base for network processors: it holds the application id, the server setup and the module
 * id. The ids are either passed in directly or read from the setup through SetupParam.
 */
package ru.seltevo.bgbilling.kernel.network.processor;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.SetupParam;

public abstract class Processor extends BGLogger {

    public final int applicationId;
    public final DefaultServerSetup setup;
    public final int moduleId;

    public Processor(final int applicationId, final DefaultServerSetup setup, final int moduleId) {
        this.applicationId = applicationId;
        this.setup = setup;
        this.moduleId = moduleId;
    }

    /**
     * Reads both ids from the given setup, so the setup must already carry them.
     */
    public Processor(final DefaultServerSetup setup) {
        this.applicationId = SetupParam.getApplicationId(setup);
        this.setup = setup;
        this.moduleId = SetupParam.getModuleId(setup);
    }
}
