/*
 * Receives RADIUS datagrams and hands each one to a fixed-size worker pool, tagging it with how
 * backed up the pool's queue is. The constructor picks the thread count and queue limit, either
 * from its arguments or from Setup keys chosen by mode. It then derives the two slow thresholds
 * through setMaxQueueSize. onPacket compares the current queue length with those thresholds and
 * submits a RadiusListenerWorker built by newRequest. When the limit is exceeded it may drop work
 * and raise an alarm. The JMX getters and the setters expose and retune the pool and thresholds at
 * runtime.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.util.RequestCounter;

import java.beans.ConstructorProperties;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

public class RadiusListener<N extends Nas<?, ?, ?>> extends DatagramChannelListener implements ProcessorListener
{
    private static final Logger logger = LogManager.getLogger();
    
    /**
     * Each of these static counters is replaced in the constructor by the processor's counter of
     * the same meaning, so these initial instances stay in use only until a listener is built. If
     * several listeners are built, the last one wins.
     */
    @Deprecated
    public static RequestCounter accountingStartCounter = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter accountingStopCounter = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter accountingUpdateCounter = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter authenticationAcceptCounter = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter authenticationRejectCounter = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter authenticationIgnoreCount = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter accountingUpdateIgnoreCount = new RequestCounter(60);
    
    @Deprecated
    public static RequestCounter antispamIgnoreCount = new RequestCounter(60);
    
    public enum Mode
    {
        /** Авторизация пользователей */
        authentication,
        /** Аккаунтинг пользователей */
        accounting,
        /** Авторизация + аккаунтинг */
        both
    }
    
    /**
     * Selects which Setup keys the constructor reads and which labels appear in overload alarms.
     */
    protected final Mode mode;
    protected final Setup setup;
    protected final RadiusProcessor<?, N, ?> processor;
    
    protected final RadiusHourlyDataLogger dataLogger;
    
    private final ThreadPoolExecutor executorService;
    private final BlockingQueue<Runnable> workQueue;
    
    // пропускать ли accounting-запросы при перегрузке очереди
    private volatile boolean skipAccountingRequestsOnSlow = false;
    
    // размер очереди, начиная с которого считается первый уровень перегрузки
    private volatile int slow1QueueSize;
    
    // размер очереди, начиная с которого считается второй уровень перегрузки
    private volatile int slow2QueueSize;
    
    /**
     * This is the top threshold: a queue longer than this gives overload level 3. It is volatile
     * because setMaxQueueSize can change it while onPacket reads it on the receiving thread.
     */
    private volatile int maxQueueSize;
    
    // имена параметров конфигурации для которых надо выводить информацию в случае ошибок
    protected String threadCountParamName;
    protected String threadQueueParamName;
    private String listenerType;
    
    /**
     * Resolved once in the constructor and passed to every worker context.
     */
    private final boolean autoCommit;
    
    @ConstructorProperties({ "host", "port", "recvBufferSize", "soRCVBUF", "processor", "mode", "setup", "dataLogger", "threadCount", "maxQueueSize", "defaultAutoCommit" })
    public RadiusListener(String host, int port, int byteBufferCapacity, int socketRcvBuf, RadiusProcessor<?, N, ?> processor, final Mode mode, final Setup setup, final RadiusHourlyDataLogger dataLogger, final int threadCount, final int maxQueueSize,
            final Boolean defaultAutoCommit)
    {
        super(host, port, byteBufferCapacity, socketRcvBuf);
        
        // Points the legacy static counters at the processor's own counters, so code reading the
        // statics sees the same numbers the processor updates.
        RadiusListener.accountingStartCounter = processor.accountingStartCounter;
        RadiusListener.accountingStopCounter = processor.accountingStopCounter;
        RadiusListener.accountingUpdateCounter = processor.accountingUpdateCounter;
        RadiusListener.authenticationAcceptCounter = processor.authenticationAcceptCounter;
        RadiusListener.authenticationRejectCounter = processor.authenticationRejectCounter;
        RadiusListener.authenticationIgnoreCount = processor.authenticationIgnoreCount;
        RadiusListener.accountingUpdateIgnoreCount = processor.accountingUpdateIgnoreCount;
        RadiusListener.antispamIgnoreCount = processor.antispamIgnoreCount;
        
        this.processor = processor;
        this.dataLogger = dataLogger;
        this.mode = mode;
        this.setup = setup;
        
        int poolThreadCount;
        // The explicit arguments are used only when both are positive; otherwise both values come
        // from Setup, even if one of the arguments was valid.
        if( threadCount > 0 && maxQueueSize > 0 )
        {
            poolThreadCount = threadCount;
            this.maxQueueSize = maxQueueSize;
        }
        else
        {
            switch( mode )
            {
                case authentication:
                {
                    poolThreadCount = setup.getInt("auth.thread.count", 10);
                    int poolThreadMustBeFree = setup.getInt("auth.thread.must.be.free.count", 2);
                    // The queue default is derived from the thread count just resolved: with both
                    // defaults, 10 - 2 gives a queue limit of 8.
                    this.maxQueueSize = setup.getInt("auth.thread.queue", poolThreadCount - poolThreadMustBeFree);
                    break;
                }
                
                case accounting:
                {
                    poolThreadCount = setup.getInt("acct.thread.count", 10);
                    int poolThreadMustBeFree = setup.getInt("acct.thread.must.be.free.count", 2);
                    this.maxQueueSize = setup.getInt("acct.thread.queue", poolThreadCount - poolThreadMustBeFree);
                    break;
                }
                
                // In both mode the accounting keys are read, and the queue default is a fixed 8
                // rather than threads minus free threads.
                default:
                {
                    poolThreadCount = setup.getInt("acct.thread.count", 10);
                    this.maxQueueSize = setup.getInt("acct.thread.queue", 8);
                    break;
                }
            }
        }
        
        // These names only feed the text of the overload alarm, telling the administrator which
        // settings to raise.
        switch( mode )
        {
            case authentication:
                listenerType = "авторизационных";
                threadCountParamName = "auth.thread.count";
                threadQueueParamName = "auth.thread.queue";
                break;
            
            case accounting:
                listenerType = "аккаунтинг";
                threadCountParamName = "acct.thread.count";
                threadQueueParamName = "acct.thread.queue";
                break;
            
            default:
                listenerType = "радиус";
                threadCountParamName = "thread.count";
                threadQueueParamName = "acct.thread.queue";
                break;
        }
        
        this.executorService = (ThreadPoolExecutor) WorkerTask.newFixedThreadPool("rdsLstnr", "radius", this, poolThreadCount);
        // This is the executor's own queue, so its size is the number of tasks waiting for a free
        // thread.
        workQueue = executorService.getQueue();
        
        // Must run here, because slow1QueueSize and slow2QueueSize would otherwise stay 0 and
        // every non-empty queue would count as overloaded.
        setMaxQueueSize(this.maxQueueSize);
        
        // A null defaultAutoCommit counts as false. Precedence is the module setting, then the
        // global setting, then this default, and any value above 0 means true.
        int autoCommit = Boolean.TRUE.equals(defaultAutoCommit) ? 1 : 0;
        
        ParameterMap moduleSetup = setup.getModuleSetup(processor.moduleId);
        if( moduleSetup != null )
        {
            this.autoCommit = moduleSetup.getInt("radius.listener.autoCommit", setup.getInt("radius.listener.autoCommit", autoCommit)) > 0;
        }
        else
        {
            this.autoCommit = setup.getInt("radius.listener.autoCommit", autoCommit) > 0;
        }
    }
    
    @Override
    public ThreadContext newThreadContext()
    {
        // Builds a fresh context on every call. It shares setup, module id, the auto-commit flag
        // and the hourly data logger.
        return new RadiusListenerWorkerContext(setup, processor.moduleId, autoCommit, dataLogger);
    }
    
    @Override
    public ProcessorRequest<?> newRequest(final SocketAddress clientAddress, final long millis, final ByteBuffer data, final int overloadLevel)
    {
        return new RadiusListenerWorker<>(this, clientAddress, millis, data, overloadLevel);
    }
    
    @Override
    public void onPacket(SocketAddress clientAddress, ByteBuffer data)
    {
        final long millis = System.currentTimeMillis();
        // Absolute get, so the buffer position is untouched for the worker. In RADIUS the first
        // byte is the packet Code, and 1 is Access-Request.
        final byte packetType = data.get(0);
        int overloadLevel;
        // The queue size is sampled once, so all threshold comparisons below use the same value.
        int queueSize = workQueue.size();
        
        // Levels: 0 up to slow1, 1 up to slow2, 2 up to maxQueueSize, 3 above it. With
        // maxQueueSize 200, slow1 is 140 and slow2 is 180, so a queue of 185 gives level 2.
        if( queueSize > slow1QueueSize )
        {
            if( queueSize > slow2QueueSize )
            {
                if( queueSize > maxQueueSize )
                {
                    overloadLevel = 3;
                    
                    if( queueSize > 100 )
                    {
                        // With a very long queue, the task at the head is removed and never
                        // executed, freeing one slot before this packet is added.
                        workQueue.poll();
                    }
                    
                    final String key = "radius.wait.thread";
                    // AlarmSender decides from the key, the current time and the 40000 ms interval
                    // whether a full alarm goes out; otherwise only a warning is logged.
                    if( AlarmSender.needAlarmSend(key, millis, 40000) )
                    {
                        String message = "В рамках отведенного переменными количества потоков " + threadCountParamName + "=" + executorService.getMaximumPoolSize() + " и размером очереди обработки " + threadQueueParamName + "=" + maxQueueSize + " RADIUS сервер не успеевает производить обработку "
                                + listenerType + " запросов.\nВозможная причина - загруженность базы данных.\n\n" + processor.getStatus();
                        AlarmErrorMessage alarm = new AlarmErrorMessage(key, "RADIUS сервер не успевает обрабатывать запросы", message);
                        alarm.setDumpStackTrace(true);
                        AlarmSender.sendAlarm(alarm, millis);
                        
                        logger.error("RadiusListener " + this.mode + " queue is full!");
                    }
                    else
                    {
                        logger.warn("RadiusListener " + mode + " queue is full!");
                    }
                    
                    // An Access-Request arriving above the limit is counted as ignored and not
                    // queued. Every other packet type is still submitted, with level 3.
                    if( packetType == 1 )
                    {
                        logger.warn("Auth packet skipping.");
                        processor.authenticationIgnoreCount.addRequestCount();
                        return;
                    }
                    
                }
                else
                {
                    overloadLevel = 2;
                }
            }
            else
            {
                overloadLevel = 1;
            }
        }
        else
        {
            overloadLevel = 0;
        }
        
        // Every path that reaches here queues the packet, with the level telling the worker how
        // loaded the pool was on arrival.
        executorService.execute(newRequest(clientAddress, millis, data, overloadLevel));
    }
    
    public Thread startListener()
    {
        // inited belongs to the base listener, so the receive loop cannot start before the channel
        // has been set up.
        if( !inited ) throw new IllegalStateException("ChannelListener not inited");
        
        Thread result = new Thread(this, getClass().getSimpleName());
        result.start();
        
        return result;
    }
    
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(super.toString()).append(' ').append('[');
        toString(result);
        result.append(']');
        return result.toString();
    }
    
    /**
     * Appends pool statistics and buffer sizes without brackets; toString() wraps them after the
     * base class text.
     */
    protected void toString(StringBuilder result)
    {
        ThreadPoolExecutor pool = executorService;
        if( pool != null )
        {
            result.append("queue_size: ").append(pool.getQueue().size());
            result.append("; threads_active: ").append(pool.getActiveCount());
            result.append("; largest: ").append(pool.getLargestPoolSize());
            result.append("; core: ").append(pool.getCorePoolSize());
            result.append("; pool_size: ").append(pool.getPoolSize());
            result.append("; ");
        }
        
        // Groups digits with spaces, so a receive buffer of 1048576 prints as "1 048 576".
        DecimalFormat df = new DecimalFormat("###,###,###,###");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        df.setDecimalFormatSymbols(dfs);
        
        try
        {
            // Reading the socket buffer size can throw SocketException; it is only logged, so the
            // status string is still returned.
            if( channel.isOpen() )
            {
                result.append("recv_socket_buf_size: ").append(df.format(channel.socket().getReceiveBufferSize()));
            }
        }
        catch( SocketException e )
        {
            logger.error(e.getMessage(), e);
        }
        
        result.append("; recv_buf_size: ").append(df.format(byteBufferCapacity));
        
        try
        {
            if( !channel.isOpen() ) result.append("; closed");
        }
        catch( Exception e )
        {
            logger.error(e.getMessage(), e);
        }
    }
    
    @MBeanAttribute
    public int getThreadCount()
    {
        return executorService.getMaximumPoolSize();
    }
    
    /**
     * Sets core and maximum to the same count so the pool keeps a fixed size, matching
     * getThreadCount, which reports the maximum.
     */
    public void setThreadCount(int count)
    {
        executorService.setCorePoolSize(count);
        executorService.setMaximumPoolSize(count);
    }
    
    @MBeanAttribute
    public int getMaxQueueSize()
    {
        return maxQueueSize;
    }
    
    public void setMaxQueueSize(int maxQueueSize)
    {
        this.maxQueueSize = maxQueueSize;
        // Integer tenth of the limit. With a limit of 8 the delta is 0, and both thresholds clamp
        // to 8, so only levels 0 and 3 can occur.
        int delta = this.maxQueueSize / 10;
        // slow1 is 30% below the limit but never below 10. It is capped at the limit, so small
        // limits make it equal to maxQueueSize.
        slow1QueueSize = Math.min(this.maxQueueSize, Math.max(this.maxQueueSize - 3 * delta, 10));
        // slow2 is 10% below the limit but never below 15, again capped at the limit. For 200 it
        // becomes 180.
        slow2QueueSize = Math.min(this.maxQueueSize, Math.max(this.maxQueueSize - 1 * delta, 15));
    }
    
    @MBeanAttribute
    public int getSlow1QueueSize()
    {
        return slow1QueueSize;
    }
    
    @MBeanAttribute
    public int getSlow2QueueSize()
    {
        return slow2QueueSize;
    }
    
    @MBeanAttribute
    public int getCurrentThreadCount()
    {
        return executorService.getPoolSize();
    }
    
    @MBeanAttribute
    public int getActiveThreadCount()
    {
        return executorService.getActiveCount();
    }
    
    @MBeanAttribute
    public long getTaskCount()
    {
        return executorService.getTaskCount();
    }
    
    @MBeanAttribute
    public long getQueueSize()
    {
        // Counts queued tasks only, not the ones already running on pool threads.
        return workQueue.size();
    }
    
    @MBeanAttribute
    public boolean isSkipAccountingRequestsOnSlow()
    {
        return skipAccountingRequestsOnSlow;
    }
    
    /**
     * The field is volatile, so a value set through management becomes visible to other threads
     * reading it.
     */
    public void setSkipAccountingRequestsOnSlow(boolean skipAccountingRequestsOnSlow)
    {
        this.skipAccountingRequestsOnSlow = skipAccountingRequestsOnSlow;
    }
}
