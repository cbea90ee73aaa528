package ru.seltevo.bgbilling.common;

/**
 * Отказ в доступе: у пользователя нет прав на действие.
 */
public class BGIllegalAccessException
	extends BGException
{
	private static final long serialVersionUID = 1L;

	public BGIllegalAccessException( String message )
	{
		super( message );
	}
}
