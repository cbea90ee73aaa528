package ru.seltevo.common.bootstrap;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Действия при завершении JVM. Все действия выполняются одним потоком-перехватчиком
 * завершения в порядке, обратном регистрации; ошибка одного действия не мешает остальным.
 */
public class Shutdown
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Действие при завершении.
	 */
	@FunctionalInterface
	public interface OnShutdown
	{
		public void onShutdown();
	}

	private static final List<OnShutdown> actions = new ArrayList<OnShutdown>();
	private static boolean hookInstalled = false;

	/**
	 * Регистрирует действие при завершении.
	 */
	public static void addOnShutdown( OnShutdown action )
	{
		synchronized( actions )
		{
			actions.add( action );
			if( !hookInstalled )
			{
				Runtime.getRuntime().addShutdownHook( new Thread( Shutdown::runAll, "shutdown" ) );
				hookInstalled = true;
			}
		}
	}

	/**
	 * Регистрирует задачу, выполняемую при завершении.
	 */
	public static void addShutdownHook( Runnable runnable )
	{
		addOnShutdown( runnable::run );
	}

	private static void runAll()
	{
		List<OnShutdown> list;
		synchronized( actions )
		{
			list = new ArrayList<OnShutdown>( actions );
		}
		for( int i = list.size() - 1; i >= 0; i-- )
		{
			try
			{
				list.get( i ).onShutdown();
			}
			catch( Throwable t )
			{
				logger.error( t.getMessage(), t );
			}
		}
	}
}
