/*
 * Receives DHCP datagrams through the DatagramListener base and turns each packet into a
 * DhcpListenerWorker bound to the shared DhcpProcessor. Worker threads get a
 * DhcpListenerWorkerContext that carries the setup, module id, processor and hourly data logger.
 * When fallbackPool is true, the base can hand packets to fallback, which queues them on a second
 * fixed thread pool with its own overload handling. The listener also answers the "status" command
 * with request rates.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.beans.ConstructorProperties;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.application.server.CommandListener;
import ru.seltevo.bgbilling.kernel.network.dhcp.datalog.hourly.DhcpHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.processor.DatagramListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

/**
 * DHCP listener.
 *
 */
public class DhcpListener extends DatagramListener implements ProcessorListener, CommandListener {

    private static final Logger logger = LogManager.getLogger();

    protected final DhcpProcessor<Idable> processor;
    protected final DhcpHourlyDataLogger dataLogger;
    private final Setup setup;

    private final boolean fallbackPool;
    private final ThreadPoolExecutor fallbackExecutorService;

    /**
     * These names map the bean properties to the constructor parameters in order, so
     * "recvBufferSize" feeds byteBufferCapacity. The same threadCount and maxQueueSize go to the
     * base listener, whose thread names use the "dhcpLstnr" prefix.
     */
    @ConstructorProperties({"host", "port", "recvBufferSize", "processor", "dataLogger", "threadCount", "maxQueueSize", "fallbackPool"})
    public DhcpListener(String host, int port, int byteBufferCapacity, DhcpProcessor<Idable> processor, final DhcpHourlyDataLogger dataLogger,
            int threadCount, int maxQueueSize, Boolean fallbackPool) {
        super(host, port, byteBufferCapacity, threadCount, maxQueueSize, processor, "dhcpLstnr", "dhcp");
        this.processor = processor;
        this.dataLogger = dataLogger;
        this.setup = Setup.getSetup();

        // A missing (null) fallbackPool setting counts as false, so no extra pool is created and
        // fallbackExecutorService stays null.
        if (fallbackPool == null) {
            fallbackPool = Boolean.FALSE;
        }
        this.fallbackPool = fallbackPool;

        if (this.fallbackPool) {
            // The extra pool has as many threads as the main one. It is cast to ThreadPoolExecutor
            // because fallback needs to read and trim its queue.
            fallbackExecutorService = (ThreadPoolExecutor) WorkerTask.newFixedThreadPool("dhcpLstnrExtr", "dhcp", this, threadCount);
        } else {
            fallbackExecutorService = null;
        }
    }

    @Override
    public ThreadContext newThreadContext() {
        // Creates a new context object each time it is called; all contexts share the same setup,
        // processor and data logger.
        return new DhcpListenerWorkerContext(setup, processor.moduleId, this, processor, dataLogger);
    }

    @Override
    public ProcessorRequest<?> newRequest(final SocketAddress clientAddress, final long millis, final ByteBuffer data, final int overloadLevel) {
        // Requests from the main path keep the overload level supplied by the base listener;
        // fallback uses levels 10 and 11 instead.
        return new DhcpListenerWorker<>(this, processor, clientAddress, millis, data, overloadLevel);
    }

    @Override
    public String getCommandsHelp() {
        // No help text is offered for this listener's commands.
        return null;
    }

    @Override
    public String executeCommand(String cmd, String param) {
        // Only "status" is handled. Any other command returns null, and so does a failure while
        // formatting, which is logged. Locale.ENGLISH keeps '.' as the decimal separator, giving
        // for example "12.00/10.50/9.75".
        if ("status".equals(cmd)) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("DhcpListener:\n");
                sb.append("  dhcp-requests per minute (1m/10m/1h): ")
                    .append(String.format(Locale.ENGLISH, "%.2f", getLastMinuteCount()))
                    .append('/')
                    .append(String.format(Locale.ENGLISH, "%.2f", getLastTenMinutesAverage()))
                    .append('/')
                    .append(String.format(Locale.ENGLISH, "%.2f", getLastHourAverage()))
                    .append('\n');
                return sb.toString();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return null;
    }

    @Override
    public boolean fallback(final SocketAddress clientAddress, final long millis, final ByteBuffer data, final int overloadLevel) {
        // Returning false tells the caller this listener did not take the packet, because no
        // fallback pool exists.
        if (!fallbackPool) {
            return false;
        }
        int _overloadLevel;
        // The queue size is read once, before any poll. With slow1QueueSize < maxQueueSize <
        // rejectQueueSize: up to slow1 the level is 10; above it the level is 11; above max the
        // oldest queued task is also dropped; above reject the new packet is discarded too. The
        // method still returns true in that last case.
        int size = fallbackExecutorService.getQueue().size();
        if (size > slow1QueueSize) {
            _overloadLevel = 11;
            if (size > maxQueueSize) {
                fallbackExecutorService.getQueue().poll();
                if (size > rejectQueueSize) {
                    return true;
                }
            }
        } else {
            _overloadLevel = 10;
        }
        fallbackExecutorService.execute(new DhcpListenerWorker<>(this, processor, clientAddress, millis, data, _overloadLevel));
        return true;
    }
}
