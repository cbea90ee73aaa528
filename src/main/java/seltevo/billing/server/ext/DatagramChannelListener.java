/*
 * Runs a UDP server on its own thread. The constructor opens a datagram channel, a selector and
 * one large direct buffer, then builds a thread pool. init binds the channel to the port, and
 * after that run selects on it and receives each datagram into the shared buffer. Each packet is
 * sliced out and passed with the sender address to the processor factory, whose runnable runs on
 * the pool and can answer through sendResponse on the same channel. shutdown clears the running
 * flag and wakes the selector; run then waits for the pool and closes the selector and channel.
 */
package seltevo.billing.server.ext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DatagramChannelListener<S>
    extends Thread
    implements _ProcessorThreadFactory
{
    protected final Logger log;
    protected final int port;
    protected final DatagramChannel channel;
    protected final Selector selector;
    protected final ThreadPoolExecutor pool;

    /**
     * Upper bound on pool threads in multi-thread mode; in single-thread mode no pool threads are
     * started.
     */
    protected final int threadCount;

    /**
     * Shared receive buffer: each packet fills the next consecutive region and is handed out as a
     * slice, so the buffer is replaced rather than cleared when nearly full.
     */
    private ByteBuffer directByteBuffer;

    /**
     * Public name for the processor factory type that the constructors accept; it adds nothing to
     * _ProcessorThreadFactory.
     */
    public interface ProcessorThreadFactory
        extends _ProcessorThreadFactory
    {
    }

    /**
     * Base for packet-processing runnables that keep a manager of type N, set through setManager.
     */
    public static abstract class ProcessingRunnable<N extends PoolingWorkerManager<?>>
        implements Runnable
    {

        protected N manager;

        public void setManager( final N manager )
        {
            this.manager = manager;
        }
    }

    /**
     * Per-thread state holder pairing the setup with the database connection of one pool thread;
     * instances come from PoolingWorkerThreadFactory.newPoolingWorker.
     */
    public static class PoolingWorkerManager<S>
    {
        protected final S setup;
        protected final Connection con;

        public PoolingWorkerManager( final S setup, final Connection con )
        {
            this.setup = setup;
            this.con = con;
        }
    }

    /**
     * Pool thread that holds one database connection and one worker for its whole life and
     * releases both when it ends.
     */
    public static final class PoolingWorkerThread<N extends PoolingWorkerManager<S>, S extends ExtSetup>
        extends Thread
    {

        private final S setup;
        private final Runnable target;
        private final PoolingWorkerThreadFactory<N, S> factory;
        private N worker;

        public PoolingWorkerThread( final ThreadGroup group, final Runnable target, final String name,
                                    final long stackSize, final S setup, final PoolingWorkerThreadFactory<N, S> factory )
        {
            // A null target goes to the superclass because run is overridden and calls the stored
            // target itself, between taking and closing the connection.
            super( group, null, name, stackSize );
            this.setup = setup;
            this.target = target;
            this.factory = factory;
        }

        @Override
        public void run()
        {
            // With a ThreadPoolExecutor the target is the pool's worker loop, so the connection
            // lasts across every task this thread runs until the pool retires it after 60 idle
            // seconds.
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                worker = factory.newPoolingWorker( setup, con );
                target.run();
            }
            finally
            {
                // The finally block always closes the connection and drops the worker, even when
                // the target throws.
                ServerUtils.closeConnection( con );
                con = null;
                worker = null;
            }
        }

        /**
         * Returns null before run has created the worker and after run has finished.
         */
        public N getWorkerForThread()
        {
            return worker;
        }
    }

    public static abstract class PoolingWorkerThreadFactory<N extends PoolingWorkerManager<S>, S extends ExtSetup>
        implements ThreadFactory
    {
        /**
         * Static, so each factory gets its own prefix: the first is "pool-1-thread-", the second
         * "pool-2-thread-", and so on.
         */
        private final static AtomicInteger poolNumber = new AtomicInteger( 1 );
        protected final ThreadGroup group;
        /**
         * Per-factory counter, so the first factory names its threads pool-1-thread-1,
         * pool-1-thread-2 and so on.
         */
        protected final AtomicInteger threadNumber = new AtomicInteger( 1 );
        protected final String namePrefix;
        protected final S setup;

        public PoolingWorkerThreadFactory( final S setup )
        {
            // Threads are placed in the group of whichever thread constructs the factory.
            group = Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
            this.setup = setup;
        }

        @Override
        public PoolingWorkerThread<?, ?> newThread( final Runnable r )
        {
            // A stack size of 0 leaves the choice of stack size to the JVM.
            return init( new PoolingWorkerThread<N, S>( group, r, namePrefix
                                                                  + threadNumber.getAndIncrement(), 0, setup, this ) );
        }

        public abstract N newPoolingWorker( final S setup, final Connection con );

        /**
         * A new thread inherits daemon status and priority from the thread that creates it, so
         * both are reset here to non-daemon and normal priority.
         */
        public PoolingWorkerThread<?, ?> init( final PoolingWorkerThread<?, ?> t )
        {
            if( t.isDaemon() )
            {
                t.setDaemon( false );
            }
            if( t.getPriority() != Thread.NORM_PRIORITY )
            {
                t.setPriority( Thread.NORM_PRIORITY );
            }
            return t;
        }
    }

    /**
     * Размер пакета UDP по умолчанию 4095. Значение не точное но рациональное.
     */
    protected int maxPacketSize = 4095;

    /**
     * Размер выделяемого буфера байтов. По умолчанию 4000000
     */
    protected int byteBufferCapacity;

    /**
     * Source of processing runnables: either the supplied factory or this listener itself.
     */
    protected final _ProcessorThreadFactory processorThreadFactory;

    /**
     * Volatile because shutdown writes it from another thread while run keeps reading it in its
     * loop.
     */
    private volatile boolean running = true;

    protected final S setup;

    public DatagramChannelListener( final int port, final int threadCount, final boolean multiThread, final Logger log,
                                    final S setup )
    {
        // Default buffer of 4000000 bytes, with no factory, so this listener serves as its own
        // factory.
        this( port, threadCount, multiThread, log, 4000000, null, setup );
    }

    public DatagramChannelListener( final int port, final int threadCount, final boolean multiThread, final Logger log,
                                    final ProcessorThreadFactory factory, final S setup )
    {
        this( port, threadCount, multiThread, log, 4000000, factory, setup );
    }

    public DatagramChannelListener( final int port, final int threadCount, final boolean multiThread, final Logger log,
                                    final int byteBufferCapacity, final S setup )
    {
        this( port, threadCount, multiThread, log, byteBufferCapacity, null, setup );
    }

    public DatagramChannelListener( final int port, final int threadCount, final boolean multiThread, final Logger log,
                                    final int byteBufferCapacity, final ProcessorThreadFactory factory, final S setup )
    {
        this.port = port;
        this.threadCount = threadCount;
        this.log = log;
        this.byteBufferCapacity = byteBufferCapacity;
        this.setup = setup;
        // Falling back to this only works if a subclass overrides createProcessingRunnable, since
        // the version here throws UnsupportedOperationException.
        processorThreadFactory = ( factory == null ? this : factory );
        DatagramChannel channel;
        Selector selector;
        ByteBuffer buffer;
        try
        {
            channel = DatagramChannel.open();
            selector = Selector.open();
            // The direct buffer is allocated once here; run replaces it whenever too little room
            // is left.
            buffer = ByteBuffer.allocateDirect( byteBufferCapacity );
        }
        catch( Exception e )
        {
            channel = null;
            selector = null;
            buffer = null;
            e.printStackTrace();
            // The cause is printed, and the constructor fails with a RuntimeException so no partly
            // opened listener is returned.
            throw new RuntimeException( "Error init DatagramChannelListener" );
        }
        this.channel = channel;
        this.selector = selector;
        directByteBuffer = buffer;
        // The pool is built last because its handler and limits use log and threadCount, which are
        // already set at this point.
        pool = newThreadPoolExecutor( multiThread );
    }

    protected ThreadPoolExecutor newThreadPoolExecutor( final boolean multiThread )
    {
        // Handles tasks refused because all threads are busy. While the pool is running, it sleeps
        // 200 ms and resubmits on the calling thread, which is the receive loop, so reception
        // pauses meanwhile. A second refusal repeats this inside the nested call. After shutdown
        // the task is dropped without notice.
        final RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler()
        {
            @Override
            public void rejectedExecution( final Runnable r, final ThreadPoolExecutor executor )
            {
                if( !executor.isShutdown() )
                {
                    log.warn( "Wating for free Thread.." );
                    try
                    {
                        Thread.sleep( 200 );
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                    }
                    executor.execute( r );
                }
            }
        };
        return newThreadPoolExecutor( multiThread, rejectedExecutionHandler );
    }

    protected ThreadPoolExecutor newThreadPoolExecutor( final boolean multiThread,
                                                        RejectedExecutionHandler rejectedExecutionHandler )
    {
        if( multiThread )
        {
            // Core size 0 and maximum threadCount, with idle threads ending after 60 seconds. The
            // SynchronousQueue holds no tasks, so once threadCount tasks are running the next one
            // goes to the rejection handler.
            return new ThreadPoolExecutor( 0, threadCount, 60L, TimeUnit.SECONDS, new SynchronousQueue(),
                    rejectedExecutionHandler );
        }
        // single-threaded mode: tasks run directly in the calling thread
        return new ThreadPoolExecutor( 0, threadCount, 60L, TimeUnit.SECONDS, new SynchronousQueue(),
                rejectedExecutionHandler )
        {
            // Each task runs synchronously on the receive thread, so packets are processed one at
            // a time in arrival order. The pool never starts threads, so after shutdown it
            // terminates at once.
            @Override
            public void execute( final Runnable command )
            {
                command.run();
            }
        };
    }

    protected ThreadFactory newThreadFactory()
    {
        return Executors.defaultThreadFactory();
    }

    /**
     * init must be called before the thread is started; until then no key is registered, and
     * select just waits until shutdown wakes it.
     */
    private void initSocket()
    {
        try
        {
            final SocketAddress localport = new InetSocketAddress( port );
            channel.socket().bind( localport );
            // Allows datagrams, including replies through sendResponse, to be sent to broadcast
            // addresses.
            channel.socket().setBroadcast( true );
            // The channel has to be non-blocking before it can be registered with a selector;
            // otherwise register throws IllegalBlockingModeException.
            channel.configureBlocking( false );
            channel.register( selector, SelectionKey.OP_READ );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new RuntimeException( "Error init SocketListener on port=" + port );
        }

    }

    /**
     * With wait true, the caller polls every 100 ms until both the listener thread and the pool
     * have finished.
     */
    public void shutdown( final boolean wait )
    {
        running = false;
        // wakeup makes a blocked select return so the loop sees running as false and exits.
        selector.wakeup();
        // Tasks already handed over keep running, but new ones are refused, and the rejection
        // handler drops them once the pool is shut down.
        pool.shutdown();
        if( wait )
        {
            try
            {
                while( isAlive() || !pool.isTerminated() )
                {
                    sleep( 100 );
                }
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run()
    {
        while( running )
        {
            try
            {
                // Blocks until a datagram is readable or until shutdown calls wakeup.
                selector.select();

                Set<SelectionKey> keys = selector.selectedKeys();

                Iterator<SelectionKey> iter = keys.iterator();
                while( iter.hasNext() )
                {
                    SelectionKey key = iter.next();
                    // The selector never clears its selected-key set on its own, so each key is
                    // removed here to keep it from being handled again after the next select.
                    iter.remove();

                    Channel c = key.channel();

                    if( key.isReadable() && c == channel )
                    {
                        // The region left must hold at least maxPacketSize bytes. For example,
                        // with capacity 4000000 and position 3997000 only 3000 bytes remain, which
                        // is less than 4095, so a fresh buffer is allocated. The old one is not
                        // reused because earlier slices still point into its memory.
                        if( directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize )
                        {
                            directByteBuffer = ByteBuffer.allocateDirect( byteBufferCapacity );
                        }
                        // The mark records where this packet starts so that reset can return to
                        // it.
                        directByteBuffer.mark();

                        SocketAddress clientAddress = channel.receive( directByteBuffer );
                        // In non-blocking mode receive returns null when no datagram is waiting,
                        // and the buffer position is left unchanged.
                        if( clientAddress != null )
                        {
                            // cut the received packet out of the shared buffer and move on past it
                            directByteBuffer.limit( directByteBuffer.position() );
                            // For example, with the mark at 100 and a 60-byte datagram, the limit
                            // becomes 160, reset returns to 100, and the slice covers exactly
                            // those 60 bytes.
                            directByteBuffer.reset();
                            final ByteBuffer slicedBuffer = directByteBuffer.slice();
                            // The position moves to 160 and the limit back to capacity, so the
                            // next datagram is written directly after this one.
                            directByteBuffer.position( directByteBuffer.limit() );
                            directByteBuffer.limit( directByteBuffer.capacity() );

                            // The slice is the processing task's only view of the packet; a null
                            // runnable means the packet is dropped.
                            final Runnable thread = processorThreadFactory.createProcessingRunnable( clientAddress, slicedBuffer );
                            if( thread != null )
                            {
                                // In single-thread mode this call runs the task right here, before
                                // the next packet is read.
                                pool.execute( thread );
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            catch( Throwable t )
            {
                // Errors are printed and the loop continues, so one bad packet or task does not
                // stop the listener.
                t.printStackTrace();
            }
        }
        try
        {
            // tasks still running send their replies through the channel
            pool.awaitTermination( Long.MAX_VALUE, TimeUnit.MILLISECONDS );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
        try
        {
            // The selector and channel are closed only after the pool is done, and a failure
            // closing one does not keep the other from being closed.
            selector.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        try
        {
            channel.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void init()
    {
        initSocket();
    }

    @Override
    public Runnable createProcessingRunnable( final SocketAddress clientAddress, final ByteBuffer data )
    {
        // Without an override or a supplied factory, the first received packet makes this throw;
        // the exception is then printed in run and the packet is lost.
        throw new UnsupportedOperationException();
    }

    /**
     * Tasks can call this from pool threads to reply on the same channel the request came in on,
     * once init has run.
     */
    public void sendResponse( final SocketAddress address, final ByteBuffer response )
        throws IOException
    {
        channel.send( response, address );
    }
}
