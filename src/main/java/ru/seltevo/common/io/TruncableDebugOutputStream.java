package ru.seltevo.common.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Поток для отладочного вывода: сохраняет не больше заданного числа байт, но считает
 * общую длину всего записанного.
 */
public class TruncableDebugOutputStream
	extends OutputStream
{
	private final int maxLength;
	private final ByteArrayOutputStream buffer;
	private long totalLength = 0;

	public TruncableDebugOutputStream( int maxLength )
	{
		this.maxLength = Math.max( 0, maxLength );
		this.buffer = new ByteArrayOutputStream( Math.min( this.maxLength, 8192 ) );
	}

	@Override
	public void write( int b )
	{
		if( totalLength < maxLength )
		{
			buffer.write( b );
		}
		totalLength++;
	}

	@Override
	public void write( byte[] b, int off, int len )
	{
		if( totalLength < maxLength )
		{
			buffer.write( b, off, (int)Math.min( len, maxLength - totalLength ) );
		}
		totalLength += len;
	}

	/**
	 * Общее число записанных байт.
	 */
	public long getTotalLength()
	{
		return totalLength;
	}

	/**
	 * Сохраненное начало вывода как строка UTF-8.
	 */
	public String getString()
	{
		return new String( buffer.toByteArray(), StandardCharsets.UTF_8 );
	}
}
