package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogger;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyLogFileUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.common.ParameterMap;

/**
 * Файлы лога пакетов одного источника за один час.
 */
public class IPHourlyDataLogEntry
	implements HourlyDataLogger.Entry<IPDataLogWriter>
{
	private static final Logger log = LogManager.getLogger();

	private final ParameterMap setup;
	private final String key;
	private final int sourceId;
	private final ParameterMap config;
	private final String type;
	private final Calendar hour;
	private final String filePrefix;

	private final List<IPDataLogWriter> writers = new ArrayList<IPDataLogWriter>();

	/**
	 * @param setup параметры модуля
	 * @param key ключ в setup с каталогом логов
	 * @param sourceId код источника
	 * @param config конфигурация источника
	 * @param type тип источника (пишется в заголовок лога)
	 * @param hour час
	 * @param filePrefix префикс имени файла; null - имена вида log_yyyy-MM-dd-HH.NNN.bgdl
	 */
	public IPHourlyDataLogEntry( ParameterMap setup, String key, int sourceId, ParameterMap config, String type, Calendar hour, String filePrefix )
	{
		this.setup = setup;
		this.key = key;
		this.sourceId = sourceId;
		this.config = config;
		this.type = type;
		this.hour = (Calendar)hour.clone();
		this.filePrefix = filePrefix;
	}

	public int getSourceId()
	{
		return sourceId;
	}

	public ParameterMap getConfig()
	{
		return config;
	}

	public Calendar getHour()
	{
		return hour;
	}

	@Override
	public synchronized IPDataLogWriter newWriter()
		throws IOException
	{
		File file;
		int[] idRef = new int[1];
		if( filePrefix == null )
		{
			file = HourlyLogFileUtils.getNextFileToWrite( setup, key, sourceId, hour, idRef );
		}
		else
		{
			file = nextPrefixedFile( idRef );
		}
		if( file == null )
		{
			throw new IOException( "Can't create data log file for source " + sourceId + " in " + setup.get( key, null ) );
		}
		IPDataLogWriter writer = new IPDataLogWriter( file, idRef[0], type, sourceId, hour.getTimeInMillis() );
		writers.add( writer );
		return writer;
	}

	/**
	 * Файл &lt;prefix&gt;yyyy-MM-dd.HH.NNN.bgdl в каталоге дня источника.
	 */
	private File nextPrefixedFile( int[] idRef )
		throws IOException
	{
		File dir = new File( setup.get( key, null ) + File.separator + "source_" + sourceId + File.separator
			+ new SimpleDateFormat( "yyyy/yyyy-MM/yyyy-MM-dd" ).format( hour.getTime() ) );
		dir.mkdirs();
		String hs = new SimpleDateFormat( "yyyy-MM-dd.HH" ).format( hour.getTime() );
		DecimalFormat df = new DecimalFormat( "000" );
		for( int i = 0; i < 10000; i++ )
		{
			File file = new File( dir, filePrefix + hs + "." + df.format( i ) + ".bgdl" );
			if( file.createNewFile() )
			{
				idRef[0] = i;
				return file;
			}
		}
		return null;
	}

	@Override
	public synchronized void close()
		throws IOException
	{
		for( IPDataLogWriter writer : writers )
		{
			try
			{
				writer.close();
			}
			catch( IOException ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}
		writers.clear();
	}
}
