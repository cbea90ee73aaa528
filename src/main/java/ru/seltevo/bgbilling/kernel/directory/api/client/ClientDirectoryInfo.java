/*
 * Describes one directory bean class on the client side: from the bean's DirectoryItem annotation
 * it finds the web-service interface and looks up that service's get, get-by-title, list, update
 * and delete methods by reflection. getInstance keeps one shared instance per bean class.
 * newService binds the found methods to a service port for a module. getCache hands out a
 * per-module CachedDirectory that is rebuilt whenever the server reports a different version.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSLinkedClient;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.model.Id;

class ClientDirectoryInfo<K extends Id>
{
	/**
	 * Two threads can both build an instance on a miss, but putIfAbsent stores only the first, and
	 * both callers return that stored one.
	 */
	public static <K extends Id> ClientDirectoryInfo<K> getInstance(Class<K> clazz)
		throws BGException
	{
		@SuppressWarnings("unchecked")
		ClientDirectoryInfo<K> result = (ClientDirectoryInfo<K>) DIRECTORY_INFO_MAP.get(clazz);
		if (result == null)
		{
			ClientDirectoryInfo<K> newResult = new ClientDirectoryInfo<>(clazz);
			@SuppressWarnings("unchecked")
			ClientDirectoryInfo<K> oldResult = (ClientDirectoryInfo<K>) DIRECTORY_INFO_MAP.putIfAbsent(clazz, newResult);
			result = oldResult == null ? newResult : oldResult;
		}
		return result;
	}

	private static final ConcurrentMap<Class<?>, ClientDirectoryInfo<?>> DIRECTORY_INFO_MAP = new ConcurrentHashMap<>();

	final Class<K> clazz;
	final Class<?> serviceClass;

	/**
	 * Each method field stays null when the service has no matching method.
	 */
	private final Method methodGet;
	private final Method methodGetByTitle;
	private final Method methodList;
	private final Object[] methodListArgs;
	private final Method methodUpdate;
	private final Method methodDelete;

	/**
	 * Shared empty argument array, used when the list method takes no parameters.
	 */
	private static final Object[] nilArgs = new Object[0];

	private ClientDirectoryInfo(Class<K> clazz)
		throws BGException
	{
		this.clazz = clazz;

		DirectoryItem directoryItem = clazz.getAnnotation(DirectoryItem.class);
		if (directoryItem == null)
			throw new IllegalArgumentException("Annotation DirectoryItem not found in bean!");
		serviceClass = directoryItem.serviceClass();
		// Object.class is treated as "no service class given".
		if (serviceClass == Object.class)
			throw new IllegalArgumentException("Service class is undefined!");

		String deletePrefix = directoryItem.deletePrefix();

		// The method prefix is the simple class name with deletePrefix.length() characters cut off
		// and its first letter lower-cased; for example a class "XItem" with prefix "X" gives
		// "item", and so "itemGet", "itemList" and so on.
		String bean = clazz.getSimpleName();
		bean = bean.substring(deletePrefix.length());
		bean = bean.substring(0, 1).toLowerCase() + bean.substring(1);

		Method methodGet = null;
		Method methodGetByTitle = null;
		Method methodList = null;
		Object[] methodListArgs = nilArgs;
		Method methodUpdate = null;
		Method methodDelete = null;

		try
		{
			methodGet = serviceClass.getMethod(bean + "Get", int.class);
		}
		catch (NoSuchMethodException e)
		{
			// Спокойно игнорируем отсутствие метода, там и так null
		}
		catch (Exception ex)
		{
			// Any other lookup failure is shown in an error dialog, the field stays null, and
			// construction goes on.
			ClientUtils.showErrorMessageDialog(ex);
		}
		try
		{
			methodGetByTitle = serviceClass.getMethod(bean + "Get", String.class);
		}
		catch (NoSuchMethodException e)
		{
			// Спокойно игнорируем отсутствие метода, там и так null
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		try
		{
			String methodName = bean + "List";
			try
			{
				// A no-argument list method is preferred; otherwise any public method with that
				// name is taken, and the last one found wins, first on the service class and then
				// on its superclass.
				methodList = serviceClass.getMethod(methodName);
			}
			catch (NoSuchMethodException e)
			{
				for (Method m : serviceClass.getMethods())
				{
					if (methodName.equals(m.getName()))
						methodList = m;
				}
				if (methodList == null)
				{
					for (Method m : serviceClass.getSuperclass().getMethods())
					{
						if (methodName.equals(m.getName()))
							methodList = m;
					}
				}
				if (methodList == null)
					throw e;
			}
			Class<?>[] parameterTypes = methodList.getParameterTypes();
			if (parameterTypes.length > 0)
			{
				// Method.invoke rejects null for a primitive parameter, so int, long, float,
				// double and boolean get boxed zero or false values; other parameters get null.
				methodListArgs = new Object[parameterTypes.length];
				for (int i = 0; i < parameterTypes.length; i++)
				{
					Class<?> parameterType = parameterTypes[i];
					if (int.class.equals(parameterType))
						methodListArgs[i] = 0;
					else if (long.class.equals(parameterType))
						methodListArgs[i] = 0L;
					else if (float.class.equals(parameterType))
						methodListArgs[i] = 0.0f;
					else if (double.class.equals(parameterType))
						methodListArgs[i] = 0.0;
					else if (boolean.class.equals(parameterType))
						methodListArgs[i] = false;
					else
						methodListArgs[i] = null;
				}
			}
		}
		catch (NoSuchMethodException e)
		{
			// Спокойно игнорируем отсутствие метода, там и так null
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		try
		{
			// getMethod needs exact parameter types, so the update method must take the bean class
			// itself.
			methodUpdate = serviceClass.getMethod(bean + "Update", clazz);
		}
		catch (NoSuchMethodException e)
		{
			// Спокойно игнорируем отсутствие метода, там и так null
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		try
		{
			methodDelete = serviceClass.getMethod(bean + "Delete", int.class);
		}
		catch (NoSuchMethodException e)
		{
			// Спокойно игнорируем отсутствие метода, там и так null
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		this.methodGet = methodGet;
		this.methodGetByTitle = methodGetByTitle;
		this.methodList = methodList;
		this.methodListArgs = methodListArgs;
		this.methodUpdate = methodUpdate;
		this.methodDelete = methodDelete;
	}

	/**
	 * Module id to a soft reference, so the garbage collector may drop a module's cache under
	 * memory pressure; getCache then builds a new one.
	 */
	private final ConcurrentMap<Integer, SoftReference<? extends CachedDirectory<?>>> cache = new ConcurrentHashMap<>();

	public void clearCache(int moduleId)
	{
		// The next getCache call for this module creates a fresh empty cache.
		cache.remove(moduleId);
	}

	public CachedDirectory<K> getCache(final WSLinkedClient context, final Integer moduleId) throws Exception
	{
		// The version is fetched from DirectoryService on module 0 before the lock is taken, so
		// the remote call does not hold this instance's monitor.
		final long version = context.getPort(DirectoryService.class, 0).getVersion(clazz, moduleId);

		synchronized (this)
		{
			@SuppressWarnings("unchecked")
			SoftReference<? extends CachedDirectory<K>> cacheRef = (SoftReference<? extends CachedDirectory<K>>) cache.get(moduleId);
			CachedDirectory<K> cache = cacheRef != null ? cacheRef.get() : null;
			// A new empty cache replaces a missing, reclaimed or stale one; for example, cached
			// version 3 with server version 4 gives a new cache at version 4.
			if (cache == null || cache.getVersion() != version)
			{
				cache = new CachedDirectory<>(new AtomicLong(version));
				this.cache.put(moduleId, new SoftReference<>(cache));
			}
			return cache;
		}
	}

	public long getCacheVersion(int moduleId)
	{
		@SuppressWarnings("unchecked")
		SoftReference<? extends CachedDirectory<K>> cacheRef = (SoftReference<? extends CachedDirectory<K>>) cache.get(moduleId);
		CachedDirectory<K> cache = cacheRef != null ? cacheRef.get() : null;
		// 0 is returned when there is no entry or the soft reference has been cleared; this read
		// does not take the lock.
		if (cache == null)
			return 0;
		return cache.getVersion();
	}

	public Directory<K> newService(WSLinkedClient context, int moduleId)
	{
		// The port is for the service interface at the given module, and any method not found is
		// passed on as null.
		final Object port = context.getPort(serviceClass, moduleId);
		return new ClientDirectoryService<>(
			port,
			methodGet,
			methodGetByTitle,
			methodList,
			methodListArgs,
			methodUpdate,
			methodDelete
		);
	}
}
