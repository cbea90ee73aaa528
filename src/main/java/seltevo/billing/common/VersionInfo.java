package seltevo.billing.common;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Сведения о версии сборки компонента (ядра, клиента, модуля, плагина).
 * Читаются из ресурса build_&lt;имя&gt;.properties в classpath с ключами
 * version, build.number, build.time. Имя "~" означает ядро (kernel).
 * Для компонента без такого ресурса все значения - пустые строки.
 */
public class VersionInfo
{
	private static final Map<String, VersionInfo> CACHE = new ConcurrentHashMap<String, VersionInfo>();

	private final String name;
	private final String version;
	private final String buildNumber;
	private final String buildTime;

	private VersionInfo( String name, String version, String buildNumber, String buildTime )
	{
		this.name = name;
		this.version = version;
		this.buildNumber = buildNumber;
		this.buildTime = buildTime;
	}

	/**
	 * Сведения о версии компонента с указанным именем.
	 */
	public static VersionInfo getVersionInfo( String name )
	{
		final String key = name == null || "~".equals( name ) ? "kernel" : name;
		return CACHE.computeIfAbsent( key, VersionInfo::load );
	}

	private static VersionInfo load( String name )
	{
		Properties properties = new Properties();
		ClassLoader classLoader = VersionInfo.class.getClassLoader();
		try( InputStream is = classLoader != null ? classLoader.getResourceAsStream( "build_" + name + ".properties" ) : null )
		{
			if( is != null )
			{
				properties.load( is );
			}
		}
		catch( Exception ex )
		{
			// сведения о версии не обязательны
		}
		return new VersionInfo( name,
			properties.getProperty( "version", "" ).trim(),
			properties.getProperty( "build.number", "" ).trim(),
			properties.getProperty( "build.time", "" ).trim() );
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Номер версии, например "9.2".
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Номер сборки.
	 */
	public String getBuildNumber()
	{
		return buildNumber;
	}

	/**
	 * Время сборки в формате dd.MM.yyyy HH:mm:ss.
	 */
	public String getBuildTime()
	{
		return buildTime;
	}

	/**
	 * Версия для показа: версия, номер и время сборки.
	 */
	public String getVersionString()
	{
		StringBuilder sb = new StringBuilder( version );
		if( buildNumber.length() > 0 )
		{
			sb.append( " build " ).append( buildNumber );
		}
		if( buildTime.length() > 0 )
		{
			sb.append( " / " ).append( buildTime );
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return name + " " + getVersionString();
	}
}
