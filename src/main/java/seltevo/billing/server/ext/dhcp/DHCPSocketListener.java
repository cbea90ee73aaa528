/*
 * Binds one UDP DatagramChannel and builds the configured DHCPProcessor on that same channel, so
 * responses leave from the bound port. Each received datagram becomes a DHCPPacket that is handed
 * to the processor through a DHCPRequestThread. run is the selector-driven receive loop, and
 * runBlocking receives through the channel's socket instead. Work goes to a pool capped at
 * threadCount or, in single-thread mode, runs on the receiving thread itself. main drives a local
 * instance with repeated test datagrams.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DHCPSocketListener extends Thread
{
	private static final Logger log = LoggerFactory.getLogger( DHCPSocketListener.class );
	
	private final int port;
	private final DatagramChannel channel;
	private final Selector selector;
	private final ThreadPoolExecutor pool;
	private final int threadCount;
	private final ByteBuffer buffer;
	private final DHCPProcessor processor;
	private String host = null;
	
	public DHCPSocketListener( DHCPSetup setup, int port, String host, int threadCount, boolean multiThread, Class<? extends DHCPProcessor> processorClass )
	{
		this.port = port;
		this.host = host;
		this.threadCount = threadCount;
		
		DatagramChannel channel = null;
		Selector selector = null;
		ByteBuffer buffer = null;
		DHCPProcessor processor = null;
		
		try
		{
			channel = DatagramChannel.open();
			selector = Selector.open();
			buffer = ByteBuffer.allocateDirect( 10 * 1024 );

			Class<? extends DHCPProcessor> clazz = processorClass.asSubclass( DHCPProcessor.class );
			// The processor class needs a public (DHCPSetup, DatagramChannel) constructor. It is
			// built before initSocket, so it receives the channel while it is still unbound.
			Constructor<? extends DHCPProcessor> constructor = clazz.getConstructor( DHCPSetup.class, DatagramChannel.class );
			processor = constructor.newInstance( setup, channel );
			processor.init();
			
			log.info( "Processor init ok." );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Any setup failure aborts construction; the cause is printed, not chained.
			throw new RuntimeException( "Error init DHCPSocketListener" );
		}
		
		this.channel = channel;
		this.selector = selector;
		this.buffer = buffer;
		this.processor = processor;
		
		// A SynchronousQueue holds no tasks, so execute is rejected whenever all threadCount
		// threads are busy. This handler pauses the submitting thread for 200 ms and calls execute
		// again, which comes back here if still no thread is free. After shutdown the task is
		// dropped.
		RejectedExecutionHandler rejectedExecutionHandler =
				new RejectedExecutionHandler()
				{
					@Override
					public void rejectedExecution( Runnable r, ThreadPoolExecutor executor )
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
		
		if( multiThread )
		{
			// With a core size of 0, threads are created on demand up to threadCount and end after
			// 60 s idle.
			pool = new ThreadPoolExecutor( 0, threadCount, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), rejectedExecutionHandler );
		}
		else
		{
			// однопоточный режим: задача выполняется в вызывающем потоке
			pool =
					new ThreadPoolExecutor( 0, threadCount, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), rejectedExecutionHandler )
					{
						@Override
						public void execute( Runnable command )
						{
							// Runs the task inline on the caller, which is the listener thread.
							// Requests are therefore handled one at a time, and neither the pool's
							// threads nor the rejection handler are used.
							command.run();
						}
					};
		}
		
		initSocket();
		
		String info = "DHCPSocketListener on port=" + port;
		if( host != null )
			info += ", host = " + host;
		info += " init ok.";
		log.info( info );
	}
	
	private void initSocket()
	{
		try
		{
			SocketAddress localport = null;
			if( host != null )
				localport = new InetSocketAddress( host, port );
			else
				localport = new InetSocketAddress( port );
			// Binds to host:port when a host is given, else to the wildcard address. Broadcast is
			// enabled for the processor's broadcast responses, and non-blocking mode is required
			// before registering with a selector.
			channel.socket().bind( localport );
			channel.socket().setBroadcast( true );
			channel.configureBlocking( false );
			channel.register( selector, SelectionKey.OP_READ );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new RuntimeException( "Error init DHCPSocketListener on port=" + port );
		}
	}
	
	public void runBlocking()
	{
		java.net.DatagramSocket socket = channel.socket();
		byte[] buf = new byte[4096];
		ByteBuffer bb = ByteBuffer.wrap( buf );
		
		while( true )
		{
			// Every failure is printed and the loop continues, so one bad datagram does not stop
			// reception.
			try
			{
				DatagramPacket inPacket = new DatagramPacket( buf, buf.length );
				socket.receive( inPacket );

				// One 4096-byte array is reused. Position and limit frame just this datagram's
				// bytes for parsing, which happens before the next receive.
				bb.position( 0 );
				bb.limit( inPacket.getLength() );

				// A null result means the bytes were not accepted as a DHCP packet, and the
				// datagram is dropped.
				DHCPPacket request = DHCPPacket.getDHCPPacket( bb );

				if( request != null )
				{
					// обработка запроса передаётся в другой поток
					DHCPRequestThread thread = new DHCPRequestThread( processor, ( InetSocketAddress ) inPacket.getSocketAddress(), request );
					pool.execute( thread );
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			catch( Throwable t )
			{
				t.printStackTrace();
			}
		}
	}
	
	@Override
	public void run()
	{
		while( true )
		{
			try
			{
				// Blocks until the channel is readable. Selected keys must be removed by hand, or
				// they would be reported again on the next select.
				selector.select();
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<SelectionKey> iter = keys.iterator();
				while( iter.hasNext() )
				{
					SelectionKey key = iter.next();
					iter.remove();
					Channel keyChannel = key.channel();
					if( key.isReadable() && keyChannel == channel )
					{
						// The single direct buffer is cleared before each receive and flipped
						// after, so parsing sees exactly the received bytes. A datagram longer
						// than 10 KB is cut to the buffer size.
						buffer.clear();
						
						SocketAddress clientAddress = channel.receive( buffer );
						// receive returns null when no datagram was waiting despite the readiness
						// report.
						if( clientAddress != null )
						{
							buffer.flip();
							
							DHCPPacket request = DHCPPacket.getDHCPPacket( buffer );
							if( request != null )
							{
								DHCPRequestThread thread = new DHCPRequestThread( processor, ( InetSocketAddress ) clientAddress, request );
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
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Test sender: turns a hex string into bytes with BigInteger and sends them to localhost:3535,
	 * the port main binds.
	 */
	static class TTimerTask extends TimerTask
	{
		DatagramSocket socket;
		
		public TTimerTask( DatagramSocket socket )
		{
			super();
			this.socket = socket;
		}
		
		@Override
		public void run()
		{
			String mess = "010106010303030300000000000000000a000064000000000a5a5a5a001485c0ca3100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000638253633501023604c0a8b86133040000a8c00104ff0000000204ffffb9b003040a5a5a5a0f0f6f66666963652e626974656c2e727506040a000002521201060004000100030208000600179a045bf0ff";
			
			byte[] bytes = new BigInteger( "01010601cd0b5774000000000000000000000000000000000a5a5a5a001485c0ca31000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000006382536335010332040a000064370a011c02030f060c28292a521201060004000100030208000600179a045bf0ff000000000000000000000000000000000000", 16 ).toByteArray();
			bytes = new BigInteger( mess, 16 ).toByteArray();
			
			try
			{
				socket.send( new DatagramPacket( bytes, bytes.length, new InetSocketAddress( "localhost", 3535 ) ) );
			}
			catch( SocketException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void main( String[] args )
	{
		// Single-thread mode with the relay processor, no setup, and a wildcard bind on port 3535.
		DHCPSocketListener listener = new DHCPSocketListener( null, 3535, null, 100, false, DHCPRelayProcessor.class );
		listener.start();
		
		try
		{
			DatagramSocket socket = new DatagramSocket();
			// Thirteen timers share one socket, each firing every 50 ms after a 3 s delay: about
			// 260 datagrams per second in all.
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			new Timer().scheduleAtFixedRate( new TTimerTask( socket ), 3000, 50 );
			
			
		}
		catch( SocketException e )
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * The configured upper bound on pool threads, not the number currently running.
	 */
	public int getThreadCount()
	{
		return threadCount;
	}
	
	/**
	 * The one processor instance that handles every request and shares the listener's channel.
	 */
	public final DHCPProcessor getProcessor()
	{
		return processor;
	}
}
