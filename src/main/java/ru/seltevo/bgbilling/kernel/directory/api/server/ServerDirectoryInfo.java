package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Id;

/**
 * Серверное описание справочника: класс DAO, реализующего {@link Directory} для бина,
 * версии и кеши по модулям, событие изменения.
 * <p>
 * DAO ищется по имени: пакет бина с заменой ".common." на ".server." и имя бина с суффиксом "Dao"
 * (например, kernel.bgsecure.common.bean.UserInfo - kernel.bgsecure.server.bean.UserInfoDao).
 * Конструктор DAO - (Connection, int moduleId) или (Connection).
 */
class ServerDirectoryInfo<K extends Id>
{
	private static final ConcurrentMap<Class<?>, ServerDirectoryInfo<?>> INFO_MAP = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	static <K extends Id> ServerDirectoryInfo<K> getInstance( Class<K> clazz )
		throws BGException
	{
		ServerDirectoryInfo<K> result = (ServerDirectoryInfo<K>)INFO_MAP.get( clazz );
		if( result == null )
		{
			ServerDirectoryInfo<K> newResult = new ServerDirectoryInfo<>( clazz );
			ServerDirectoryInfo<K> oldResult = (ServerDirectoryInfo<K>)INFO_MAP.putIfAbsent( clazz, newResult );
			result = oldResult == null ? newResult : oldResult;
		}
		return result;
	}

	final Class<K> clazz;
	private final Constructor<?> daoConstructor;
	private final boolean daoWithModule;
	private final Class<? extends DirectoryItemModifiedEvent<?>> eventClass;

	private final ConcurrentMap<Integer, AtomicLong> versionMap = new ConcurrentHashMap<>();
	private final ConcurrentMap<Integer, CachedDirectory<K>> cacheMap = new ConcurrentHashMap<>();

	private ServerDirectoryInfo( Class<K> clazz )
		throws BGException
	{
		this.clazz = clazz;

		DirectoryItem directoryItem = clazz.getAnnotation( DirectoryItem.class );
		this.eventClass = directoryItem != null && directoryItem.eventClass() != DirectoryItem.NoEvent.class ? directoryItem.eventClass() : null;

		String packageName = clazz.getPackage().getName();
		String daoClassName = packageName.replace( ".common.", ".server." ) + "." + clazz.getSimpleName() + "Dao";

		Class<?> daoClass;
		try
		{
			daoClass = Class.forName( daoClassName, true, clazz.getClassLoader() );
		}
		catch( ClassNotFoundException e )
		{
			throw new BGException( "Не найден DAO справочника " + clazz.getName() + ": " + daoClassName );
		}

		if( !Directory.class.isAssignableFrom( daoClass ) )
		{
			throw new BGException( "Класс " + daoClassName + " не реализует Directory" );
		}

		Constructor<?> constructor = null;
		boolean withModule = false;
		try
		{
			constructor = daoClass.getConstructor( Connection.class, int.class );
			withModule = true;
		}
		catch( NoSuchMethodException e )
		{
			try
			{
				constructor = daoClass.getConstructor( Connection.class );
			}
			catch( NoSuchMethodException e1 )
			{
				throw new BGException( "Нет конструктора (Connection[, int]) в " + daoClassName );
			}
		}

		this.daoConstructor = constructor;
		this.daoWithModule = withModule;

		if( eventClass != null )
		{
			listen();
		}
	}

	/**
	 * Справочник меняют и в обход его представлений (например, действие, публикующее событие
	 * изменения без значений): по событию изменения кеш модуля события сбрасывается и версия
	 * увеличивается, следующее обращение читает справочник заново.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void listen()
	{
		try
		{
			EventProcessor.getInstance().addListener( (EventListener<DirectoryItemModifiedEvent<?>>)( event, ctx ) -> {
				cacheMap.remove( event.getModuleId() );
				getVersion( event.getModuleId() ).incrementAndGet();
			}, (Class)eventClass );
		}
		catch( Exception e )
		{
			LogManager.getLogger( ServerDirectoryInfo.class ).error( "Справочник " + clazz.getName() + " не следит за событием изменения", e );
		}
	}

	/**
	 * Новый экземпляр DAO справочника на соединении.
	 */
	@SuppressWarnings("unchecked")
	Directory<K> newService( Connection con, int moduleId )
		throws BGException
	{
		try
		{
			if( daoWithModule )
			{
				return (Directory<K>)daoConstructor.newInstance( con, moduleId );
			}
			return (Directory<K>)daoConstructor.newInstance( con );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Счётчик версии справочника в модуле; увеличивается при каждом изменении.
	 */
	AtomicLong getVersion( int moduleId )
	{
		return versionMap.computeIfAbsent( moduleId, k -> new AtomicLong( 1 ) );
	}

	/**
	 * Общий кеш справочника в модуле, связанный с его счётчиком версии.
	 */
	CachedDirectory<K> getCache( int moduleId )
	{
		return cacheMap.computeIfAbsent( moduleId, k -> new CachedDirectory<K>( getVersion( moduleId ) ) );
	}

	/**
	 * Событие изменения элемента или null, если у бина событие не задано.
	 */
	DirectoryItemModifiedEvent<?> newModifiedEvent( int moduleId, int userId, K oldValue, K newValue )
		throws BGException
	{
		if( eventClass == null )
		{
			return null;
		}

		for( Constructor<?> constructor : eventClass.getConstructors() )
		{
			Class<?>[] types = constructor.getParameterTypes();
			if( types.length == 4 && types[0] == int.class && types[1] == int.class )
			{
				try
				{
					return (DirectoryItemModifiedEvent<?>)constructor.newInstance( moduleId, userId, oldValue, newValue );
				}
				catch( Exception e )
				{
					throw new BGException( e );
				}
			}
		}

		throw new BGException( "Нет конструктора (int, int, old, new) в " + eventClass.getName() );
	}
}
