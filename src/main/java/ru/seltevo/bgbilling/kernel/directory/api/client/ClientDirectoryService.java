package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Справочник поверх порта веб-сервиса: вызывает методы &lt;bean&gt;Get/List/Update/Delete,
 * найденные в {@link ClientDirectoryInfo}. Отсутствующий метод даёт null (пустой список)
 * или UnsupportedOperationException для изменений.
 */
class ClientDirectoryService<K extends Id>
	implements Directory<K>
{
	private final Object port;
	private final Method methodGet;
	private final Method methodGetByTitle;
	private final Method methodList;
	private final Object[] methodListArgs;
	private final Method methodUpdate;
	private final Method methodDelete;

	public ClientDirectoryService( Object port, Method methodGet, Method methodGetByTitle, Method methodList, Object[] methodListArgs,
		Method methodUpdate, Method methodDelete )
	{
		this.port = port;
		this.methodGet = methodGet;
		this.methodGetByTitle = methodGetByTitle;
		this.methodList = methodList;
		this.methodListArgs = methodListArgs;
		this.methodUpdate = methodUpdate;
		this.methodDelete = methodDelete;
	}

	private Object invoke( Method method, Object... args )
		throws BGException
	{
		try
		{
			return method.invoke( port, args );
		}
		catch( InvocationTargetException e )
		{
			Throwable cause = e.getCause();
			if( cause instanceof BGException )
			{
				throw (BGException)cause;
			}
			throw new BGException( cause );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public K get( int id )
		throws BGException
	{
		if( methodGet == null )
		{
			return null;
		}
		return (K)invoke( methodGet, id );
	}

	@Override
	@SuppressWarnings("unchecked")
	public K get( String title )
		throws BGException
	{
		if( methodGetByTitle == null )
		{
			return null;
		}
		return (K)invoke( methodGetByTitle, title );
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<K> list()
		throws Exception
	{
		if( methodList == null )
		{
			return Collections.emptyList();
		}
		List<K> result = (List<K>)invoke( methodList, methodListArgs );
		return result != null ? result : Collections.<K> emptyList();
	}

	@Override
	public void update( K value )
		throws Exception
	{
		if( methodUpdate == null )
		{
			throw new UnsupportedOperationException( "Изменение справочника не поддерживается" );
		}
		Object result = invoke( methodUpdate, value );
		// сервер возвращает код записи (новой - только что выданный)
		if( result instanceof Number )
		{
			value.setId( ((Number)result).intValue() );
		}
	}

	@Override
	public int delete( int id )
		throws Exception
	{
		if( methodDelete == null )
		{
			throw new UnsupportedOperationException( "Удаление из справочника не поддерживается" );
		}
		Object result = invoke( methodDelete, id );
		return result instanceof Number ? ((Number)result).intValue() : 1;
	}
}
