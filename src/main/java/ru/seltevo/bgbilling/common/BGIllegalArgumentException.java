package ru.seltevo.bgbilling.common;

/**
 * Неверные или недостающие параметры запроса.
 */
public class BGIllegalArgumentException
	extends BGMessageException
{
	private static final long serialVersionUID = 1L;

	public BGIllegalArgumentException()
	{
		super( "Неверные параметры запроса." );
	}

	public BGIllegalArgumentException( String message )
	{
		super( message );
	}
}
