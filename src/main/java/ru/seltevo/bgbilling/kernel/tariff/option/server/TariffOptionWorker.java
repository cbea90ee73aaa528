/*
 * Consumes TariffOptionDeactivateEvent tasks from the event processor on its own thread and
 * deactivates the contract tariff option each one names. start launches the thread, runWorker
 * hands control to doTasks, and each task reaches doTask, which ignores anything that is not a
 * deactivation event. Each deactivation builds a ContractTariffOptionActivateManager on the
 * connection of the listener context created in the constructor. Errors from a deactivation are
 * logged and not rethrown. stop calls shutdown.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server;

import java.beans.ConstructorProperties;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.EventWorker;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;

/**
 * Реализация деактивации опций.
 */
public class TariffOptionWorker extends EventWorker implements Lifecycle {

    int aa = 5;

    @ConstructorProperties({"setup"})
    public TariffOptionWorker(final EventProcessor ep, final Setup setup) throws BGException {
        super(ep, TariffOptionDeactivateEvent.class, 0, -1, null);

        // Создание контекста.
        this.context = new EventListenerContext(setup, this.moduleId, SetupParam.getApplicationName());
    }

    @Override
    public void start() throws BGException {
        getLogger().info("Starting TariffOptionWorker");

        // The thread runs this worker under a fixed name, and start returns without waiting for
        // it.
        Thread worker = new Thread(this, "tariff-option-worker");
        worker.start();
    }

    @Override
    public void stop() throws BGException {
        shutdown();
    }

    @Override
    protected boolean runWorker() throws BGException {
        return doTasks();
    }

    @Override
    public Object doTask(final Object task) throws BGException {
        // Tasks of any other type are skipped, and null is returned in every case.
        if (task instanceof TariffOptionDeactivateEvent) {
            deactivate((TariffOptionDeactivateEvent) task);
        }
        return null;
    }

    private void deactivate(TariffOptionDeactivateEvent e) throws BGException {
        try {
            // A new manager is created for every event, always on the same context connection.
            new ContractTariffOptionActivateManager(context.getConnection())
                    .tryDeactivateOption(e.getUserId(), e.getContractId(), e.getContractTariffOptionId(), false, true);
        } catch (Exception ex) {
            // Catching Exception keeps any deactivation failure inside this method; only the log
            // records the option and contract ids.
            getLogger().error("Error while deactivating option " + e.getContractTariffOptionId() + "for cid:" + e.getContractId() +". " + ex.getMessage(), ex);
        }
    }
}
