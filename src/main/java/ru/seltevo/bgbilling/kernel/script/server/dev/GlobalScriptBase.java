package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.io.PrintStream;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;

/**
 * Базовый класс глобальных скриптов: потоки вывода (попадают в лог выполнения) и параметры
 * запуска.
 */
public abstract class GlobalScriptBase
	extends BGLogger
	implements GlobalScript
{
	protected PrintStream out = System.out;
	protected PrintStream err = System.err;

	/**
	 * Параметры запуска (например, параметры задачи планировщика), может быть null.
	 */
	protected ParameterMap params;

	public void setOutputStream( PrintStream out )
	{
		this.out = out;
	}

	public void setErrorStream( PrintStream err )
	{
		this.err = err;
	}

	public void setParameters( ParameterMap params )
	{
		this.params = params;
	}

	protected void print( Object message )
	{
		out.println( message );
	}

	protected void error( Object message )
	{
		err.println( message );
	}
}
