/*
 * Loads dynamic classes through a new DatabaseClassLoader on each cache miss and caches the result
 * by name. Subclasses can make later lookups see new versions by flushing that cache from the
 * listeners they register in addListeners. One process-wide manager is chosen lazily: whatever
 * setInstance stored before the first getInstance call is used, otherwise a ReadOnlyClassManager
 * over the context class loader. newInstance builds an object from the currently cached class
 * once. newProxyInstance instead returns a proxy that looks the class up on every call and
 * replaces its backing object whenever the class changes.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Класс, который должен подставлять самую последнюю версию класса из БД.
 */
public abstract class DynamicClassManager
	extends BGLogger
{
	/**
	 * Read only once, by InstanceHolder's static initializer. setInstance calls made after the
	 * first getInstance do not change the manager that getInstance returns.
	 */
	private static DynamicClassManager instanceToInit;

	private static class InstanceHolder
	{
		static volatile DynamicClassManager instance;

		/**
		 * Runs on first access to InstanceHolder, which is the first getInstance call. The JVM's
		 * class initialization makes this selection lazy and happen exactly once.
		 */
		static
		{
			if( instanceToInit != null )
			{
				instance = instanceToInit;
			}
			else
			{
				instance = new ReadOnlyClassManager( Thread.currentThread().getContextClassLoader() );
			}
		}
	}

	public static void setInstance( DynamicClassManager manager )
	{
		instanceToInit = manager;
	}

	public static DynamicClassManager getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Keyed by class name. A hit skips loading entirely, so a cached class keeps being served
	 * until flushLoadedClassCache clears it.
	 */
	private ConcurrentHashMap<String, Class<?>> loadedClasses = new ConcurrentHashMap<>();

	protected void addLoadedClass( String className, Class<?> clazz )
	{
		loadedClasses.put( className, clazz );
	}

	protected void flushLoadedClassCache()
	{
		loadedClasses.clear();
	}

	protected ClassLoader parentClassLoader;

	/**
	 * addListeners runs from this constructor, before any subclass field initializers have run. A
	 * BGException thrown there is logged, and the manager is still created.
	 */
	protected DynamicClassManager( ClassLoader parentClassLoader )
	{
		this.parentClassLoader = parentClassLoader;
		try
		{
			addListeners();
		}
		catch( BGException ex )
		{
			logError( ex );
		}
	}

	/**
	 * Метод должен реализовать оповещение менеджера об изменении классов.
	 * Сам метод нужно вызывать только в конструкторе класса.
	 *
	 * @throws BGException  возникается если произошла ошибка при подписке на какое-либо событие.
	 */
	protected abstract void addListeners() throws BGException;

	public Class<?> loadClass( String className ) throws ClassNotFoundException
	{
		Class<?> loaded  = loadedClasses.get( className );

		if( loaded == null )
		{
			// Each miss uses a new loader. After a flush, the same name therefore yields a
			// distinct Class object from earlier loads.
			loaded = new DatabaseClassLoader( parentClassLoader ).loadClass( className );
			addLoadedClass( className, loaded );
		}

		return loaded;
	}

	@SuppressWarnings("unchecked")
	public final <T> T newProxyInstance( Class<T> interfaceClass, String implClassName )
	{
		UpdatingInvocationHandler handler = new UpdatingInvocationHandler( implClassName );
		// The proxy is defined in the interface's own loader, so it stays usable across reloads
		// while the handler resolves the implementation on every call.
		return (T) Proxy.newProxyInstance( interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass }, handler );
	}

	@SuppressWarnings("unchecked")
	public final <T> T newInstance( Class<T> interfaceClass, String implClassName )
		throws BGException
	{
		try
		{
			// The result is not checked against interfaceClass here. Any failure, such as a
			// missing public no-arg constructor, is wrapped in BGException.
			return (T) loadClass( implClassName ).getConstructor().newInstance();
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
	}

	public final <T> T newInstance( Class<T> interfaceClass, String implClassName, Class<?>[] types, Object[] initargs )
		throws BGException
	{
		try
		{
			// asSubclass throws ClassCastException if the implementation does not extend or
			// implement interfaceClass, and that exception is wrapped like any other failure.
			Class<? extends T> clazz = loadClass( implClassName ).asSubclass( interfaceClass );
			Constructor<? extends T> constructor = clazz.getConstructor( types );
			return constructor.newInstance( initargs );
		}
		catch( InvocationTargetException ex )
		{
			throw new BGException( ex );
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Holds one backend object per proxy. The object is created on the first call and kept until
	 * loadClass returns a different Class.
	 */
	private class UpdatingInvocationHandler
		implements InvocationHandler
	{
		private String backendClassName;
		private Object backend;

		public UpdatingInvocationHandler( String className )
		{
			this.backendClassName = className;
		}

		@Override
		public Object invoke( Object proxy, Method method, Object[] args )
			throws Throwable
		{
			Class<?> clz = loadClass( backendClassName );
			// Class identity detects reloads: after a flush, loadClass returns a new Class, so a
			// fresh backend is built with its no-arg constructor and any state held by the old one
			// is dropped.
			if( backend == null || backend.getClass() != clz )
			{
				backend = clz.getConstructor().newInstance();
			}
			// A method named instanceOf is answered here by testing the backend against the Class
			// in args[0]. The proxy object itself is never an instance of the implementation
			// class.
			if( "instanceOf".equals( method.getName() ) )
			{
				Class<?> clazz = (Class<?>)args[0];
				return clazz.isInstance( backend );
			}
			else
			{
				try
				{
					return method.invoke( backend, args );
				}
				catch( InvocationTargetException ex )
				{
					// Unwrapping makes callers see the backend's own exception, as with a direct
					// call.
					throw ex.getCause();
				}
			}
		}
	}
}
