package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogger;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyLogFileUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

/**
 * Помечасовой лог исходных пакетов (DHCP, RADIUS) по источникам: файл часа начинается с сигнатуры
 * {@link BGDataLog#MAGIC}, далее записи [время, мс (8)][длина (2)][пакет].
 */
public abstract class PacketHourlyDataLogger
	extends HourlyDataLogger<PacketHourlyDataLogger.Writer, Object, PacketHourlyDataLogger.Entry>
{
	/** Ключ каталога логов в конфигурации. */
	private final String logDirKey;

	/**
	 * Файл часа одного источника.
	 */
	public static class Entry
		implements HourlyDataLogger.Entry<Writer>
	{
		private final int fileId;
		private final RandomAccessFile file;
		private final FileChannel channel;
		private final Writer writer;

		Entry( File path, int fileId )
			throws IOException
		{
			this.fileId = fileId;
			this.file = new RandomAccessFile( path, "rw" );
			this.channel = file.getChannel();
			if( channel.size() == 0 )
			{
				ByteBuffer magic = ByteBuffer.allocate( 4 ).putInt( BGDataLog.MAGIC );
				magic.flip();
				channel.write( magic, 0 );
			}
			channel.position( channel.size() );
			this.writer = new Writer( this );
		}

		@Override
		public Writer newWriter()
		{
			return writer;
		}

		@Override
		public void close()
			throws IOException
		{
			synchronized( writer )
			{
				channel.close();
				file.close();
			}
		}
	}

	/**
	 * Запись пакетов в файл часа.
	 */
	public static class Writer
	{
		private final Entry entry;

		Writer( Entry entry )
		{
			this.entry = entry;
		}

		/**
		 * Записывает пакет; coords получает [номер файла, 0, позиция записи].
		 */
		public synchronized void writeRecord( int[] coords, ByteBuffer data, long time )
			throws IOException
		{
			ByteBuffer packet = data.duplicate();
			ByteBuffer header = ByteBuffer.allocate( 10 );
			header.putLong( time );
			header.putShort( (short)packet.remaining() );
			header.flip();
			long position = entry.channel.position();
			entry.channel.write( new ByteBuffer[] { header, packet } );
			if( coords != null && coords.length >= 3 )
			{
				coords[0] = entry.fileId;
				coords[1] = 0;
				coords[2] = (int)position;
			}
		}
	}

	private final ThreadLocal<Map<Entry, Writer>> writerMap = ThreadLocal.withInitial( HashMap::new );

	protected PacketHourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor, String logDirKey )
	{
		super( setup, executor, 20L );
		this.logDirKey = logDirKey;
	}

	@Override
	protected Entry newEntry( ParameterMap setup, Idable source, Calendar hour )
		throws IOException
	{
		int[] idRef = new int[1];
		File file = HourlyLogFileUtils.getNextFileToWrite( setup, logDirKey, source.getId(), hour, idRef );
		return new Entry( file, idRef[0] );
	}

	/**
	 * Записывает пакет в лог часа time для источника; coords - [номер файла, 0, позиция].
	 */
	public void write( Idable source, int[] coords, ByteBuffer data, long time )
		throws IOException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( time );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		long hour = calendar.getTimeInMillis();
		ConcurrentHashMap<Integer, Entry> hourEntryMap = getForHourPart( hour );
		Writer writer;
		synchronized( hourEntryMap )
		{
			writer = getWriter( hourEntryMap, writerMap.get(), hour, source );
		}
		writer.writeRecord( coords, data, time );
	}
}
