package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.ParameterMap;

/**
 * Пересылка копий RADIUS пакетов NAS на другие серверы. Получатели задаются в конфигурации NAS:
 * <pre>
 * radius.fanout.1.host=10.0.0.2
 * radius.fanout.1.port=1813
 * radius.fanout.1.secret=secret
 * </pre>
 * Пакеты отправляются в фоне, ответы получателей не ожидаются.
 */
public class RadiusFanout
{
	private static final Logger logger = LogManager.getLogger();

	private static class Target
	{
		final InetAddress address;
		final int port;
		final byte[] secret;

		Target( InetAddress address, int port, byte[] secret )
		{
			this.address = address;
			this.port = port;
			this.secret = secret;
		}
	}

	private final Nas<?, ?, ?> nas;
	private final List<Target> targets = new ArrayList<>();
	private final ExecutorService executor;
	private DatagramSocket socket;

	public RadiusFanout( Nas<?, ?, ?> nas, ParameterMap conf )
	{
		this.nas = nas;
		for( Map.Entry<Integer, ParameterMap> e : conf.subIndexed( "radius.fanout." ).entrySet() )
		{
			ParameterMap params = e.getValue();
			String host = params.get( "host", null );
			if( host == null )
			{
				continue;
			}
			try
			{
				targets.add( new Target( InetAddress.getByName( host ), params.getInt( "port", 1813 ), params.get( "secret", "" ).getBytes( StandardCharsets.UTF_8 ) ) );
			}
			catch( Exception ex )
			{
				logger.error( "Bad fanout host " + host + ": " + ex.getMessage() );
			}
		}
		this.executor = targets.isEmpty() ? null : Executors.newSingleThreadExecutor( r -> {
			Thread t = new Thread( r, "radius-fanout-" + nas.getId() );
			t.setDaemon( true );
			return t;
		} );
	}

	/**
	 * Отправляет копию пакета всем получателям (пароль пользователя не пересылается).
	 */
	public void fanout( final RadiusListenerWorker<?> req, final RadiusPacket packet, final int flags )
	{
		if( executor == null || packet == null )
		{
			return;
		}
		final RadiusPacket copy = packet.clone();
		copy.removeAttributes( -1, RadiusAttribute.TYPE_USER_PASSWORD );
		copy.removeAttributes( -1, RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR );
		executor.execute( () -> {
			for( Target target : targets )
			{
				try
				{
					if( socket == null )
					{
						socket = new DatagramSocket();
					}
					copy.authenticator = null;
					byte[] data = copy.toByteArray( target.secret );
					socket.send( new DatagramPacket( data, data.length, target.address, target.port ) );
				}
				catch( Exception ex )
				{
					logger.error( "Fanout of " + nas + " to " + target.address + ":" + target.port + " error: " + ex.getMessage() );
				}
			}
		} );
	}

	public void shutdown()
	{
		if( executor != null )
		{
			executor.shutdown();
		}
		if( socket != null )
		{
			socket.close();
		}
	}
}
