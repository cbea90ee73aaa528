package seltevo.billing.server.admin.auth.http;

import seltevo.billing.server.admin.auth.AuthException;

/**
 * Отказ в HTTP-аутентификации с причиной.
 */
public class HttpAuthException
	extends AuthException
{
	private static final long serialVersionUID = 1L;

	private final HttpAuthError error;

	public HttpAuthException( HttpAuthError error, String message )
	{
		super( message );
		this.error = error;
	}

	public HttpAuthError getError()
	{
		return error;
	}
}
