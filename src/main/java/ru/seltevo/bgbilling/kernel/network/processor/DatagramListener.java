package ru.seltevo.bgbilling.kernel.network.processor;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.worker.WorkerTask;

/**
 * UDP слушатель с пулом рабочих потоков и контролем перегрузки очереди: при росте очереди
 * задачам передаётся уровень перегрузки, при переполнении пакет отдаётся в fallback или
 * отбрасывается.
 */
public abstract class DatagramListener
	extends DatagramChannelListener
	implements ProcessorListener
{
	protected final Processor processor;

	protected final ThreadPoolExecutor executorService;
	protected final BlockingQueue<Runnable> workQueue;

	protected volatile int slow1QueueSize;
	protected volatile int slow2QueueSize;
	protected volatile int maxQueueSize;
	/** Размер очереди, после которого новые пакеты отбрасываются. */
	protected volatile int rejectQueueSize;

	/** Счётчики пакетов по минутам за последний час (кольцо). */
	private final long[] minuteCounts = new long[60];
	private final long[] minuteStamps = new long[60];
	private final AtomicLong total = new AtomicLong();

	public DatagramListener( String host, int port, int byteBufferCapacity, int threadCount, int maxQueueSize, Processor processor, String threadName,
							 String nestedContext )
	{
		super( host, port, byteBufferCapacity, 0 );
		this.processor = processor;
		if( threadCount <= 0 )
		{
			threadCount = 10;
		}
		if( maxQueueSize <= 0 )
		{
			maxQueueSize = threadCount * 10;
		}
		this.executorService = (ThreadPoolExecutor)WorkerTask.newFixedThreadPool( threadName, nestedContext, this, threadCount );
		this.workQueue = executorService.getQueue();
		setMaxQueueSize( maxQueueSize );
	}

	public void setMaxQueueSize( int maxQueueSize )
	{
		this.maxQueueSize = maxQueueSize;
		int delta = maxQueueSize / 10;
		slow1QueueSize = Math.min( maxQueueSize, Math.max( maxQueueSize - 3 * delta, 10 ) );
		slow2QueueSize = Math.min( maxQueueSize, Math.max( maxQueueSize - delta, 15 ) );
		rejectQueueSize = maxQueueSize * 2;
	}

	public int getMaxQueueSize()
	{
		return maxQueueSize;
	}

	public Thread startListener()
	{
		if( !inited )
		{
			throw new IllegalStateException( "ChannelListener not inited" );
		}
		Thread result = new Thread( this, getClass().getSimpleName() );
		result.start();
		return result;
	}

	@Override
	public void onPacket( SocketAddress clientAddress, ByteBuffer data )
	{
		final long millis = System.currentTimeMillis();
		count( millis );

		int queueSize = workQueue.size();
		int overloadLevel;
		if( queueSize > slow1QueueSize )
		{
			if( queueSize > slow2QueueSize )
			{
				if( queueSize > maxQueueSize )
				{
					if( fallback( clientAddress, millis, data, 3 ) )
					{
						return;
					}
					if( queueSize > rejectQueueSize )
					{
						getLogger().warn( getClass().getSimpleName() + " queue is full, packet skipped." );
						return;
					}
					overloadLevel = 3;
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
		executorService.execute( newRequest( clientAddress, millis, data, overloadLevel ) );
	}

	/**
	 * Обработка пакета, не помещающегося в основную очередь.
	 *
	 * @return true - пакет обработан (поставлен в другую очередь или отброшен)
	 */
	public boolean fallback( SocketAddress clientAddress, long millis, ByteBuffer data, int overloadLevel )
	{
		return false;
	}

	private synchronized void count( long millis )
	{
		total.incrementAndGet();
		long minute = millis / 60000L;
		int index = (int)( minute % 60 );
		if( minuteStamps[index] != minute )
		{
			minuteStamps[index] = minute;
			minuteCounts[index] = 0;
		}
		minuteCounts[index]++;
	}

	private synchronized double average( int minutes )
	{
		long currentMinute = System.currentTimeMillis() / 60000L;
		long sum = 0;
		for( int i = 1; i <= minutes; i++ )
		{
			long minute = currentMinute - i;
			int index = (int)( minute % 60 );
			if( minuteStamps[index] == minute )
			{
				sum += minuteCounts[index];
			}
		}
		return (double)sum / minutes;
	}

	/** Пакетов за последнюю полную минуту. */
	public double getLastMinuteCount()
	{
		return average( 1 );
	}

	/** Среднее пакетов в минуту за 10 минут. */
	public double getLastTenMinutesAverage()
	{
		return average( 10 );
	}

	/** Среднее пакетов в минуту за час. */
	public double getLastHourAverage()
	{
		return average( 59 );
	}

	public long getTotalCount()
	{
		return total.get();
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		executorService.shutdown();
	}
}
