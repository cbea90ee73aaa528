package ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Аварийное сообщение: ключ (по нему ограничивается частота отправки), тема, текст и,
 * возможно, исключение-причина.
 */
public class AlarmErrorMessage
{
	private final String key;
	private final String subject;
	private final String message;
	private final Throwable throwable;
	/** Добавлять ли к тексту стек потоков сервера на момент отправки. */
	private boolean dumpStackTrace = false;

	public AlarmErrorMessage( String key, String subject, String message )
	{
		this( key, subject, message, null );
	}

	public AlarmErrorMessage( String key, String subject, String message, Throwable throwable )
	{
		this.key = key;
		this.subject = subject;
		this.message = message;
		this.throwable = throwable;
	}

	public String getKey()
	{
		return key;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getMessage()
	{
		return message;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	public boolean isDumpStackTrace()
	{
		return dumpStackTrace;
	}

	public void setDumpStackTrace( boolean dumpStackTrace )
	{
		this.dumpStackTrace = dumpStackTrace;
	}

	/**
	 * Полный текст: сообщение и стек исключения, если оно есть.
	 */
	public String getText()
	{
		StringBuilder result = new StringBuilder();
		if( message != null )
		{
			result.append( message );
		}
		if( throwable != null )
		{
			StringWriter sw = new StringWriter();
			throwable.printStackTrace( new PrintWriter( sw ) );
			result.append( "\n\n" ).append( sw );
		}
		return result.toString();
	}
}
