package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Запись лога пакетов {@link IPDataLog} в файл.
 */
public class IPDataLogWriter
	implements Closeable
{
	private final File file;
	private final FileOutputStream out;
	private final FileChannel channel;
	private final ByteBuffer head = ByteBuffer.allocate( 12 );
	private long count = 0;

	/**
	 * Создаёт файл лога (перезаписывая существующий) и пишет заголовок.
	 */
	public IPDataLogWriter( File file, String type, int sourceId, long hour )
		throws IOException
	{
		this.file = file;
		this.out = new FileOutputStream( file, false );
		this.channel = out.getChannel();
		write( IPDataLog.header( type, sourceId, hour ) );
	}

	/**
	 * Пишет запись: данные от позиции до границы буфера (позиция сдвигается до границы).
	 *
	 * @param data данные записи
	 * @param millis время получения, мс
	 */
	public synchronized void writeRecord( ByteBuffer data, long millis )
		throws IOException
	{
		head.clear();
		head.putLong( millis ).putInt( data.remaining() );
		head.flip();
		write( head );
		write( data );
		count++;
	}

	private void write( ByteBuffer buf )
		throws IOException
	{
		while( buf.hasRemaining() )
		{
			channel.write( buf );
		}
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Число записанных записей.
	 */
	public synchronized long getCount()
	{
		return count;
	}

	public synchronized void flush()
		throws IOException
	{
		channel.force( false );
	}

	@Override
	public synchronized void close()
		throws IOException
	{
		if( channel.isOpen() )
		{
			channel.force( false );
			out.close();
		}
	}
}
