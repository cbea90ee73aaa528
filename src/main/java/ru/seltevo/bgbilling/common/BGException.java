package ru.seltevo.bgbilling.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Базовое проверяемое исключение биллинга.
 * Может нести метку (tag), по которой клиент определяет вид ошибки.
 */
public class BGException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	private String tag;

	public BGException()
	{
		super();
	}

	public BGException( String message )
	{
		super( message );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public BGException( String message, String tag )
	{
		super( message );
		this.tag = tag;
	}

	/**
	 * Метка ошибки или null.
	 */
	public String getTag()
	{
		return tag;
	}

	public void setTag( String tag )
	{
		this.tag = tag;
	}

	/**
	 * Стек вызовов исключения в виде строки.
	 */
	public static String printStackTraceToString( Throwable t )
	{
		if( t == null )
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		t.printStackTrace( pw );
		pw.flush();
		return sw.toString();
	}
}
