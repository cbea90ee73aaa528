package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

/**
 * Сброс и изменение соединений запросами Disconnect-Request и CoA-Request (RFC 5176) на порт
 * nas.inspector.pod.port (по умолчанию 1700) NAS'а.
 */
public class PodNasConnectionInspector
	extends NasConnectionInspector
{
	private final byte[] secret;
	private final int podPort;
	private final DatagramSocket socket;
	private final AtomicInteger identifier = new AtomicInteger();
	private final Map<Integer, NasConnection<?>> requests = new ConcurrentHashMap<>();
	private final Map<Integer, byte[]> authenticators = new ConcurrentHashMap<>();

	public PodNasConnectionInspector( DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections,
									  ParameterMap params, NasConnectionInspector old )
		throws IOException
	{
		super( setup, nasIPAddress, secret, connections, params, old );
		this.secret = params.get( "nas.inspector.pod.secret", null ) != null ? params.get( "nas.inspector.pod.secret", "" ).getBytes() : secret;
		this.podPort = params.getInt( "nas.inspector.pod.port", 1700 );
		this.socket = new DatagramSocket();
		this.socket.setSoTimeout( SLEEP );
	}

	private long send( NasConnection<?> con, byte code )
	{
		int id = identifier.incrementAndGet() & 0xFF;
		RadiusPacket packet = new RadiusPacket( code, (byte)id );
		if( con.session != null && con.session.getUserName() != null )
		{
			packet.addAttribute( new RadiusAttributeString( -1, RadiusAttribute.TYPE_USER_NAME, con.session.getUserName() ) );
		}
		if( con.getAcctSessionId() != null )
		{
			packet.addAttribute( new RadiusAttributeString( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, con.getAcctSessionId() ) );
		}
		if( con.getNasPort() != null )
		{
			packet.addAttribute( new RadiusAttributeString( -1, RadiusAttribute.TYPE_NAS_PORT_ID, con.getNasPort() ) );
		}
		try
		{
			byte[] data = packet.toByteArray( secret );
			authenticators.put( id, Arrays.copyOfRange( data, 4, 20 ) );
			requests.put( id, con );
			socket.send( new DatagramPacket( data, data.length, nasIPAddress, podPort ) );
			return id;
		}
		catch( Exception ex )
		{
			getLogger().error( "PoD send error: " + ex.getMessage(), ex );
			return -1;
		}
	}

	@Override
	protected long sendKillRequest( NasConnection<?> con )
	{
		return send( con, RadiusPacket.DISCONNECT_REQUEST );
	}

	@Override
	protected long sendModifyRequest( NasConnection<?> con )
	{
		return send( con, RadiusPacket.COA_REQUEST );
	}

	@Override
	protected void sendCheckRequest( NasConnection<?> con )
	{
		// проверка наличия соединения по PoD не поддерживается протоколом
	}

	/**
	 * Ожидание ответов NAS вместо паузы между циклами.
	 */
	@Override
	protected void onIdle()
		throws InterruptedException
	{
		byte[] buf = new byte[RadiusPacket.MAX_LENGTH];
		DatagramPacket dp = new DatagramPacket( buf, buf.length );
		try
		{
			socket.receive( dp );
			RadiusPacket answer = RadiusPacket.parse( java.nio.ByteBuffer.wrap( buf, 0, dp.getLength() ) );
			int id = answer.getIdentifier() & 0xFF;
			if( !nasIPAddress.equals( dp.getAddress() ) || !isValidResponse( dp, authenticators.get( id ) ) )
			{
				return;
			}
			authenticators.remove( id );
			NasConnection<?> con = requests.remove( id );
			if( con == null )
			{
				return;
			}
			switch( answer.getCode() )
			{
				case RadiusPacket.COA_ACK:
					fireModified( con, id );
					break;
				case RadiusPacket.DISCONNECT_NAK:
					fireNotKilled( con.getNasPort() );
					break;
				default:
					break;
			}
		}
		catch( SocketTimeoutException ex )
		{
			// нет ответов
		}
		catch( Exception ex )
		{
			getLogger().error( "PoD receive error: " + ex.getMessage() );
			Thread.sleep( SLEEP );
		}
	}

	@Override
	protected void preDestroy()
	{
		super.preDestroy();
		socket.close();
	}

	private boolean isValidResponse( DatagramPacket dp, byte[] requestAuth )
	{
		byte[] data = dp.getData();
		int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if( requestAuth == null || dp.getLength() < RadiusPacket.HEADER_LENGTH || len < RadiusPacket.HEADER_LENGTH || len > dp.getLength() )
		{
			return false;
		}
		try
		{
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update( data, 0, 4 );
			md.update( requestAuth );
			md.update( data, RadiusPacket.HEADER_LENGTH, len - RadiusPacket.HEADER_LENGTH );
			md.update( secret );
			return MessageDigest.isEqual( md.digest(), Arrays.copyOfRange( data, 4, 20 ) );
		}
		catch( NoSuchAlgorithmException ex )
		{
			return false;
		}
	}

	private org.apache.logging.log4j.Logger getLogger()
	{
		return org.apache.logging.log4j.LogManager.getLogger( getClass() );
	}
}
