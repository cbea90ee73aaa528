package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import java.net.InetAddress;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

/**
 * Сброс, изменение и проверка соединений функциями скрипта nas.inspector.script:
 * killConnection(con, host, secret), modifyConnection(con, host, secret) и
 * checkConnection(con, host, secret); killConnection возвращает код запроса (или -1).
 */
public class ScriptNasConnectionInspector
	extends NasConnectionInspector
{
	private static final Logger logger = LogManager.getLogger();

	private final byte[] secret;
	private final ScriptInstance script;

	public ScriptNasConnectionInspector( DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections,
										 ParameterMap params, NasConnectionInspector old )
	{
		super( setup, nasIPAddress, secret, connections, params, old );
		this.secret = secret;
		ScriptInstance instance = null;
		String text = params.get( "nas.inspector.script", null );
		if( text != null )
		{
			Script scr = new Script();
			scr.setTitle( "NAS inspector " + nasIPAddress );
			scr.setScript( text );
			try
			{
				instance = new ScriptInstance( scr );
				instance.getInterpreter().set( "setup", setup );
				instance.eval( null, null, null );
			}
			catch( Exception ex )
			{
				logger.error( "Error in nas.inspector.script: " + ex.getMessage(), ex );
				instance = null;
			}
		}
		else
		{
			logger.error( "nas.inspector.script is not set for NAS " + nasIPAddress );
		}
		this.script = instance;
	}

	private Object call( String function, NasConnection<?> con )
	{
		if( script == null )
		{
			return null;
		}
		try
		{
			return script.invoke( function, new Object[] { con, nasIPAddress, secret } );
		}
		catch( Exception ex )
		{
			logger.error( "Error in nas.inspector.script " + function + ": " + ex.getMessage(), ex );
			return null;
		}
	}

	@Override
	protected long sendKillRequest( NasConnection<?> con )
	{
		Object result = call( "killConnection", con );
		return result instanceof Number ? ( (Number)result ).longValue() : -1;
	}

	@Override
	protected long sendModifyRequest( NasConnection<?> con )
	{
		Object result = call( "modifyConnection", con );
		return result instanceof Number ? ( (Number)result ).longValue() : -1;
	}

	@Override
	protected void sendCheckRequest( NasConnection<?> con )
	{
		call( "checkConnection", con );
	}
}
