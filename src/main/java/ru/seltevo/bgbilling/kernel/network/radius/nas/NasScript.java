package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import bsh.BshMethod;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Скрипт NAS: функции preprocessAccessRequest, preprocessAccountingRequest,
 * postprocessAccessRequest, postprocessAccountingRequest (request, response, con, conSlave),
 * вызываемые процессором вокруг обработки пакетов. Отсутствующая в скрипте функция пропускается.
 */
public class NasScript
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Вызов одной функции скрипта.
	 */
	public class ScriptFunction
	{
		private final String name;

		ScriptFunction( String name )
		{
			this.name = name;
		}

		public void processRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, Setup setup )
		{
			if( instance == null || !functions.contains( name ) )
			{
				return;
			}
			try
			{
				synchronized( instance )
				{
					instance.getInterpreter().set( "setup", setup );
					instance.getInterpreter().set( "nas", nas );
					instance.invoke( name, new Object[] { request, response, con, conSlave } );
				}
			}
			catch( Exception ex )
			{
				logger.error( "Error in NAS script " + nas + " function " + name + ": " + ex.getMessage(), ex );
			}
		}
	}

	private final Nas<?, ?, ?> nas;
	private final ScriptInstance instance;
	private final Set<String> functions = new HashSet<>();

	public final ScriptFunction preprocessAccessRequest = new ScriptFunction( "preprocessAccessRequest" );
	public final ScriptFunction preprocessAccountingRequest = new ScriptFunction( "preprocessAccountingRequest" );
	public final ScriptFunction postprocessAccessRequest = new ScriptFunction( "postprocessAccessRequest" );
	public final ScriptFunction postprocessAccountingRequest = new ScriptFunction( "postprocessAccountingRequest" );

	public NasScript( Script script, Nas<?, ?, ?> nas )
	{
		this.nas = nas;
		ScriptInstance instance = null;
		if( script != null && Utils.notBlankString( script.getScript() ) )
		{
			try
			{
				instance = new ScriptInstance( script );
				instance.eval( null, null, null );
				for( BshMethod method : instance.getInterpreter().getNameSpace().getMethods() )
				{
					functions.add( method.getName() );
				}
			}
			catch( Exception ex )
			{
				logger.error( "Error in NAS script " + nas + ": " + ex.getMessage(), ex );
				instance = null;
			}
		}
		this.instance = instance;
	}
}
