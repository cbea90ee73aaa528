package ru.seltevo.bgbilling.kernel.wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;

/**
 * UDP порт команд администратора WiFi агента (только с локального адреса). Команда - текст в
 * ISO-8859-1, ответ - текст: status - список сессий, kill &lt;ip&gt; - закрыть сессию,
 * stop - остановить агент.
 */
public class AdminPortListener
	extends Thread
{
	private static final Logger log = LogManager.getLogger();

	private final int port;
	private final WiFiManager manager;
	private final DatagramSocket socket;

	/**
	 * Открывает порт и запускает поток обработки команд.
	 */
	public AdminPortListener( int port, WiFiManager manager )
	{
		super( "WiFiAdminPortListener" );
		this.port = port;
		this.manager = manager;
		try
		{
			this.socket = new DatagramSocket( port );
		}
		catch( Exception ex )
		{
			throw new IllegalStateException( "Admin port " + port + " is busy", ex );
		}
		start();
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[1024];
		while( !socket.isClosed() )
		{
			try
			{
				DatagramPacket in = new DatagramPacket( buffer, buffer.length );
				socket.receive( in );
				if( !in.getAddress().isLoopbackAddress() )
				{
					log.warn( "Admin command from non-local address " + in.getAddress() + " ignored" );
					continue;
				}
				String command = new String( in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1 ).trim();
				String answer = execute( command );
				byte[] data = answer.getBytes( StandardCharsets.ISO_8859_1 );
				socket.send( new DatagramPacket( data, data.length, in.getSocketAddress() ) );
				if( "stop".equals( command ) )
				{
					log.info( "WiFi agent stopped by admin command" );
					socket.close();
					LogManager.shutdown();
					System.exit( 0 );
				}
			}
			catch( Exception ex )
			{
				if( !socket.isClosed() )
				{
					log.error( "error admin port " + port, ex );
				}
			}
		}
	}

	private String execute( String command )
	{
		if( "status".equals( command ) )
		{
			return "WiFi agent is running\n" + manager.getStatus();
		}
		if( command.startsWith( "kill " ) )
		{
			String ip = command.substring( 5 ).trim();
			manager.kill( WiFiUtil.getIp( ip ) );
			return "Session " + ip + " killed";
		}
		if( "stop".equals( command ) )
		{
			return "Stopping WiFi agent...";
		}
		return "Unknown command: " + command + "\nCommands: status, kill <ip>, stop";
	}

}
