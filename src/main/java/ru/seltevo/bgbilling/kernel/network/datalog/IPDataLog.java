package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogReader;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;

/**
 * Лог пакетов в собственном формате.
 * <pre>
 * заголовок: int MAGIC, short версия (1), short длина типа, тип источника (UTF-8),
 *            int код источника, long начало часа (мс)
 * записи:    long время получения (мс), int длина, данные
 * </pre>
 */
public class IPDataLog
	implements BGDataLog, ReadableDataLog<FlowReader>
{
	public static final short VERSION = 1;

	/** Тип источника NetFlow v9/IPFIX: записи - пакеты экспорта. */
	public static final String TYPE_NETFLOW9 = "netflow9";

	/**
	 * Параметр чтения: карта Map&lt;Integer, SnmpFlowRecord&gt;, в которую читатель складывает
	 * последний снимок каждого интерфейса из SNMP-записей.
	 */
	public static final String PARAM_LAST_SNMP = " ru.seltevo.bgbilling.server.util.ip.datalog.snmp.SnmpDataLogReader.LAST_SNMP";

	private final File file;
	private final RandomAccessFile randomAccessFile;
	private final FileChannel channel;
	private final long start;

	private String type;
	private int sourceId;
	private long hour;

	/**
	 * Открытый для чтения лог.
	 *
	 * @param start позиция заголовка в файле
	 */
	public IPDataLog( long start, File file, RandomAccessFile randomAccessFile, FileChannel channel )
	{
		this.start = start;
		this.file = file;
		this.randomAccessFile = randomAccessFile;
		this.channel = channel;
	}

	/**
	 * Заголовок лога.
	 */
	public static ByteBuffer header( String type, int sourceId, long hour )
	{
		byte[] t = (type != null ? type : "").getBytes( StandardCharsets.UTF_8 );
		ByteBuffer buf = ByteBuffer.allocate( 4 + 2 + 2 + t.length + 4 + 8 );
		buf.putInt( MAGIC ).putShort( VERSION ).putShort( (short)t.length ).put( t ).putInt( sourceId ).putLong( hour );
		buf.flip();
		return buf;
	}

	private void readHeader()
		throws IOException
	{
		channel.position( start );
		ByteBuffer buf = read( channel, 8 );
		if( buf == null || buf.getInt() != MAGIC )
		{
			throw new IOException( "Not a data log: " + file );
		}
		short version = buf.getShort();
		if( version != VERSION )
		{
			throw new IOException( "Unsupported data log version " + version + ": " + file );
		}
		int typeLength = buf.getShort() & 0xFFFF;
		ByteBuffer rest = read( channel, typeLength + 12 );
		if( rest == null )
		{
			throw new EOFException( "Truncated data log header: " + file );
		}
		byte[] t = new byte[typeLength];
		rest.get( t );
		type = new String( t, StandardCharsets.UTF_8 );
		sourceId = rest.getInt();
		hour = rest.getLong();
	}

	/**
	 * Чтение ровно n байт; null - конец файла до первого байта.
	 */
	static ByteBuffer read( FileChannel channel, int n )
		throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate( n );
		while( buf.hasRemaining() )
		{
			if( channel.read( buf ) < 0 )
			{
				if( buf.position() == 0 )
				{
					return null;
				}
				throw new EOFException( "Truncated data log record" );
			}
		}
		buf.flip();
		return buf;
	}

	public String getType()
	{
		return type;
	}

	public int getSourceId()
	{
		return sourceId;
	}

	public long getHour()
	{
		return hour;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public FlowReader newReader( Map<String, Object> params )
		throws IOException
	{
		readHeader();
		RecordReader reader = new RecordReader( params );
		if( TYPE_NETFLOW9.equalsIgnoreCase( type ) )
		{
			return new Netflow9DataLogReader( reader, sourceId );
		}
		return reader;
	}

	@Override
	public void close()
		throws IOException
	{
		try
		{
			channel.close();
		}
		finally
		{
			randomAccessFile.close();
		}
	}

	/**
	 * Последовательное чтение записей лога. SNMP-записи (68 байт) при заданном
	 * {@link IPDataLog#PARAM_LAST_SNMP} складываются в карту последних снимков.
	 */
	private class RecordReader
		implements FlowReader
	{
		private final Map<Integer, SnmpFlowRecord> lastSnmp;
		private long recordTime;

		@SuppressWarnings("unchecked")
		RecordReader( Map<String, Object> params )
		{
			this.lastSnmp = params != null ? (Map<Integer, SnmpFlowRecord>)params.get( PARAM_LAST_SNMP ) : null;
		}

		@Override
		public ByteBuffer readChunk()
			throws IOException
		{
			ByteBuffer head = read( channel, 12 );
			if( head == null )
			{
				return null;
			}
			recordTime = head.getLong();
			int length = head.getInt();
			if( length < 0 )
			{
				throw new IOException( "Bad record length " + length + " in " + file );
			}
			ByteBuffer data = read( channel, length );
			if( data == null )
			{
				throw new EOFException( "Truncated data log record in " + file );
			}
			if( lastSnmp != null && length == SnmpFlowRecord.SIZE )
			{
				SnmpFlowRecord record = new SnmpFlowRecord( data, recordTime );
				lastSnmp.put( record.getIface(), record );
			}
			return data;
		}

		@Override
		public long getRecordTime()
		{
			return recordTime;
		}

		@Override
		public void close()
			throws IOException
		{
			IPDataLog.this.close();
		}
	}
}
