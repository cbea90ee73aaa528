package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import java.net.InetAddress;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Сброс соединений по SNMP для NAS, где индекс соединения - номер порта (NAS-Port).
 */
public class SNMPNasConnectionInspectorCisco36x
	extends SNMPNasConnectionInspectorCisco
{
	public SNMPNasConnectionInspectorCisco36x( DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections,
											   ParameterMap params, NasConnectionInspector old )
	{
		super( setup, nasIPAddress, secret, connections, params, old );
	}

	@Override
	protected long getIndex( NasConnection<?> con )
	{
		String port = con.getNasPort();
		return Utils.isBlankString( port ) ? -1 : Utils.parseLong( port.replaceAll( "\\D", "" ), -1 );
	}
}
