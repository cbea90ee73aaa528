package ru.seltevo.bgbilling.kernel.network.datalog.flowtools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;

/**
 * Лог потоков в формате flow-tools (поток версии 3, записи NetFlow v5 по 64 байта, возможно
 * сжатые zlib). Каждая порция читателя - одна запись в порядке байт файла.
 */
public class FlowToolsLog
	implements ReadableDataLog<FlowReader>
{
	/** Первые два байта файла: 0xCF 0x10. */
	public static final short magic = (short)0xCF10;

	private static final int HEADER_TLV_EXPORT_VERSION = 2;
	private static final int V5_RECORD_SIZE = 64;

	private final File file;
	private final RandomAccessFile randomAccessFile;
	private final FileChannel channel;

	public FlowToolsLog( File file, RandomAccessFile randomAccessFile, FileChannel channel )
	{
		this.file = file;
		this.randomAccessFile = randomAccessFile;
		this.channel = channel;
	}

	@Override
	public FlowReader newReader( Map<String, Object> params )
		throws IOException
	{
		InputStream raw = new BufferedInputStream( Channels.newInputStream( channel ) );
		DataInputStream in = new DataInputStream( raw );
		byte[] head = new byte[8];
		in.readFully( head );
		ByteBuffer h = ByteBuffer.wrap( head );
		if( h.getShort( 0 ) != magic )
		{
			throw new IOException( "Not a flow-tools file: " + file );
		}
		ByteOrder order = head[2] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		int streamVersion = head[3] & 0xFF;
		if( streamVersion != 3 )
		{
			throw new IOException( "Unsupported flow-tools stream version " + streamVersion + ": " + file );
		}
		h.order( order );
		int headerSize = h.getInt( 4 );
		if( headerSize < 8 )
		{
			throw new IOException( "Bad flow-tools header size: " + file );
		}
		byte[] tlvs = new byte[headerSize - 8];
		in.readFully( tlvs );
		ByteBuffer t = ByteBuffer.wrap( tlvs ).order( order );
		int exportVersion = 0;
		while( t.remaining() >= 4 )
		{
			int type = t.getShort() & 0xFFFF;
			int len = t.getShort() & 0xFFFF;
			if( len > t.remaining() )
			{
				break;
			}
			if( type == HEADER_TLV_EXPORT_VERSION && len >= 2 )
			{
				exportVersion = t.getShort( t.position() ) & 0xFFFF;
			}
			t.position( t.position() + len );
		}
		if( exportVersion != 5 )
		{
			throw new IOException( "Unsupported flow-tools export version " + exportVersion + ": " + file );
		}

		// сжатые данные начинаются с заголовка zlib
		raw.mark( 2 );
		int b1 = raw.read();
		int b2 = raw.read();
		raw.reset();
		boolean compressed = b1 == 0x78 && b2 >= 0 && ((b1 << 8) | b2) % 31 == 0;
		final DataInputStream data = new DataInputStream( compressed ? new InflaterInputStream( raw ) : raw );

		return new FlowReader()
		{
			private long recordTime;

			@Override
			public ByteBuffer readChunk()
				throws IOException
			{
				byte[] record = new byte[V5_RECORD_SIZE];
				int n = 0;
				while( n < record.length )
				{
					int r = data.read( record, n, record.length - n );
					if( r < 0 )
					{
						if( n == 0 )
						{
							return null;
						}
						throw new EOFException( "Truncated flow-tools record: " + file );
					}
					n += r;
				}
				ByteBuffer result = ByteBuffer.wrap( record ).order( order );
				recordTime = (result.getInt( 0 ) & 0xFFFFFFFFL) * 1000L + (result.getInt( 4 ) & 0xFFFFFFFFL) / 1000000L;
				return result;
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
				FlowToolsLog.this.close();
			}
		};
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
}
