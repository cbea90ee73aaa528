/*
 * Creates and starts the server-side event handlers. When the setup key no.event.process is
 * absent, the constructor creates the balance and common kernel processors. It also registers a
 * PaymentEvent listener and creates the tariff option worker and a script processor. Otherwise all
 * four fields stay null. start then starts the parts that need it and initialises MQ publishing
 * whether or not that key is set.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.publish.server.MQEventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.server.TariffOptionWorker;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обработчик событий сервера.
 */
public class ServerEventProcessor
        implements Lifecycle
{
    final TariffOptionWorker tariffOptionWorker;
    final BalanceEventProcessor balanceEventProcessor;
    private final ScriptEventProcessor scriptEventProcessor;
    final CommonKernelEventProcessor commonKernelEventProcessor;

    public ServerEventProcessor(final Setup setup)
        throws BGException
    {
        final EventProcessor ep = EventProcessor.getInstance();
        
        // Same key CommonKernelEventProcessor checks, so both skip their registrations together.
        if (setup.get("no.event.process", null) == null)
        {
            balanceEventProcessor = new BalanceEventProcessor(setup);
            commonKernelEventProcessor = new CommonKernelEventProcessor(setup);
            
            EventProcessor.getInstance().addListener(new EventListener<PaymentEvent>()
            {
                @Override
                public void notify(PaymentEvent e, EventListenerContext ctx)
                        throws BGException
                {
                    // A fresh LimitManager is made for every payment, bound to that event's
                    // context connection.
                    new LimitManager(ctx.getConnection())
                            .clientPaymentEvent(e);
                }
            }, PaymentEvent.class);

            tariffOptionWorker = new TariffOptionWorker(ep, setup);
            scriptEventProcessor = new ScriptEventProcessor(setup, false);
        }
        else
        {
            // These null fields are what start checks to skip the parts that were never created.
            balanceEventProcessor = null;
            tariffOptionWorker = null;
            scriptEventProcessor = null;
            commonKernelEventProcessor = null;
        }
    }

    /**
     * Only the tariff option worker and the script processor have start steps, and the MQ
     * publishing settings are loaded here. The others are active once registered in the constructor.
     */
    @Override
    public void start()
            throws Exception
    {
        if (tariffOptionWorker != null)
            tariffOptionWorker.start();
        if (scriptEventProcessor != null)
            scriptEventProcessor.start();
        // настройки публикации событий во внешние серверы MQ
        MQEventProcessor.getInstance().init();
    }

    /**
     * Nothing is unregistered or stopped here; listeners added in the constructor stay in place.
     */
    @Override
    public void stop()
            throws Exception
    {
    }
}
