/*
 * Holds the shared state and helpers for a DHCP server: parsing addresses from config, building a
 * per-client key from relay agent sub-options or the hardware address, and routing responses
 * through the listener's channel by relay, NAK, broadcast or unicast rules. Addresses handed out
 * are kept in two maps keyed by IP, each paired with a DelayQueue whose expired entries a cleaner
 * thread removes from the map. Each map is guarded by locking on the map object itself, and the
 * cleaners and occupyIP/offerIP share that lock. The constructor reads setup to fix the server
 * identifier, and init must follow it to start the cleaners.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public abstract class DHCPProcessor extends BGLogger
{
	protected static short FLAG_BROADCAST = 0x4000;
	
	protected final DHCPSetup setup;
	/**
	 * Shared with DHCPSocketListener, which binds it; every response is sent through it.
	 */
	protected final DatagramChannel channel;
	protected final byte[] serverIdentifier;
	
	/**
	 * Идентификатор/адрес/ключ - IP в виде байтов
	 */
	protected static class DHCPIpAddress
	{
		public final byte[] address;
		public final int addressInt;
		
		public DHCPIpAddress( byte[] addr )
		{
			address = addr;
			int addressInt = addr[3] & 0xFF;
			addressInt |= ( ( addr[2] << 8 ) & 0xFF00 );
			addressInt |= ( ( addr[1] << 16 ) & 0xFF0000 );
			addressInt |= ( ( addr[0] << 24 ) & 0xFF000000 );
			this.addressInt = addressInt;
		}
		
		/**
		 * Hash and equality use only the packed int, so two instances built from different arrays
		 * with the same four bytes act as one map key.
		 */
		@Override
		public int hashCode()
		{
			return addressInt;
		}
		
		@Override
		public boolean equals( Object obj )
		{
			if( this == obj ) return true;
			if( addressInt != ( ( DHCPIpAddress ) obj ).addressInt ) return false;
			return true;
		}
	}
	
	/**
	 * Идентификатор клиента
	 */
	protected static class DHCPClientIdentifier
	{
		protected String gateId;
		protected final int xid;
		protected final byte[] id;
		/**
		 * Computed lazily on the first hashCode call, so id must not change once the object is
		 * used as a key.
		 */
		private int hashCode = 0;
		
		@Override
		public int hashCode()
		{
			if( hashCode == 0 )
			{
				hashCode = Arrays.hashCode( id );
			}
			
			return hashCode;
		}
		
		/**
		 * Identity is the id bytes alone; xid and gateId play no part, so a later request that
		 * yields the same bytes matches the earlier entry.
		 */
		@Override
		public boolean equals( Object obj )
		{
			if( this == obj )
			{
				return true;
			}
			if( obj == null )
			{
				return false;
			}
			if( obj instanceof DHCPClientIdentifier )
			{
				if( Arrays.equals( id, ( ( DHCPClientIdentifier ) obj ).id ) )
				{
					return true;
				}
			}
			return false;
		}
		
		public DHCPClientIdentifier( final int xid, final byte[] id )
		{
			super();
			this.xid = xid;
			this.id = id;
		}
	}
	
	/**
	 * Генерирует идентификатор клиента на основании суб-опции опции информации агента
	 */
	protected static DHCPClientIdentifier getDHCPClientIdentifier( final DHCPPacket request )
	{
		DHCPPacket.DHCPSubOption circuit = null;
		DHCPPacket.DHCPSubOption remote = null;
		// Sub-options are read only when the agent information option is present; otherwise both
		// stay null and the key comes from client-id and hardware address.
		if( request.optionAgentInformation != null )
		{
			circuit = request.optionAgentInformation.getSubOption( AGENT_CIRCUIT_ID );
			remote = request.optionAgentInformation.getSubOption( AGENT_REMOTE_ID );
		}
		
		// The first pass sums the lengths so the array is sized exactly, and the second pass
		// copies the parts in the same order.
		int len = 0;
		if( remote != null )
		{
			len += remote.value.length;
		}
		
		DHCPPacket.DHCPOption clientId = null;
		
		// Example: a 6-byte remote-id and a 4-byte circuit-id give a 10-byte key, remote then
		// circuit. With no agent option and no option 61, a 16-byte chaddr gives 17 bytes, htype
		// then chaddr.
		if( circuit != null )
		{
			len += circuit.value.length;
		}
		else
		{
			// без circuit-id идентификатор строится из client-id (опция 61) и аппаратного адреса
			clientId = request.getOption( ( byte ) 61 );
			if( clientId != null )
			{
				len += clientId.value.length;
			}
			
			len += 1 /* htype */+ request.chaddr.length;
		}
		
		int index = 0;
		byte[] id = new byte[len];
		if( remote != null )
		{
			System.arraycopy( remote.value, 0, id, index, remote.value.length );
			index += remote.value.length;
		}
		
		if( circuit != null )
		{
			System.arraycopy( circuit.value, 0, id, index, circuit.value.length );
			index += circuit.value.length;
		}
		else
		{
			if( clientId != null )
			{
				System.arraycopy( clientId.value, 0, id, index, clientId.value.length );
				index += clientId.value.length;
			}
			id[index++] = request.htype;
			System.arraycopy( request.chaddr, 0, id, index, request.chaddr.length );
		}
		
		// The request's xid is stored with the key but ignored by equals and hashCode.
		return new DHCPClientIdentifier( request.xid, id );
	}
	
	/**
	 * Expiry entry for a map. leaseTime is used as an absolute epoch-millisecond deadline, since
	 * getDelay subtracts the current time, and DelayQueue.take releases the entry once that
	 * difference reaches zero.
	 */
	protected static class OccupiedIP implements Delayed
	{
		protected final DHCPIpAddress ip;
		protected final long leaseTime;
		protected final int xid;
		
		public OccupiedIP( final DHCPIpAddress ip, final long leaseTime, final int xid )
		{
			super();
			this.ip = ip;
			this.leaseTime = leaseTime;
			this.xid = xid;
		}
		
		@Override
		public long getDelay( TimeUnit unit )
		{
			return unit.convert( leaseTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
		}
		
		/**
		 * Orders entries by deadline, so the head of the queue is the earliest to expire.
		 */
		@Override
		public int compareTo( Delayed o )
		{
			return ( int ) ( leaseTime - ( ( OccupiedIP ) o ).leaseTime );
		}
		
		/**
		 * Equal by address only, so DelayQueue.remove given a new OccupiedIP for the same IP finds
		 * the queued one.
		 */
		@Override
		public boolean equals( Object obj )
		{
			return ip.addressInt == ( ( OccupiedIP ) obj ).ip.addressInt;
		}
		
		@Override
		public int hashCode()
		{
			return ip.addressInt;
		}
		
		@Override
		public String toString()
		{
			return IPUtils.convertIpToString( ip.addressInt );
		}
		
	}
	
	/**
	 * A daemon thread, so it does not keep the JVM alive; one instance serves one map/queue pair.
	 */
	protected static class OccupiedIPCleaner extends Thread
	{
		private final Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs;
		private final DelayQueue<OccupiedIP> occupiedIPQueue;
		
		public OccupiedIPCleaner( String name,
								  final Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs,
								  final DelayQueue<OccupiedIP> occupiedIPQueue )
		{
			super( name );
			this.occupiedIPs = occupiedIPs;
			this.occupiedIPQueue = occupiedIPQueue;
			setDaemon( true );
		}
		
		@Override
		public void run()
		{
			while( true )
			{
				try
				{
					// Blocks until the earliest deadline has passed, then drops that IP from the
					// map under the map's lock, the same lock the owner takes when adding.
					OccupiedIP ip = occupiedIPQueue.take();
					synchronized( occupiedIPs )
					{
						occupiedIPs.remove( ip.ip );
						
						Logger logger = LoggerFactory.getLogger( OccupiedIPCleaner.class );
						if( logger.isDebugEnabled() )
						{
							logger.debug( "now is free: {}", IPUtils.convertIpToString( ip.ip.addressInt ) );
						}
					}
				}
				catch( InterruptedException ex )
				{
					// Interruption is logged and the loop goes back to waiting, so an interrupt
					// does not end this thread.
					BGLogger.error( ex );
				}
			}
		}
	}
	
	/**
	 * Maps an IP to the client holding it. This is a plain HashMap, so every access must
	 * synchronize on this map.
	 */
	protected final Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs = new HashMap<DHCPIpAddress, DHCPClientIdentifier>( 512 );
	
	// данные IP уже кому-то предложены, но подтверждения еще не было
	protected final Map<DHCPIpAddress, DHCPClientIdentifier> offeredIPs = new HashMap<DHCPIpAddress, DHCPClientIdentifier>( 512 );
	
	/**
	 * Deadlines for occupiedIPs entries, drained by the occupiedIpCleaner thread.
	 */
	protected final DelayQueue<OccupiedIP> occupiedIPQueue = new DelayQueue<OccupiedIP>();
	
	/**
	 * Deadlines for offeredIPs entries, drained by the offeredIpCleaner thread.
	 */
	protected final DelayQueue<OccupiedIP> offeredIPQueue = new DelayQueue<OccupiedIP>();
	
	/**
	 * Идентификатор агента доступа, SubOption=1
	 */
	protected static final byte AGENT_CIRCUIT_ID = 0x01;
	/**
	 * Идентификатор агента доступа, SubOption=2
	 */
	protected static final byte AGENT_REMOTE_ID = 0x02;
	
	/**
	 * Адрес broadcast
	 */
	protected static final InetAddress broadcastAddress;
	/**
	 * Resolved once at class load; on failure the field stays null and the stack trace is printed.
	 */
	static
	{
		InetAddress address = null;
		try
		{
			address = InetAddress.getByName( "255.255.255.255" );
		}
		catch( Exception e )
		{
			address = null;
			e.printStackTrace();
		}
		broadcastAddress = address;
	}
	
	protected static final InetSocketAddress broadcastAddress68;
	/**
	 * Runs after the block above, because static initializers run in textual order, so it sees the
	 * resolved address. Port 68 is the DHCP client port.
	 */
	static
	{
		broadcastAddress68 = new InetSocketAddress( broadcastAddress, 68 );
	}
	
	public DHCPProcessor( DHCPSetup setup, DatagramChannel channel )
	{
		this.setup = setup;
		this.channel = channel;
		// setup is assigned before this call because getServerIdentifier reads it.
		this.serverIdentifier = getServerIdentifier( channel );
		
		getLogger().info( "dhcp.server.identifier=" + convertIPToString( serverIdentifier ) );
	}
	
	/**
	 * Вызывается после создания процессора
	 */
	public void init()
	{
		// Each call starts two more daemon threads; DHCPSocketListener calls it once, right after
		// construction.
		new OccupiedIPCleaner( "occupiedIpCleaner", occupiedIPs, occupiedIPQueue ).start();
		new OccupiedIPCleaner( "offeredIpCleaner", offeredIPs, offeredIPQueue ).start();
	}
	
	/**
	 * Определяет IP адрес сервера DHCP
	 */
	protected byte[] getServerIdentifier( DatagramChannel channel )
	{
		String id = setup.get( "dhcp.server.identifier", null );
		if( id != null )
		{
			byte[] result = convertStringToIP4( id );
			if( result != null )
			{
				return result;
			}
		}
		
		// Fallback when the key is missing or parsing yields null.
		return new byte[] { 0, 0, 0, 0 };
	}
	
	/**
	 * Обработка запроса DHCP
	 */
	public void processRequest( final InetSocketAddress requestAddress, final DHCPPacket request )
	{
	}
	
	/**
	 * Отсылка ответа
	 */
	private final void sendResponse( final InetSocketAddress address, final DHCPPacket response )
		throws IOException
	{
		// Serializes the response on each call; exceptions propagate to the public overload, which
		// prints them.
		byte[] data = response.serialize();
		channel.send( ByteBuffer.wrap( data ), address );
	}
	
	public final void sendResponse( final DHCPPacket request, final DHCPPacket response )
	{
		try
		{
			// Routing order: a relayed request is answered to giaddr on server port 67. Otherwise
			// a NAK is broadcast, a client without ciaddr gets a broadcast, and a client with
			// ciaddr gets a unicast to ciaddr on port 68.
			if( request.isFromRelayAgent() )
			{
				sendResponse( new InetSocketAddress( InetAddress.getByAddress( request.giaddr ), 67 ), response );
			}
			else
			{
				// 6 - DHCPNAK
				if( response.messageType == 6 )
				{
					sendResponseBroadcast( response );
				}
				else
				{
					if( !request.isClientAddressSet() )
					{
						// Both branches broadcast, so the flag does not change the outcome.
						if( ( request.flags & FLAG_BROADCAST ) > 0 )
						{
							sendResponseBroadcast( response );
						}
						else
						{
							// unicast без адреса клиента не реализован, ответ уходит broadcast
							sendResponseBroadcast( response );
						}
					}
					else
					{
						sendResponse( new InetSocketAddress( InetAddress.getByAddress( request.ciaddr ), 68 ), response );
					}
				}
			}
		}
		catch( Exception e )
		{
			// Failures are printed, not thrown, so the caller cannot tell whether the response was
			// sent.
			e.printStackTrace();
		}
	}
	
	private final void sendResponseBroadcast( final DHCPPacket response )
	{
		try
		{
			byte[] data = response.serialize();
			
			channel.send( ByteBuffer.wrap( data ), broadcastAddress68 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Обработка команды администратора из входящего соединения
	 */
	public void adminCommand( DHCPAdminSocketThread adminSocketThread )
		throws Exception
	{
	}
	
	protected DHCPIpAddress getIpAddress( final DHCPPacket request, final DHCPClientIdentifier client )
	{
		return null;
	}
	
	/**
	 * Занимает IP адрес <p/> Метод синхронизирован
	 */
	protected boolean occupyIP( DHCPPacket request, DHCPPacket response )
	{
		// Builds the key and records the IP in both the map and its expiry queue while holding the
		// map lock, so the cleaner's removal cannot run between the put and the offer.
		synchronized( occupiedIPs )
		{
			DHCPClientIdentifier client = getDHCPClientIdentifier( request );
			DHCPIpAddress ip = getIpAddress( request, client );
			occupiedIPs.put( ip, client );
			occupiedIPQueue.offer( new OccupiedIP( ip, 100, request.xid ) );
			response.yiaddr = ip.address;
			
		}
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Предлагает новый IP адрес <p/> Метод синхронизирован
	 */
	protected boolean offerIP( DHCPPacket request, DHCPPacket response )
	{
		synchronized( offeredIPs )
		{
		}
		throw new UnsupportedOperationException();
	}
	
	protected byte[] convertStringToIP( String ip )
	{
		if( ip == null )
		{
			return null;
		}
		try
		{
			// Example: "10 . 0.0.1" gives {10,0,0,1}. Each part is masked to a byte, so "300"
			// becomes 44. Any number of parts is accepted, and a non-numeric part returns null.
			String[] split = patternDot.split( ip );
			byte[] result = new byte[split.length];
			for( int i = 0; i < split.length; i++ )
			{
				result[i] = ( byte ) ( Integer.parseInt( split[i] ) & 0xFF );
			}
			
			return result;
		}
		catch( Exception ex )
		{
			return null;
		}
	}
	
	protected byte[] convertStringToIP4( String ip )
	{
		if( ip == null )
		{
			return null;
		}
		try
		{
			String[] split = patternDot.split( ip );
			byte[] result = new byte[split.length];
			// Parses at most the first four parts; the array still has one slot per part.
			for( int i = 0; i < split.length && i < 4; i++ )
			{
				result[i] = ( byte ) ( Integer.parseInt( split[i] ) & 0xFF );
			}

			return result;
		}
		catch( Exception ex )
		{
			return null;
		}
	}
	
	protected byte[] convertStringToIP4_x16( String ip )
	{
		if( ip == null )
		{
			return null;
		}
		try
		{
			// Hex variant with parts separated by spaces, e.g. "0a 00 00 64" gives {10,0,0,100}.
			String[] split = patternSpace.split( ip );
			byte[] result = new byte[split.length];
			for( int i = 0; i < split.length && i < 4; i++ )
			{
				result[i] = ( byte ) ( Integer.parseInt( split[i], 16 ) & 0xFF );
			}

			return result;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	protected byte[] convertStringToIP4List( String ip )
	{
		if( ip == null )
		{
			return null;
		}
		try
		{
			String[] splitComma = patternComma.split( ip );
			byte[] result = new byte[splitComma.length * 4];
			for( int i = 0; i < splitComma.length; i++ )
			{
				String[] split = patternDot.split( splitComma[i] );
				for( int j = 0; j < split.length && j < 4; j++ )
				{
					result[i * 4 + j] = ( byte ) ( Integer.parseInt( split[j] ) & 0xFF );
				}
			}

			return result;
		}
		catch( Exception ex )
		{
			return null;
		}
	}
	
	protected String convertIPToString( byte[] ip )
	{
		StringBuilder sb = new StringBuilder( 20 );
		// Prints each byte unsigned, so (byte)0xC0 shows as 192. The trailing dot is trimmed, and
		// an empty array gives an empty string.
		for( int i = 0; i < ip.length; i++ )
		{
			sb.append( ip[i] & 0xFF );
			sb.append( '.' );
		}
		if( sb.length() > 0 )
		{
			sb.setLength( sb.length() - 1 );
		}
		return sb.toString();
	}
	
	protected String convertIPToString_x16( byte[] ip )
	{
		return Utils.bytesToString( ip );
	}
	
	protected boolean notFilled( byte[] val )
	{
		// True when every byte is zero, and also for an empty array.
		for( int i = 0; i < val.length; i++ )
		{
			if( val[i] != 0 )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The separators allow whitespace around the delimiter; patternSpace needs at least one
	 * literal space.
	 */
	private static final Pattern patternSpace = Pattern.compile( "\\s* \\s*" );
	private static final Pattern patternDot = Pattern.compile( "\\s*\\.\\s*" );
	private static final Pattern patternComma = Pattern.compile( "\\s*,\\s*" );
}
