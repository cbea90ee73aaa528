package seltevo.billing.server.admin.bgsecure.bean;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Модуль входа JAAS для пользователей биллинга: пользователь ищется по логину, должен быть
 * не заблокирован, пароль сверяется с хешем пароля пользователя (при опции checkPassword=false,
 * когда пароль уже проверен другим модулем, например LDAP, - не сверяется).
 */
public class UserLoginModule
	implements LoginModule
{
	/**
	 * Пользователь биллинга, вошедший в систему.
	 */
	public static class UserPrincipal
		implements Principal
	{
		private final User user;

		public UserPrincipal( User user )
		{
			this.user = user;
		}

		public User getUser()
		{
			return user;
		}

		@Override
		public String getName()
		{
			return user.getLogin();
		}

		@Override
		public String toString()
		{
			return "UserPrincipal[" + user.getLogin() + "]";
		}
	}

	private Subject subject;
	private CallbackHandler callbackHandler;
	private boolean checkPassword = true;

	private User user;
	private UserPrincipal principal;

	/**
	 * Вход пользователя через конфигурацию JAAS loginContextName.
	 *
	 * @return субъект с {@link UserPrincipal}
	 * @throws LoginException неверный логин или пароль, пользователь заблокирован
	 */
	public static Subject auth( String loginContextName, final String userName, final String userPswd )
		throws LoginException
	{
		LoginContext loginContext = new LoginContext( loginContextName, new Subject(), callbacks -> {
			for( Callback callback : callbacks )
			{
				if( callback instanceof NameCallback )
				{
					((NameCallback)callback).setName( userName );
				}
				else if( callback instanceof PasswordCallback )
				{
					((PasswordCallback)callback).setPassword( userPswd != null ? userPswd.toCharArray() : new char[0] );
				}
			}
		}, JAAS.getConfiguration() );
		loginContext.login();
		return loginContext.getSubject();
	}

	/**
	 * Пользователь субъекта, вошедшего через этот модуль (null, если субъект не содержит пользователя биллинга).
	 */
	public static User getUser( Subject subject )
	{
		if( subject != null )
		{
			for( UserPrincipal userPrincipal : subject.getPrincipals( UserPrincipal.class ) )
			{
				return userPrincipal.getUser();
			}
		}
		return null;
	}

	@Override
	public void initialize( Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options )
	{
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.checkPassword = !"false".equals( options.get( "checkPassword" ) );
	}

	@Override
	public boolean login()
		throws LoginException
	{
		NameCallback nameCallback = new NameCallback( "login" );
		PasswordCallback passwordCallback = new PasswordCallback( "password", false );
		try
		{
			callbackHandler.handle( new Callback[] { nameCallback, passwordCallback } );
		}
		catch( Exception e )
		{
			LoginException loginException = new LoginException( e.getMessage() );
			loginException.initCause( e );
			throw loginException;
		}

		String login = nameCallback.getName();
		char[] password = passwordCallback.getPassword();
		passwordCallback.clearPassword();

		User found = login != null ? UserMap.getUserByLogin( login ) : null;
		if( found == null )
		{
			throw new FailedLoginException( "Неверное имя пользователя или пароль" );
		}
		if( found.getStatus() != User.STATUS_ENABLE )
		{
			throw new AccountLockedException( "Пользователь заблокирован" );
		}
		if( checkPassword && (password == null || !found.equalsPasswordPlainText( new String( password ) )) )
		{
			throw new FailedLoginException( "Неверное имя пользователя или пароль" );
		}

		this.user = found;
		return true;
	}

	@Override
	public boolean commit()
		throws LoginException
	{
		if( user == null )
		{
			return false;
		}
		principal = new UserPrincipal( user );
		subject.getPrincipals().add( principal );
		return true;
	}

	@Override
	public boolean abort()
		throws LoginException
	{
		user = null;
		principal = null;
		return true;
	}

	@Override
	public boolean logout()
		throws LoginException
	{
		if( principal != null )
		{
			subject.getPrincipals().remove( principal );
		}
		user = null;
		principal = null;
		return true;
	}
}
