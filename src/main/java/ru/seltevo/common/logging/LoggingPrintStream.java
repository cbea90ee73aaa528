package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PrintStream, который пишет каждую выведенную строку в лог. Используется для перенаправления
 * System.out и System.err серверных приложений в Log4j2.
 */
public class LoggingPrintStream
	extends PrintStream
{
	/** Признак записи в лог текущим потоком: вывод самого логгера в консоль идет в исходный поток. */
	private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

	private final Logger logger;
	private final Level level;
	private final PrintStream original;
	private final ByteArrayOutputStream buffer;
	private final Charset charset;

	private LoggingPrintStream( ByteArrayOutputStream buffer, Logger logger, Level level, PrintStream original )
	{
		super( buffer, true );
		this.buffer = buffer;
		this.logger = logger;
		this.level = level;
		this.original = original;
		this.charset = Charset.defaultCharset();
	}

	public LoggingPrintStream( Logger logger, Level level, PrintStream original )
	{
		this( new ByteArrayOutputStream( 256 ), logger, level, original );
	}

	/**
	 * Перенаправляет System.out (уровень INFO, логгер "stdout") и System.err (уровень ERROR,
	 * логгер "stderr") в лог. Повторный вызов ничего не меняет.
	 */
	public static synchronized void assignToOutput()
	{
		if( !(System.out instanceof LoggingPrintStream) )
		{
			System.setOut( new LoggingPrintStream( LogManager.getLogger( "stdout" ), Level.INFO, System.out ) );
		}
		if( !(System.err instanceof LoggingPrintStream) )
		{
			System.setErr( new LoggingPrintStream( LogManager.getLogger( "stderr" ), Level.ERROR, System.err ) );
		}
	}

	@Override
	public void write( int b )
	{
		if( LOGGING.get() != null )
		{
			original.write( b );
			return;
		}
		synchronized( this )
		{
			if( b == '\n' )
			{
				flushLine();
			}
			else
			{
				buffer.write( b );
			}
		}
	}

	@Override
	public void write( byte[] buf, int off, int len )
	{
		if( LOGGING.get() != null )
		{
			original.write( buf, off, len );
			return;
		}
		synchronized( this )
		{
			for( int i = off; i < off + len; i++ )
			{
				if( buf[i] == '\n' )
				{
					flushLine();
				}
				else
				{
					buffer.write( buf[i] );
				}
			}
		}
	}

	@Override
	public void flush()
	{
		if( LOGGING.get() != null )
		{
			original.flush();
		}
	}

	@Override
	public void close()
	{
		synchronized( this )
		{
			if( buffer.size() > 0 )
			{
				flushLine();
			}
		}
	}

	/**
	 * Записывает накопленную строку в лог (без завершающего \r).
	 */
	private void flushLine()
	{
		String line = new String( buffer.toByteArray(), charset );
		buffer.reset();
		if( line.endsWith( "\r" ) )
		{
			line = line.substring( 0, line.length() - 1 );
		}
		LOGGING.set( Boolean.TRUE );
		try
		{
			logger.log( level, line );
		}
		finally
		{
			LOGGING.remove();
		}
	}
}
