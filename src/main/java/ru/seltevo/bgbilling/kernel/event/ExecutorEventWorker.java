package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событийный сервис, обрабатывающий сообщения параллельно с распределением по договорам.
 * 
 */
public abstract class ExecutorEventWorker extends AbstractExecutorEventWorker implements EventListener<Event>, MessageListener, Lifecycle
{
    /**
     * Исполнитель для {@link ExecutorEventWorker}, распределяющий сообщения по нитям в зависимости от идентификатора
     * договора.
     */
    public static class ContractExecutorEventWorker implements Lifecycle
    {
        /**
         * One single-thread executor per slot: messages of one contract run in order, and
         * different slots run in parallel.
         */
        protected final ExecutorService[] executors;

        /**
         * Список обработчиков, внедренных в текущий исполнитель.
         */
        protected final List<AbstractExecutorEventWorker> eventWorkers = new ArrayList<>();

        /**
         * Создает исполнитель контрактных сообщений с фиксированным количеством нитей.
         * 
         * @param ep
         *            {@link EventProcessor}
         * @param name
         *            имя исполнителя для нитей
         * @param threadCount
         *            число нитей исполнения
         * @param queueSize
         *            размер очереди для каждой обрабатывающей нити
         */
        public ContractExecutorEventWorker (final EventProcessor ep, final String name, final int threadCount, final int queueSize)
        {
            // threadCount must be positive. With zero, the modulo in onMessage throws
            // ArithmeticException.
            executors = new ExecutorService[threadCount];
            for (int i = 0; i < threadCount; i++)
            {
                executors[i] = EventListenerThreadContext.newExecutorService (ep, name, 1, queueSize);
            }
        }

        /**
         * Передает сообщение на исполнение нити, выбранной по идентификатору договора.
         */
        public void onMessage(final Message message, final AbstractConsumer consumer)
        {
            int contractId = 0;
            try
            {
                // A missing cid, or a failure reading it, routes to executor 0. Negative ids
                // become 0 because % of a negative int is negative and cannot index the array.
                // Example: cid 10 with 4 executors goes to executor 2.
                contractId = message.propertyExists ("cid") ? message.getIntProperty ("cid") : 0;
                if (contractId < 0)
                {
                    contractId = 0; // positive only
                }
            }
            catch (JMSException ex)
            {
                BGLogger.error(ex);
            }
            executors[contractId % executors.length].execute (new Consumer.EventListenerRunnable (message, consumer));
        }

        /**
         * Starts and stops the registered workers in registration order.
         */
        @Override
        public void start() throws BGException
        {
            for (AbstractExecutorEventWorker w : eventWorkers)
            {
                w.start();
            }
        }

        @Override
        public void stop() throws BGException
        {
            for (AbstractExecutorEventWorker w : eventWorkers)
            {
                w.stop();
            }
        }
    }

    /**
     * Исполнитель событий.
     */
    protected final ContractExecutorEventWorker executor;

    /**
     * Создает сервис обработки событий, использующий внешний исполнитель.
     * 
     * @param executor
     *            исполнитель событий
     * @param ep
     *            {@link EventProcessor}
     * @param clazz
     *            тип принимаемых событий
     * @param moduleId
     *            идентификатор модуля
     * @param pluginId
     *            идентификатор плагина
     * @param query
     *            запрос, ограничивающий выборку событий
     */
    public ExecutorEventWorker (final ContractExecutorEventWorker executor, final EventProcessor ep, final Class<? extends Event> clazz, int moduleId,
            int pluginId, String query) throws BGException
    {
        super (ep, clazz, moduleId, pluginId, query);
        this.executor = executor;
        // Registering here ties this worker's start and stop to the shared executor.
        this.executor.eventWorkers.add (this);
    }

    /**
     * Создает сервис обработки событий, использующий внешний исполнитель.
     * 
     * @param executor
     *            исполнитель событий
     * @param ep
     *            {@link EventProcessor}
     * @param destination
     *            назначение для Queue или Topic
     * @param moduleId
     *            идентификатор модуля
     * @param pluginId
     *            идентификатор плагина
     * @param query
     *            запрос, ограничивающий выборку сообщений
     * @param clazz
     *            классы, с которыми может работать JAXBContext
     */
    public ExecutorEventWorker (final ContractExecutorEventWorker executor, final EventProcessor ep, String destination, int moduleId, int pluginId,
            String query, final Class<?>... clazz) throws BGException
    {
        super (ep, destination, moduleId, pluginId, query, clazz);
        this.executor = executor;
        this.executor.eventWorkers.add (this);
    }

    /**
     * Передает сообщение исполнителю событий.
     */
    @Override
    public void onMessage(final Message message)
    {
        // The consumer is passed so the pool thread calls its onMessage0 with that thread's
        // context.
        executor.onMessage (message, consumer);
    }
}
