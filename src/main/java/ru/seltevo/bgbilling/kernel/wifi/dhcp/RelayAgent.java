package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpOption;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpPacket;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.common.ParameterMap;

/**
 * DHCP ретранслятор WiFi агента (RFC 1542): запросы клиентов (порт 67) пересылаются DHCP
 * серверу с адресом ретранслятора в giaddr, ответы сервера рассылаются клиентам широковещательно
 * на порт 68. Выданные адреса (DHCPACK) с временем аренды передаются {@link DHCPChecker}, который
 * удаляет из ARP таблицы записи истёкших аренд.
 * <p>
 * Параметры: dhcp.server.host, dhcp.server.port (67), dhcp.relay.address (адрес агента в сети
 * клиентов), dhcp.relay.port (67).
 */
public class RelayAgent
	extends Thread
{
	private static final Logger log = LogManager.getLogger();

	private static final int MAX_HOPS = 16;

	private final DHCPChecker checker = new DHCPChecker();

	public RelayAgent()
	{
		super( "DHCPRelayAgent" );
	}

	@Override
	public void run()
	{
		ParameterMap setup = GlobalConfig.getGlobalConfig().getSetup();
		String serverHost = setup.get( "dhcp.server.host", null );
		int serverPort = setup.getInt( "dhcp.server.port", 67 );
		int port = setup.getInt( "dhcp.relay.port", 67 );
		if( serverHost == null )
		{
			log.error( "dhcp.server.host not set, DHCP relay not started" );
			return;
		}

		try( DatagramSocket socket = new DatagramSocket( port ) )
		{
			socket.setBroadcast( true );
			InetSocketAddress server = new InetSocketAddress( InetAddress.getByName( serverHost ), serverPort );
			String relayAddress = setup.get( "dhcp.relay.address", null );
			byte[] giaddr = relayAddress != null ? InetAddress.getByName( relayAddress ).getAddress() : null;
			InetSocketAddress broadcast = new InetSocketAddress( InetAddress.getByName( "255.255.255.255" ), 68 );

			checker.setDaemon( true );
			checker.start();
			log.info( "DHCP relay on port " + port + " to " + server );

			byte[] buffer = new byte[4096];
			while( true )
			{
				DatagramPacket in = new DatagramPacket( buffer, buffer.length );
				socket.receive( in );
				DhcpPacket packet;
				try
				{
					packet = DhcpPacket.parse( ByteBuffer.wrap( buffer, 0, in.getLength() ) );
				}
				catch( RuntimeException ex )
				{
					log.debug( "Skip non-DHCP packet from " + in.getSocketAddress() + ": " + ex.getMessage() );
					continue;
				}
				try
				{
					if( packet.op == DhcpPacket.BOOTREQUEST )
					{
						if( (packet.hops & 0xFF) >= MAX_HOPS )
						{
							continue;
						}
						packet.hops++;
						if( isZero( packet.giaddr ) )
						{
							if( giaddr == null )
							{
								log.error( "dhcp.relay.address not set, request dropped" );
								continue;
							}
							packet.giaddr = giaddr.clone();
						}
						send( socket, packet, server );
					}
					else if( packet.op == DhcpPacket.BOOTREPLY )
					{
						if( !server.getAddress().equals( in.getAddress() ) )
						{
							log.debug( "Skip DHCP reply not from server: " + in.getSocketAddress() );
							continue;
						}
						if( packet.getMessageType() == DhcpPacket.DHCPACK )
						{
							registerLease( packet );
						}
						send( socket, packet, broadcast );
					}
				}
				catch( Exception ex )
				{
					log.error( "error relay DHCP packet", ex );
				}
			}
		}
		catch( Exception ex )
		{
			log.error( "DHCP relay stopped", ex );
		}
	}

	private static void send( DatagramSocket socket, DhcpPacket packet, InetSocketAddress address )
		throws Exception
	{
		ByteBuffer data = ByteBuffer.allocate( 4096 );
		packet.write( data );
		data.flip();
		socket.send( new DatagramPacket( data.array(), 0, data.limit(), address ) );
	}

	private static boolean isZero( byte[] address )
	{
		for( byte b : address )
		{
			if( b != 0 )
			{
				return false;
			}
		}
		return true;
	}

	private void registerLease( DhcpPacket packet )
	{
		DhcpOption leaseTime = packet.getOption( DhcpOption.LEASE_TIME );
		int lease = 0;
		if( leaseTime != null && leaseTime.value.length == 4 )
		{
			lease = ByteBuffer.wrap( leaseTime.value ).getInt();
		}
		String mac = packet.getClientMac();
		byte[] y = packet.yiaddr;
		String ip = (y[0] & 0xFF) + "." + (y[1] & 0xFF) + "." + (y[2] & 0xFF) + "." + (y[3] & 0xFF);
		// бесконечная аренда (0xFFFFFFFF) не удаляется
		if( lease > 0 )
		{
			checker.addEntry( ip, mac, lease );
		}
	}
}
