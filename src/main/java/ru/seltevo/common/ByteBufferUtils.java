package ru.seltevo.common;

import java.nio.ByteBuffer;

/**
 * Запись беззнаковых значений в {@link ByteBuffer} (сетевой порядок байт буфера).
 */
public class ByteBufferUtils
{
	public static void putUnsignedByte( final ByteBuffer bb, final int value )
	{
		bb.put( (byte)(value & 0xff) );
	}

	public static void putUnsignedByte( final ByteBuffer bb, final int position, final int value )
	{
		bb.put( position, (byte)(value & 0xff) );
	}

	public static void putUnsignedShort( final ByteBuffer bb, final int value )
	{
		bb.putShort( (short)(value & 0xffff) );
	}

	public static void putUnsignedShort( final ByteBuffer bb, final int position, final int value )
	{
		bb.putShort( position, (short)(value & 0xffff) );
	}
}
