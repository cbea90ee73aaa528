package ru.seltevo.bgbilling.kernel.wifi.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Запуск внешних команд агента (скриптов открытия/закрытия доступа, arp).
 */
public class CommandUtil
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Выполняет команду (разбивается по пробелам) и ждёт её завершения; вывод команды пишется в
	 * лог.
	 *
	 * @return код завершения
	 */
	public static int runCommand( String command )
		throws IOException
	{
		if( command == null || command.trim().isEmpty() )
		{
			throw new IOException( "Empty command" );
		}
		ProcessBuilder builder = new ProcessBuilder( command.trim().split( "\\s+" ) );
		builder.redirectErrorStream( true );
		Process process = builder.start();
		try( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) )
		{
			String line;
			while( (line = reader.readLine()) != null )
			{
				log.debug( "> " + line );
			}
		}
		try
		{
			int code = process.waitFor();
			if( code != 0 )
			{
				log.warn( "Command \"" + command + "\" exit code " + code );
			}
			return code;
		}
		catch( InterruptedException ex )
		{
			Thread.currentThread().interrupt();
			process.destroy();
			throw new IOException( "Interrupted: " + command, ex );
		}
	}
}
