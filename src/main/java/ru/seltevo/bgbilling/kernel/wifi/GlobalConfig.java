package ru.seltevo.bgbilling.kernel.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Настройки WiFi агента (общие для агента, портала и служебных потоков), читаются из конфигурации
 * агента один раз при старте.
 */
public class GlobalConfig
{
	private static volatile GlobalConfig globalConfig;

	private final Setup setup;

	private GlobalConfig( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Создание настроек агента из конфигурации.
	 */
	public static void initGlobalConfig( Setup setup )
	{
		globalConfig = new GlobalConfig( setup );
	}

	/**
	 * Настройки агента; до {@link #initGlobalConfig(Setup)} создаются по конфигурации сервера.
	 */
	public static GlobalConfig getGlobalConfig()
	{
		GlobalConfig result = globalConfig;
		if( result == null )
		{
			synchronized( GlobalConfig.class )
			{
				if( globalConfig == null )
				{
					globalConfig = new GlobalConfig( Setup.getSetup() );
				}
				result = globalConfig;
			}
		}
		return result;
	}

	public Setup getSetup()
	{
		return setup;
	}

	/** Код модуля в биллинге. */
	public int getModuleId()
	{
		return setup.getInt( "billing.server.module.id", 0 );
	}

	/** URL сервера биллинга по HTTP. */
	public String getServerHttpUrl()
	{
		return setup.get( "billing.server.http.url", null );
	}

	/** URL сервера биллинга по HTTPS. */
	public String getServerHttpsUrl()
	{
		return setup.get( "billing.server.https.url", null );
	}

	/** Обращаться к серверу биллинга по HTTPS. */
	public boolean isUseHttps()
	{
		return setup.getInt( "billing.server.use.https", 0 ) > 0;
	}

	public String getServerLogin()
	{
		return setup.get( "billing.server.login", null );
	}

	public String getServerPasswd()
	{
		return setup.get( "billing.server.password", null );
	}

	/** UDP порт менеджера клиентов агента. */
	public int getAgentPort()
	{
		return setup.getInt( "wifi.agent.port", 2010 );
	}

	/** UDP порт команд администратора. */
	public int getAdminPort()
	{
		return setup.getInt( "wifi.agent.admin.port", 2011 );
	}

	/** Запускать DHCP-ретранслятор. */
	public boolean isDhcp()
	{
		return setup.getInt( "dhcp.relay", 0 ) > 0;
	}

	public int getHttpPort()
	{
		return setup.getInt( "portal.http.port", 80 );
	}

	public int getHttpsPort()
	{
		return setup.getInt( "portal.https.port", 0 );
	}

	public boolean isUseHttpsClientAuth()
	{
		return setup.getInt( "portal.https.client.auth", 0 ) > 0;
	}

	public boolean isAllowLinking()
	{
		return setup.getInt( "portal.allow.linking", 0 ) > 0;
	}

	public boolean isUseSSI()
	{
		return setup.getInt( "portal.use.ssi", 0 ) > 0;
	}

	/**
	 * Атрибуты коннектора Tomcat: ключи с префиксом (без префикса) и значения.
	 */
	public Map<String, String> getConnectorOptions( String prefix )
	{
		return setup.sub( prefix ).getMap();
	}

	/** Заголовок запроса с адресом клиента (за прокси), пусто - адрес соединения. */
	public String getHeaderNameRemoteAddress()
	{
		return setup.get( "portal.header.remote.address", null );
	}

	public String getPortalHttpUrl()
	{
		return setup.get( "portal.http.url", null );
	}

	public String getPortalHttpsUrl()
	{
		return setup.get( "portal.https.url", null );
	}

	/** URL статистики абонента по HTTP. */
	public String getStatHttpUrl()
	{
		return setup.get( "stat.http.url", null );
	}

	public String getStatHttpsUrl()
	{
		return setup.get( "stat.https.url", null );
	}

	public boolean isShowStatistics()
	{
		return setup.getInt( "portal.show.statistics", 0 ) > 0;
	}

	/** Ссылка на покупку карты доступа. */
	public String getCardLink()
	{
		return setup.get( "portal.card.link", null );
	}

	/** Выбор realm при входе. */
	public boolean isUseRealm()
	{
		return setup.getInt( "portal.use.realm", 0 ) > 0;
	}

	/** Список realm (portal.realms через запятую). */
	public List<String> getRealms()
	{
		String realms = setup.get( "portal.realms", null );
		if( Utils.isBlankString( realms ) )
		{
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		for( String realm : realms.split( "\\s*,\\s*" ) )
		{
			if( realm.length() > 0 )
			{
				result.add( realm.trim() );
			}
		}
		return result;
	}

	/** Напоминание пароля на email. */
	public boolean isRemindPassword()
	{
		return setup.getInt( "portal.remind.password", 0 ) > 0;
	}

	/** Активация абонента на портале. */
	public boolean isActivate()
	{
		return setup.getInt( "portal.activate", 0 ) > 0;
	}

	/** Активация абонента с переходом на оплату. */
	public boolean isActivateWithForward()
	{
		return setup.getInt( "portal.activate.forward", 0 ) > 0;
	}

	/**
	 * Поля формы активации: portal.activate.param.N.name/title/... - по карте на поле.
	 */
	public List<Map<String, String>> getActivateParams()
	{
		return indexed( "portal.activate.param." );
	}

	/**
	 * Атрибуты ответа RADIUS, передаваемые скрипту входа: portal.auth.attr.N.vendorCode/attrCode/type
	 * (type - integer или string).
	 */
	public List<Map<String, String>> getAuthAttrs()
	{
		return indexed( "portal.auth.attr." );
	}

	private List<Map<String, String>> indexed( String prefix )
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for( ParameterMap params : setup.subIndexed( prefix ).values() )
		{
			result.add( params.getMap() );
		}
		return result;
	}

	/** Скрипт открытия доступа: параметры - ip и атрибуты. */
	public String getLoginScript()
	{
		return setup.get( "script.login", null );
	}

	/** Скрипт закрытия доступа: параметр - ip. */
	public String getLogoutScript()
	{
		return setup.get( "script.logout", null );
	}

	/** Скрипт при старте агента. */
	public String getInitScript()
	{
		return setup.get( "script.init", null );
	}

	/** Скрипт счётчиков: строки "ip\tвходящие\tисходящие". */
	public String getIpCountScript()
	{
		return setup.get( "script.ipcount", null );
	}

	/** Отправлять на RADIUS-сервер промежуточные пакеты учёта. */
	public boolean isSendRadiusUpdates()
	{
		return setup.getInt( "radius.send.updates", 0 ) > 0;
	}
}
