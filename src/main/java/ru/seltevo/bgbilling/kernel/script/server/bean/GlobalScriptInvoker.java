package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.PrintStream;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Запуск глобальных скриптов - классов динамического кода, реализующих {@link GlobalScript}.
 */
public class GlobalScriptInvoker
{
	/**
	 * Запуск скрипта в отдельном наборе соединений (команда сервера dynClassRun): при успехе
	 * изменения фиксируются, при ошибке откатываются.
	 */
	public static void invoke( String className )
		throws Exception
	{
		Setup setup = Setup.getSetup();
		ConnectionSet connectionSet = ConnectionSet.newInstance( setup, false );
		try
		{
			invoke( className, connectionSet, System.out, System.err, null );
			connectionSet.commit();
		}
		catch( Exception ex )
		{
			connectionSet.rollback();
			throw ex;
		}
		finally
		{
			connectionSet.close();
		}
	}

	/**
	 * Запуск скрипта в заданном наборе соединений с выводом в out/err.
	 */
	public static void invoke( String className, ConnectionSet connectionSet, PrintStream out, PrintStream err, ParameterMap params )
		throws Exception
	{
		GlobalScript script = DynamicClassManager.getInstance().newInstance( GlobalScript.class, className );
		if( script instanceof GlobalScriptBase )
		{
			GlobalScriptBase base = (GlobalScriptBase)script;
			base.setOutputStream( out );
			base.setErrorStream( err );
			base.setParameters( params );
		}
		script.execute( Setup.getSetup(), connectionSet );
	}
}
