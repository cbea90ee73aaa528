package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Скелет для построения фоновых сервисов на основе событий JMS.
 * 
 */
public abstract class EventWorker extends WorkerTask<EventListenerContext> implements EventListener<Event>
{
    /**
     * Обработчик событий.
     */
    protected AbstractConsumer consumer;

    /**
     * Poll timeout in ms for doTasks: 5000 ms without a message ends the batch. errorPause is the
     * sleep after a failed cycle; 0 or less disables it.
     */
    protected long batchWait = 5000;
    protected long errorPause = 60000;
    /**
     * Written by shutdown from another thread and read by the worker loop.
     */
    protected volatile boolean working = true;

    /**
     * Идентификатор модуля, для которого работает сервис.
     */
    protected final int moduleId;

    /**
     * Message taken by internalRunWorker for runWorker. poll and pollFirstTask hand it out once,
     * then clear it.
     */
    private Object firstTask;

    /**
     * Leaves consumer null; setConsumer must be called before the worker runs.
     */
    protected EventWorker(int moduleId) throws BGException
    {
        this.moduleId = moduleId;
    }

    /**
     * Инициализирует обработчик событий клиента, в случае, когда в {@link EventWorker} не передан класс события.
     * 
     * @param clazz
     *            класс события, должен расширять {@link Event}
     * @param query
     *            запрос, ограничивающий выборку сообщений
     * @throws BGException
     */
    public synchronized void setConsumer(final Class<? extends Event> clazz, String query) throws BGException
    {
        // Closes the previous consumer before replacing it. It takes the same lock as the runImpl
        // cycle, so a replacement waits for the current cycle and any error pause.
        try
        {
            if (consumer != null)
                consumer.close ();
            consumer = EventProcessor.getInstance ().newSyncConsumer (clazz, moduleId, 0, query);
        }
        catch (Exception e)
        {
            throw new BGException (e);
        }
    }

    /**
     * Создает обработчик событий клиента.
     * 
     * @param ep
     *            {@link EventProcessor}
     * @param clazz
     *            класс события, должен расширять {@link Event}
     * @param moduleId
     *            идентификатор модуля
     * @param pluginId
     *            идентификатор плагина
     * @param query
     *            запрос, ограничивающий выборку событий
     * @throws BGException
     */
    public EventWorker (final EventProcessor ep, final Class<? extends Event> clazz, int moduleId, int pluginId, String query) throws BGException
    {
        try
        {
            this.moduleId = moduleId;
            consumer = ep.newSyncConsumer (clazz, moduleId, pluginId, query);
        }
        catch (Exception e)
        {
            throw new BGException (e);
        }
    }

    /**
     * Создает обработчик событий клиента.
     * 
     * @param ep
     *            {@link EventProcessor}
     * @param destination
     *            назначение для Queue или Topic
     * @param moduleId
     *            идентификатор модуля
     * @param pluginId
     *            идентификатор плагина
     * @param query
     *            запрос, ограничивающий выборку событий
     * @param autoAcknowledge
     *            режим подтверждения сообщений
     * @param clazz
     *            классы, с которыми может работать JAXBContext
     * @throws BGException
     */
    public EventWorker (final EventProcessor ep, String destination, int moduleId, int pluginId, String query, final boolean autoAcknowledge,
            final Class<?>... clazz) throws BGException
    {
        try
        {
            this.moduleId = moduleId;
            consumer = ep.newSyncConsumer (destination,
                    moduleId,
                    pluginId,
                    query,
                    autoAcknowledge,
                    false, // noLocal
                    DeliveryMode.PERSISTENT,
                    Message.DEFAULT_PRIORITY,
                    Message.DEFAULT_TIME_TO_LIVE,
                    (Class<? extends Event>[]) clazz);
        }
        catch (Exception e)
        {
            throw new BGException (e);
        }
    }

    /**
     * Обрабатывает события, пока сервис не остановлен.
     */
    @Override
    protected void runImpl() throws Exception
    {
        // Each cycle runs under the lock on this. working is checked only between cycles, so
        // shutdown takes effect after the current one. The context is recycled after every cycle.
        while (working)
        {
            synchronized (this)
            {
                int result = internalRunWorker (100, true);
                context.recycle ();
                if (result < 0)
                {
                    if (errorPause > 0)
                    {
                        try
                        {
                            getLogger ().info ("Execution error - waiting " + errorPause + "ms for next try.");
                            Thread.sleep (errorPause);
                        }
                        catch (InterruptedException ex)
                        {
                            // An interrupt only ends the pause early; the loop goes on while
                            // working is true.
                            Thread.interrupted ();
                            logError(ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns +1 on success and -1 on failure or exception. It returns 0 only when wait is false
     * and nothing arrived within timeout. With wait true it blocks in receive() until a message
     * comes.
     */
    protected int internalRunWorker(long timeout, boolean wait)
    {
        int result = 0;
        try
        {
            synchronized (consumer)
            {
                // A leftover firstTask is returned before anything is received.
                firstTask = poll(timeout);
                if (wait)
                {
                    if (firstTask == null)
                    {
                        firstTask = consumer.mc.receive();
                    }
                    result = runWorker() ? +1 : -1;
                }
                else
                {
                    if (firstTask != null)
                    {
                        result = runWorker() ? +1 : -1;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            result = -1;
            // session.recover() makes the session redeliver its unacknowledged messages after a
            // failed cycle.
            if (consumer.eventProcessor.syncAcknowledgeFix)
            {
                try
                {
                    consumer.session.recover();
                }
                catch (JMSException ex2)
                {
                    logError(ex2);
                }
            }
            getLogger().error(getClass()+": " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Извлекает сохраненное первое сообщение, если оно есть.
     *
     * @return
     *      объект сообщения или {@code null}
     */
    protected Object pollFirstTask()
    {
        final Object firstTask = this.firstTask;
        if(firstTask != null)
        {
            this.firstTask = null;
            return firstTask;
        }
        return null;
    }

    /**
     * Опрашивает получателя сообщений на наличие объекта для типового обработчика. Может расширяться в наследниках для
     * перекрытия функций пред-обработки.
     * 
     * @param timeout
     * @return
     * @throws BGException
     */
    protected Object poll(final long timeout) throws BGException
    {
        // A stored first task takes priority over the consumer. Returns null when timeout expires
        // with nothing received.
        final Object firstTask = this.firstTask;
        if(firstTask != null)
        {
            this.firstTask = null;
            return firstTask;
        }
        try
        {
            return consumer.mc.receive(timeout);
        }
        catch (JMSException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Обрабатывает очередь сообщений, используя {@link #doTask(Object)}. При возникновении ошибки обработка
     * прекращается.
     * 
     * @throws BGException
     */
    public boolean doTasks() throws BGException
    {
        try
        {
            Object task;
            // Stops at the first failure. Returns true only after the queue stays empty for
            // batchWait ms.
            while ((task = poll(batchWait)) != null)
            {
                if (!internalDoTask(task))
                {
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            logError(ex);
            return false;
        }
        return true;
    }

    /**
     * Обрабатывает задание из типового приемника сообщений. Может вызываться наследниками для возобновления обработки
     * задания после расширенной обработки поступившего сообщения.
     *
     * @param task
     * @return
     *      успешность выполнения
     * @throws JMSException
     * @throws JAXBException
     * @throws BGException
     */
    protected boolean internalDoTask(Object task) throws JMSException, JAXBException, BGException
    {
        // Messages go through the consumer, which parses, commits and replies. Other objects go
        // straight to doTask and are committed here. Only BGException is caught; others propagate.
        if (task instanceof Message)
        {
            if (!consumer.onMessage0((Message) task, context, this))
            {
                return false;
            }
        }
        else
        {
            try
            {
                doTask(task);
                context.commit();
            }
            catch (BGException ex)
            {
                logError(ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Выполняет очередной цикл работы сервиса.
     * 
     * @return true при успешном выполнении
     * @throws BGException
     */
    protected abstract boolean runWorker() throws BGException;

    /**
     * Обрабатывает заданное событие.
     * 
     * @param e
     *            событие
     * @param ctx
     * @throws BGException
     */
    @Override
    public void notify(Event e, EventListenerContext ctx) throws BGException
    {
        // The result of doTask is discarded.
        doTask (e);
    }

    public abstract Object doTask (Object task) throws BGException;

    /**
     * Выключает обработчик событий.
     * 
     * @throws BGException
     */
    public void shutdown() throws BGException
    {
        // The flag is cleared first so the loop exits after the current cycle. Under JMS, closing
        // the consumer also makes a blocked receive() return.
        working = false;
        try
        {
            consumer.close ();
        }
        catch (JMSException e)
        {
            throw new BGException (e);
        }
    }
}
