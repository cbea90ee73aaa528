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
	private final int fileId;
	private long count = 0;

	/**
	 * Создаёт файл лога (перезаписывая существующий) и пишет заголовок.
	 *
	 * @param fileId номер файла в часе (NNN в имени)
	 */
	public IPDataLogWriter( File file, int fileId, String type, int sourceId, long hour )
		throws IOException
	{
		this.file = file;
		this.fileId = fileId;
		this.out = new FileOutputStream( file, false );
		this.channel = out.getChannel();
		write( IPDataLog.header( type, sourceId, hour ) );
	}

	/**
	 * Пишет запись: данные от позиции до границы буфера (позиция сдвигается до границы).
	 *
	 * @param data данные записи
	 * @param millis время получения, мс
	 * @return позиция записи в файле
	 */
	public synchronized long writeRecord( ByteBuffer data, long millis )
		throws IOException
	{
		long position = channel.position();
		head.clear();
		head.putLong( millis ).putInt( data.remaining() );
		head.flip();
		write( head );
		write( data );
		count++;
		return position;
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

	public int getFileId()
	{
		return fileId;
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
