package ru.seltevo.common.logging;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Инициализация Log4j2 из файла конфигурации в каталоге настроек приложения.
 */
public class Log4j2
{
	/** Имена файлов конфигурации в порядке поиска. */
	private static final String[] CONFIG_FILES = { "log4j2.xml", "log4j2.properties", "log4j2.yaml", "log4j2.yml", "log4j2.json" };

	/**
	 * Ищет в каталоге dir файл конфигурации (log4j2.xml, log4j2.properties, ...) и настраивает
	 * по нему Log4j2. Если файл уже задан свойством log4j.configurationFile или не найден,
	 * остается конфигурация по умолчанию.
	 * 
	 * @param dir каталог настроек, например "data" или "conf"
	 */
	public static void init( String dir )
	{
		if( System.getProperty( "log4j.configurationFile" ) != null
			|| System.getProperty( "log4j2.configurationFile" ) != null )
		{
			return;
		}

		File file = null;
		for( String name : CONFIG_FILES )
		{
			File candidate = new File( dir, name );
			if( candidate.isFile() )
			{
				file = candidate;
				break;
			}
		}
		if( file == null )
		{
			return;
		}

		System.setProperty( "log4j.configurationFile", file.getAbsolutePath() );

		Object context = LogManager.getContext( false );
		if( context instanceof LoggerContext )
		{
			LoggerContext loggerContext = (LoggerContext)context;
			// контекст мог быть уже создан статическими логгерами - перечитываем конфигурацию
			loggerContext.setConfigLocation( file.toURI() );
		}
		else
		{
			Configurator.initialize( null, file.getAbsolutePath() );
		}
	}
}
