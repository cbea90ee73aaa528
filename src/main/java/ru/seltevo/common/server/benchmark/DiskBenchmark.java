package ru.seltevo.common.server.benchmark;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Тест скорости диска: последовательная запись и чтение файла, а также запись небольших
 * блоков в случайные места с синхронизацией после каждой записи (как при работе БД и журналов).
 * <p>
 * Параметры: [каталог] [размер файла, МБ] [размер блока случайной записи, КБ] [число случайных записей].
 * По умолчанию: текущий каталог, 256 МБ, 4 КБ, 1000 записей.
 */
public class DiskBenchmark
{
	public static void execute( String[] args, PrintStream out )
	{
		String dir = arg( args, 0, "." );
		long sizeMb = Long.parseLong( arg( args, 1, "256" ) );
		int blockKb = Integer.parseInt( arg( args, 2, "4" ) );
		int randomCount = Integer.parseInt( arg( args, 3, "1000" ) );

		File file = new File( dir, "disk-benchmark-" + System.currentTimeMillis() + ".tmp" );
		out.println( "File: " + file.getAbsolutePath() + ", size: " + sizeMb + " MB" );
		try
		{
			final long size = sizeMb * 1024 * 1024;
			final byte[] buffer = new byte[1024 * 1024];
			new Random().nextBytes( buffer );

			// последовательная запись
			long time = System.nanoTime();
			try( RandomAccessFile raf = new RandomAccessFile( file, "rw" ) )
			{
				for( long written = 0; written < size; written += buffer.length )
				{
					raf.write( buffer, 0, (int)Math.min( buffer.length, size - written ) );
				}
				raf.getFD().sync();
			}
			report( out, "Sequential write", size, System.nanoTime() - time );

			// последовательное чтение
			time = System.nanoTime();
			long read = 0;
			try( RandomAccessFile raf = new RandomAccessFile( file, "r" ) )
			{
				int n;
				while( (n = raf.read( buffer )) > 0 )
				{
					read += n;
				}
			}
			report( out, "Sequential read", read, System.nanoTime() - time );

			// случайная запись с синхронизацией
			final byte[] block = new byte[blockKb * 1024];
			final Random random = new Random();
			final long blocks = Math.max( 1, size / block.length );
			time = System.nanoTime();
			try( RandomAccessFile raf = new RandomAccessFile( file, "rw" ) )
			{
				for( int i = 0; i < randomCount; i++ )
				{
					random.nextBytes( block );
					raf.seek( (long)(random.nextDouble() * blocks) * block.length );
					raf.write( block );
					raf.getFD().sync();
				}
			}
			long elapsed = System.nanoTime() - time;
			report( out, "Random sync write (" + blockKb + " KB)", (long)randomCount * block.length, elapsed );
			out.printf( "Random sync write: %.1f ops/s%n", randomCount / Math.max( elapsed / 1e9, 1e-9 ) );
		}
		catch( IOException | RuntimeException ex )
		{
			out.println( "Error: " + ex );
			ex.printStackTrace( out );
		}
		finally
		{
			if( file.exists() && !file.delete() )
			{
				out.println( "Can't delete " + file.getAbsolutePath() );
			}
		}
	}

	private static String arg( String[] args, int index, String defaultValue )
	{
		return args != null && args.length > index && args[index].trim().length() > 0 ? args[index].trim() : defaultValue;
	}

	private static void report( PrintStream out, String title, long bytes, long nanos )
	{
		double seconds = Math.max( nanos / 1e9, 1e-9 );
		out.printf( "%s: %d MB in %.2f s, %.1f MB/s%n", title, bytes / (1024 * 1024), seconds, bytes / 1024.0 / 1024.0 / seconds );
	}
}
