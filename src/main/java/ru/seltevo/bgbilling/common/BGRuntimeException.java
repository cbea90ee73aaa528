package ru.seltevo.bgbilling.common;

/**
 * Непроверяемое исключение биллинга; используется и как обертка проверяемых исключений
 * там, где их нельзя объявить (лямбды, Runnable).
 */
public class BGRuntimeException
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public BGRuntimeException()
	{
		super();
	}

	public BGRuntimeException( String message )
	{
		super( message );
	}

	public BGRuntimeException( Throwable cause )
	{
		super( cause );
	}

	public BGRuntimeException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
