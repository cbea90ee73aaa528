package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import java.net.InetAddress;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.snmp.SnmpClient;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Сброс соединений по SNMP: SET объекта nas.inspector.snmp.kill.oid с индексом соединения в
 * значение nas.inspector.snmp.kill.value. Индекс - числовая часть Acct-Session-Id (в
 * шестнадцатеричном виде, как его передаёт NAS).
 */
public class SNMPNasConnectionInspectorCisco
	extends NasConnectionInspector
{
	private static final Logger logger = LogManager.getLogger();

	protected final String killOid;
	protected final int killValue;
	protected final String community;
	protected final int version;
	protected final int snmpPort;

	public SNMPNasConnectionInspectorCisco( DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections,
											ParameterMap params, NasConnectionInspector old )
	{
		super( setup, nasIPAddress, secret, connections, params, old );
		this.killOid = params.get( "nas.inspector.snmp.kill.oid", null );
		this.killValue = params.getInt( "nas.inspector.snmp.kill.value", 1 );
		this.community = params.get( "nas.inspector.snmp.community", "private" );
		this.version = params.getInt( "nas.inspector.snmp.version", 1 );
		this.snmpPort = params.getInt( "nas.inspector.snmp.port", 161 );
		if( killOid == null )
		{
			logger.error( "nas.inspector.snmp.kill.oid is not set for NAS " + nasIPAddress );
		}
	}

	/**
	 * Индекс соединения в таблице NAS.
	 */
	protected long getIndex( NasConnection<?> con )
	{
		String id = con.getAcctSessionId();
		if( Utils.isBlankString( id ) )
		{
			return -1;
		}
		try
		{
			return Long.parseLong( id.trim(), 16 );
		}
		catch( NumberFormatException ex )
		{
			return Utils.parseLong( id.replaceAll( "\\D", "" ), -1 );
		}
	}

	@Override
	protected long sendKillRequest( NasConnection<?> con )
	{
		long index = getIndex( con );
		if( killOid == null || index < 0 )
		{
			return -1;
		}
		SnmpClient client = null;
		try
		{
			client = new SnmpClient( nasIPAddress.getHostAddress(), snmpPort, version, community );
			client.set( SnmpClient.oidFromString( killOid ), index, killValue );
			return index;
		}
		catch( Exception ex )
		{
			logger.error( "SNMP kill error for " + con + ": " + ex.getMessage() );
			return -1;
		}
		finally
		{
			if( client != null )
			{
				client.close();
			}
		}
	}

	@Override
	protected void sendCheckRequest( NasConnection<?> con )
	{
		// проверка соединений по SNMP не настраивается
	}
}
