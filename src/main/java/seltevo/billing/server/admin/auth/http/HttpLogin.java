package seltevo.billing.server.admin.auth.http;

import java.security.PublicKey;

/**
 * Учётные данные для HTTP-аутентификации: логин и пароль (BASE-аутентификация) и открытый ключ
 * клиентского сертификата.
 */
public class HttpLogin
{
	public String login;
	public char[] password;
	protected PublicKey publicKey;

	public HttpLogin()
	{
	}

	public HttpLogin( String login, char[] password, PublicKey publicKey )
	{
		this.login = login;
		this.password = password;
		this.publicKey = publicKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey( PublicKey publicKey )
	{
		this.publicKey = publicKey;
	}
}
