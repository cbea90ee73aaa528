package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import ru.seltevo.common.Preferences;

/**
 * Конфигурация входа JAAS для сервера.
 * <p>
 * Конфигурация "executer_ldap": проверка пароля в LDAP (стандартный модуль
 * com.sun.security.auth.module.LdapLoginModule с опциями из параметров
 * bgsecure.jaas.ldap.option.*, например userProvider, userFilter, authIdentity), затем поиск
 * пользователя биллинга по логину без проверки пароля. Любая другая конфигурация ("executer" и
 * прочие): вход пользователя биллинга по логину и паролю.
 */
public class JAAS
{
	private static final String LDAP_MODULE = "com.sun.security.auth.module.LdapLoginModule";

	private static volatile Configuration configuration = buildConfiguration( new HashMap<String, String>() );

	/**
	 * Строит конфигурацию по параметрам сервера.
	 */
	public static void init( Preferences setup )
	{
		Map<String, String> ldapOptions = new HashMap<>();
		if( setup != null )
		{
			for( Map.Entry<String, String> entry : setup.sub( "bgsecure.jaas.ldap.option." ).entrySet() )
			{
				ldapOptions.put( entry.getKey(), entry.getValue() );
			}
		}
		configuration = buildConfiguration( ldapOptions );
	}

	public static Configuration getConfiguration()
	{
		return configuration;
	}

	private static Configuration buildConfiguration( final Map<String, String> ldapOptions )
	{
		final AppConfigurationEntry userEntry = new AppConfigurationEntry( UserLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED,
			new HashMap<String, Object>() );

		Map<String, Object> noPasswordOptions = new HashMap<>();
		noPasswordOptions.put( "checkPassword", "false" );
		final AppConfigurationEntry userNoPasswordEntry = new AppConfigurationEntry( UserLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED,
			noPasswordOptions );

		final AppConfigurationEntry ldapEntry = new AppConfigurationEntry( LDAP_MODULE, LoginModuleControlFlag.REQUIRED,
			new HashMap<String, Object>( ldapOptions ) );

		return new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry( String name )
			{
				if( "executer_ldap".equals( name ) )
				{
					return new AppConfigurationEntry[] { ldapEntry, userNoPasswordEntry };
				}
				return new AppConfigurationEntry[] { userEntry };
			}
		};
	}
}
