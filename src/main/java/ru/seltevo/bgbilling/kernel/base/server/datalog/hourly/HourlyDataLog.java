package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.common.ParameterMap;

/**
 * Логи источника за один час: все файлы часа в каталоге источника, читаемые по очереди.
 *
 * @param <L> файл лога
 * @param <R> читатель файла лога
 * @param <F> читатель, выдаваемый потребителю
 */
public abstract class HourlyDataLog<L extends ReadableDataLog<? extends R>, R extends DataLogReader<?>, F>
{
	private static final Logger log = LogManager.getLogger();

	protected final File path;
	protected final Calendar hour;

	private List<File> files;
	private int index = 0;
	private L current;

	protected HourlyDataLog( File path, Calendar hour )
	{
		this.path = path;
		this.hour = (Calendar)hour.clone();
	}

	/**
	 * Каталог логов источника: &lt;значение key&gt;/source_&lt;sourceId&gt;/.
	 */
	protected static File path( ParameterMap setup, int sourceId, String key )
	{
		return new File( HourlyLogFileUtils.getPath( setup, key, sourceId ) );
	}

	/**
	 * Открытие файла лога; null - файл пуст, поврежден или неизвестного формата (пропускается).
	 */
	protected abstract L newDataLog( File file )
		throws IOException;

	/**
	 * Приведение читателя файла к читателю потребителя.
	 */
	protected abstract F reader( R r );

	public Calendar getHour()
	{
		return hour;
	}

	/**
	 * Файлы логов часа.
	 */
	public List<File> getLogFiles()
	{
		if( files == null )
		{
			files = HourlyLogFileUtils.getLogFile( path, hour );
		}
		return files;
	}

	public boolean exists()
	{
		return !getLogFiles().isEmpty();
	}

	/**
	 * Суммарный размер файлов часа в байтах.
	 */
	public long length()
	{
		long result = 0;
		for( File file : getLogFiles() )
		{
			result += file.length();
		}
		return result;
	}

	/**
	 * Читатель следующего файла часа (предыдущий файл закрывается) или null, если файлов больше нет.
	 *
	 * @param params параметры чтения
	 * @param skipErrors true - файл, который не удалось открыть, пропускается; false - ошибка передаётся
	 */
	public F nextReader( Map<String, Object> params, boolean skipErrors )
		throws IOException
	{
		closeCurrent();
		List<File> files = getLogFiles();
		while( index < files.size() )
		{
			File file = files.get( index++ );
			try
			{
				L dataLog = newDataLog( file );
				if( dataLog == null )
				{
					continue;
				}
				current = dataLog;
				R r = dataLog.newReader( params );
				return reader( r );
			}
			catch( IOException ex )
			{
				closeCurrent();
				if( !skipErrors )
				{
					throw ex;
				}
				log.error( "error read " + file.getAbsolutePath(), ex );
			}
		}
		return null;
	}

	/**
	 * Закрывает открытый файл.
	 */
	public void close()
	{
		closeCurrent();
	}

	private void closeCurrent()
	{
		if( current != null )
		{
			try
			{
				current.close();
			}
			catch( IOException ex )
			{
				log.error( ex.getMessage(), ex );
			}
			current = null;
		}
	}
}
