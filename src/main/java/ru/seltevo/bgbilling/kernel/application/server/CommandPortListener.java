package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Приём команд приложения на административный UDP порт (stop, status, help и команды
 * зарегистрированных обработчиков). Ответ отправляется на адрес и порт отправителя.
 */
public class CommandPortListener
	implements Runnable
{
	private static final Logger log = LogManager.getLogger();

	private final List<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();

	private final DatagramSocket socket;

	private volatile Object applicationBean;

	/**
	 * @param host адрес, на котором принимаются команды (null - все адреса)
	 * @param port порт
	 */
	public CommandPortListener( String host, int port )
		throws Exception
	{
		log.info( "Starting listen admin port {}", port );
		socket = host == null ? new DatagramSocket( port ) : new DatagramSocket( port, InetAddress.getByName( host ) );
		Thread thread = new Thread( this, "CommandPortListener" );
		thread.setDaemon( true );
		thread.start();
	}

	public void addListener( CommandListener listener )
	{
		if( listener != null && !listeners.contains( listener ) )
		{
			listeners.add( listener );
		}
	}

	/**
	 * Главный bean приложения: его метод executeCommand(String, String) (если есть)
	 * получает команды, не обработанные обработчиками.
	 */
	public void setApplicationBean( Object applicationBean )
	{
		this.applicationBean = applicationBean;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[1024];
		while( !socket.isClosed() )
		{
			try
			{
				DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
				socket.receive( packet );
				String command = new String( packet.getData(), 0, packet.getLength(), "ISO-8859-1" ).trim();
				log.info( "Admin command: " + command );

				if( "stop".equals( command ) )
				{
					sendResponse( "OK stopping", packet );
					System.exit( 0 );
				}

				sendResponse( executeCommand( command ), packet );
			}
			catch( Exception ex )
			{
				log.error( "CommandPortListener error", ex );
			}
		}
	}

	/**
	 * Выполнение команды "имя параметры": обработчики, главный bean, общие команды приложения.
	 */
	public String executeCommand( String command )
	{
		String cmd = command;
		String param = "";
		int pos = command.indexOf( ' ' );
		if( pos > 0 )
		{
			cmd = command.substring( 0, pos );
			param = command.substring( pos + 1 ).trim();
		}

		if( "help".equals( cmd ) )
		{
			StringBuilder help = new StringBuilder( "stop - stop application\nhelp - show this help\n" );
			for( CommandListener listener : listeners )
			{
				String listenerHelp = listener.getCommandsHelp();
				if( listenerHelp != null )
				{
					help.append( listenerHelp );
					if( !listenerHelp.endsWith( "\n" ) )
					{
						help.append( '\n' );
					}
				}
			}
			return help.toString();
		}

		StringBuilder result = new StringBuilder();
		for( CommandListener listener : listeners )
		{
			try
			{
				String listenerResult = listener.executeCommand( cmd, param );
				if( listenerResult != null && listenerResult.length() > 0 )
				{
					if( result.length() > 0 )
					{
						result.append( '\n' );
					}
					result.append( listenerResult );
				}
			}
			catch( Exception ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}

		Object bean = applicationBean;
		if( bean != null && !( bean instanceof CommandListener && listeners.contains( bean ) ) )
		{
			try
			{
				Method method = bean.getClass().getMethod( "executeCommand", String.class, String.class );
				Object beanResult = method.invoke( bean, cmd, param );
				if( beanResult != null && beanResult.toString().length() > 0 )
				{
					if( result.length() > 0 )
					{
						result.append( '\n' );
					}
					result.append( beanResult );
				}
			}
			catch( NoSuchMethodException ex )
			{
			}
			catch( Exception ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}

		if( result.length() == 0 )
		{
			String common = Application.executeCommonCommand( cmd, param );
			if( common != null )
			{
				result.append( common );
			}
		}

		return result.length() > 0 ? result.toString() : "Unknown admin command: " + command;
	}

	private void sendResponse( String response, DatagramPacket inPacket )
		throws Exception
	{
		final int MAX_SIZE = 65000;
		if( response.length() > MAX_SIZE )
		{
			response = response.substring( 0, MAX_SIZE );
		}
		byte[] bytes = response.getBytes( "ISO-8859-1" );
		socket.send( new DatagramPacket( bytes, bytes.length, inPacket.getAddress(), inPacket.getPort() ) );
	}

	/**
	 * Отправка команды запущенному приложению и вывод ответа в консоль.
	 */
	public static void sendCommand( String host, int port, String[] cmd )
	{
		try( DatagramSocket socket = new DatagramSocket() )
		{
			byte[] data = String.join( " ", cmd ).getBytes( "ISO-8859-1" );
			DatagramPacket packet = new DatagramPacket( data, data.length, InetAddress.getByName( host ), port );
			socket.send( packet );

			byte[] buffer = new byte[65536];
			packet = new DatagramPacket( buffer, buffer.length );
			socket.setSoTimeout( 3000 );
			socket.receive( packet );
			System.out.println( new String( packet.getData(), 0, packet.getLength(), "ISO-8859-1" ) );
		}
		catch( SocketTimeoutException ex )
		{
			System.err.println( "Error: " + host + ":" + port + " unavailable: " + ex.getLocalizedMessage() );
		}
		catch( Exception ex )
		{
			System.err.println( "Error: " + host + ":" + port + ": " + ex.getLocalizedMessage() );
		}
	}
}
