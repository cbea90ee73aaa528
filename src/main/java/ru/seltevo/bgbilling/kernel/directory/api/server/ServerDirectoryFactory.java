package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Создание серверных представлений справочников.
 */
public class ServerDirectoryFactory
{
	/**
	 * Справочник с изменением; при изменении увеличивается версия и (если context не null)
	 * после коммита публикуется событие изменения.
	 *
	 * @param context контекст сервера (для события изменения), может быть null
	 * @param clazz класс бина
	 * @param con соединение
	 * @param moduleId код модуля
	 * @param cached использовать общий кеш модуля
	 */
	public static <K extends Id> Directory<K> newDirectory( ServerContext context, Class<K> clazz, Connection con, int moduleId, boolean cached )
		throws BGException
	{
		ServerDirectoryInfo<K> info = ServerDirectoryInfo.getInstance( clazz );
		Directory<K> service = info.newService( con, moduleId );
		if( context == null )
		{
			return new ContextFreeView<>( info, moduleId, service, cached );
		}
		if( cached )
		{
			return new CachedServerDirectoryView<>( context, info, moduleId, service, true );
		}
		return new ServerDirectoryView<>( context, info, moduleId, service );
	}

	/**
	 * Справочник только для чтения; тип элементов может быть задан общим предком класса бина.
	 */
	@SuppressWarnings("unchecked")
	public static <K extends Id> Directory<K> newUnmodifiableDirectory( Class<? extends K> clazz, Connection con, int moduleId, boolean cached )
		throws BGException
	{
		final Directory<K> directory = newDirectory( null, (Class<K>)clazz, con, moduleId, cached );
		return new Directory<K>()
		{
			@Override
			public K get( int id )
				throws BGException
			{
				return directory.get( id );
			}

			@Override
			public K get( String title )
				throws BGException
			{
				return directory.get( title );
			}

			@Override
			public List<K> list()
				throws Exception
			{
				return directory.list();
			}

			@Override
			public void update( K value )
				throws Exception
			{
				throw new UnsupportedOperationException( "Справочник только для чтения" );
			}

			@Override
			public int delete( int id )
				throws Exception
			{
				throw new UnsupportedOperationException( "Справочник только для чтения" );
			}
		};
	}

	/**
	 * Текущая версия справочника в модуле.
	 */
	public static long getVersion( Class<? extends Id> clazz, int moduleId )
		throws BGException
	{
		return ServerDirectoryInfo.getInstance( clazz ).getVersion( moduleId ).get();
	}

	/**
	 * Представление без контекста сервера: изменения увеличивают версию, события не публикуются.
	 */
	private static class ContextFreeView<K extends Id>
		implements Directory<K>
	{
		private final ServerDirectoryInfo<K> info;
		private final int moduleId;
		private final Directory<K> service;
		private final boolean cached;

		ContextFreeView( ServerDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached )
		{
			this.info = info;
			this.moduleId = moduleId;
			this.service = service;
			this.cached = cached;
		}

		@Override
		public K get( int id )
			throws BGException
		{
			if( cached )
			{
				try
				{
					return info.getCache( moduleId ).get( service, id );
				}
				catch( BGException e )
				{
					throw e;
				}
				catch( Exception e )
				{
					throw new BGException( e );
				}
			}
			return service.get( id );
		}

		@Override
		public K get( String title )
			throws BGException
		{
			return cached ? info.getCache( moduleId ).get( service, title ) : service.get( title );
		}

		@Override
		public List<K> list()
			throws Exception
		{
			return cached ? info.getCache( moduleId ).list( service ) : service.list();
		}

		@Override
		public void update( K value )
			throws Exception
		{
			if( cached )
			{
				info.getCache( moduleId ).update( service, value );
			}
			else
			{
				service.update( value );
				info.getVersion( moduleId ).incrementAndGet();
			}
		}

		@Override
		public int delete( int id )
			throws Exception
		{
			if( cached )
			{
				return info.getCache( moduleId ).delete( service, id );
			}
			int result = service.delete( id );
			info.getVersion( moduleId ).incrementAndGet();
			return result;
		}
	}
}
