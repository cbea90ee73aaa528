package seltevo.billing.server.admin.auth;

/**
 * Отказ в аутентификации.
 */
public class AuthException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthException( String message )
	{
		super( message );
	}
}
