package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import java.io.Closeable;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

/**
 * Запись помечасовых логов: по каждому часу и источнику - своя запись (файл часа).
 * Записи прошедших часов закрываются планировщиком через delay секунд после конца часа.
 *
 * @param <W> писатель лога
 * @param <L> формат лога
 * @param <E> запись часа источника
 */
public abstract class HourlyDataLogger<W, L, E extends HourlyDataLogger.Entry<W>>
{
	private static final Logger log = LogManager.getLogger();

	private static final long HOUR = 60 * 60 * 1000L;

	/**
	 * Запись (файл) часа одного источника.
	 */
	public interface Entry<W>
		extends Closeable
	{
		/**
		 * Новый писатель в файл записи.
		 */
		public W newWriter()
			throws IOException;
	}

	protected final ParameterMap setup;
	private final long delay;

	/** Записи по началу часа (мс) и коду источника. */
	private final Map<Long, ConcurrentHashMap<Integer, E>> hourMap = new ConcurrentHashMap<Long, ConcurrentHashMap<Integer, E>>();

	/**
	 * @param setup параметры модуля
	 * @param executor планировщик закрытия записей прошедших часов
	 * @param delay задержка закрытия после окончания часа, секунд
	 */
	public HourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor, long delay )
	{
		this.setup = setup;
		this.delay = delay;
		if( executor != null )
		{
			executor.scheduleWithFixedDelay( this::closeOld, 60, 60, TimeUnit.SECONDS );
		}
	}

	/**
	 * Новая запись часа hour для источника.
	 */
	protected abstract E newEntry( ParameterMap setup, Idable source, Calendar hour )
		throws IOException;

	/**
	 * Записи источников часа, начинающегося в hour (мс).
	 */
	public ConcurrentHashMap<Integer, E> getForHourPart( long hour )
	{
		return hourMap.computeIfAbsent( hour, h -> new ConcurrentHashMap<Integer, E>() );
	}

	/**
	 * Писатель для источника в час hour (запись и писатель создаются при первом обращении).
	 */
	public W getWriter( ConcurrentHashMap<Integer, E> hourEntryMap, Map<E, W> writerMap, long hour, Idable source )
		throws IOException
	{
		E entry = hourEntryMap.get( source.getId() );
		if( entry == null )
		{
			synchronized( hourEntryMap )
			{
				entry = hourEntryMap.get( source.getId() );
				if( entry == null )
				{
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis( hour );
					entry = newEntry( setup, source, calendar );
					hourEntryMap.put( source.getId(), entry );
				}
			}
		}
		W writer = writerMap.get( entry );
		if( writer == null )
		{
			writer = entry.newWriter();
			writerMap.put( entry, writer );
		}
		return writer;
	}

	/**
	 * Закрывает записи часов, закончившихся более delay секунд назад.
	 */
	public void closeOld()
	{
		long border = System.currentTimeMillis() - HOUR - delay * 1000L;
		for( Iterator<Map.Entry<Long, ConcurrentHashMap<Integer, E>>> it = hourMap.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<Long, ConcurrentHashMap<Integer, E>> e = it.next();
			if( e.getKey() < border )
			{
				it.remove();
				close( e.getValue() );
			}
		}
	}

	/**
	 * Закрывает все записи.
	 */
	public void closeAll()
	{
		for( ConcurrentHashMap<Integer, E> entries : hourMap.values() )
		{
			close( entries );
		}
		hourMap.clear();
	}

	private void close( Map<Integer, E> entries )
	{
		for( E entry : entries.values() )
		{
			try
			{
				entry.close();
			}
			catch( IOException ex )
			{
				log.error( ex.getMessage(), ex );
			}
		}
	}
}
