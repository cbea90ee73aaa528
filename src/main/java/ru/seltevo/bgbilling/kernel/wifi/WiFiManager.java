package ru.seltevo.bgbilling.kernel.wifi;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiPacket;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.server.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.server.util.ScriptUtil;
import ru.seltevo.common.model.Pair;

/**
 * Менеджер сессий клиентов WiFi агента: открытые сессии по IP, учёт RADIUS (Start/Stop),
 * скрипты открытия/закрытия доступа, закрытие простаивающих сессий. Слушает UDP порт агента для
 * команд в пакетах {@link WiFiPacket} (command=kill, ip=...; command=status), подписанных
 * секретом wifi.agent.secret.
 */
public class WiFiManager
	extends Thread
{
	private static final Logger log = LogManager.getLogger();

	private final Map<Integer, IpInfo> ipHash = new ConcurrentHashMap<Integer, IpInfo>();

	private DatagramSocket socket;
	private String secret;
	private long idleTimeout;
	private RadiusUtil radiusUtil;
	private ScriptUtil scriptUtil;

	public WiFiManager()
	{
		super( "WiFiManager" );
	}

	/**
	 * Открывает порт команд и готовит RADIUS клиент и скрипты; выполняет скрипт инициализации.
	 */
	public void init( int port )
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		secret = cfg.getSetup().get( "wifi.agent.secret", "" );
		// сессия без изменения счётчиков дольше заданного числа секунд закрывается, 0 - никогда
		idleTimeout = cfg.getSetup().getInt( "wifi.session.idle.timeout", 600 ) * 1000L;
		radiusUtil = new RadiusUtil();
		scriptUtil = new ScriptUtil();
		if( cfg.getInitScript() != null )
		{
			scriptUtil.runInitScript();
		}
		try
		{
			socket = new DatagramSocket( port );
		}
		catch( SocketException ex )
		{
			throw new IllegalStateException( "Can't open WiFi agent port " + port, ex );
		}
		log.info( "WiFiManager listen port " + port );
	}

	public Map<Integer, IpInfo> getIpHash()
	{
		return ipHash;
	}

	public RadiusUtil getRadiusUtil()
	{
		return radiusUtil;
	}

	public ScriptUtil getScriptUtil()
	{
		return scriptUtil;
	}

	/**
	 * Новая сессия клиента (прежняя сессия того же IP заменяется) и Accounting-Start.
	 */
	public void add( IpInfo info )
	{
		IpInfo old = ipHash.put( info.getIp(), info );
		if( old != null )
		{
			log.info( "Session replaced: " + old );
		}
		log.info( "Session added: " + info );
		try
		{
			radiusUtil.sendStartPacket( info.getLogin(), WiFiUtil.getIp( info.getIp() ), info.getAcctSessionId() );
		}
		catch( Exception ex )
		{
			log.error( "error send accounting start", ex );
		}
	}

	/**
	 * Закрытие сессии: скрипт закрытия доступа и Accounting-Stop.
	 */
	public void kill( int ip )
	{
		IpInfo info = ipHash.remove( ip );
		String strIp = WiFiUtil.getIp( ip );
		scriptUtil.runStopScript( strIp );
		if( info == null )
		{
			return;
		}
		log.info( "Session killed: " + info );
		try
		{
			radiusUtil.sendStopPacket( info.getLogin(), strIp, info.getInputBytes(), info.getOutputBytes(), info.getAcctSessionId(), info.getStartDate() );
		}
		catch( Exception ex )
		{
			log.error( "error send accounting stop", ex );
		}
	}

	/**
	 * Есть ли открытая сессия для IP.
	 *
	 * @param checkIdle true - сессия должна быть ещё и не простаивающей
	 */
	public boolean isIpAlive( int ip, boolean checkIdle )
	{
		IpInfo info = ipHash.get( ip );
		if( info == null )
		{
			return false;
		}
		return !checkIdle || idleTimeout <= 0 || System.currentTimeMillis() - info.getLastActivity() < idleTimeout;
	}

	/**
	 * Новые счётчики трафика по IP (ip - входящие/исходящие байты); простаивающие сессии
	 * закрываются.
	 */
	public void updateLiveInfo( Map<String, Pair<Long, Long>> ipCountMap )
	{
		long now = System.currentTimeMillis();
		List<Integer> idle = new ArrayList<Integer>();
		for( IpInfo info : ipHash.values() )
		{
			Pair<Long, Long> pair = ipCountMap.get( WiFiUtil.getIp( info.getIp() ) );
			if( pair != null )
			{
				info.updateCounters( pair.getFirst(), pair.getSecond(), now );
			}
			if( idleTimeout > 0 && now - info.getLastActivity() > idleTimeout )
			{
				idle.add( info.getIp() );
			}
		}
		for( Integer ip : idle )
		{
			log.info( "Session idle timeout: " + WiFiUtil.getIp( ip ) );
			kill( ip );
		}
	}

	@Override
	public void run()
	{
		while( !socket.isClosed() )
		{
			try
			{
				WiFiPacket packet = WiFiUtil.recievePacket( socket, secret );
				if( packet == null )
				{
					log.warn( "Skip WiFi packet with bad signature" );
					continue;
				}
				String command = packet.get( "command" );
				if( "kill".equals( command ) && packet.get( "ip" ) != null )
				{
					kill( WiFiUtil.getIp( packet.get( "ip" ) ) );
				}
				else
				{
					log.warn( "Unknown WiFi command: " + packet );
				}
			}
			catch( IOException ex )
			{
				if( !socket.isClosed() )
				{
					log.error( "error WiFiManager", ex );
				}
			}
			catch( Exception ex )
			{
				log.error( "error WiFiManager", ex );
			}
		}
	}

	/**
	 * Состояние сессий для команды status.
	 */
	public String getStatus()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "Sessions: " ).append( ipHash.size() ).append( '\n' );
		for( IpInfo info : ipHash.values() )
		{
			sb.append( "  " ).append( info ).append( '\n' );
		}
		return sb.toString();
	}
}
