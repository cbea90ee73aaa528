package ru.seltevo.bgbilling.common;

/**
 * Исключение, текст которого предназначен пользователю: показывается как сообщение,
 * без стека вызовов, и не пишется в лог как ошибка.
 */
public class BGMessageException
	extends BGException
{
	private static final long serialVersionUID = 1L;

	public BGMessageException()
	{
		super();
	}

	public BGMessageException( String message )
	{
		super( message );
	}

	/**
	 * @param message текст для пользователя
	 * @param tag метка ошибки, например "contractStatusChange.wrongPeriod"
	 */
	public BGMessageException( String message, String tag )
	{
		super( message, tag );
	}

	public BGMessageException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
