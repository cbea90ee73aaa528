package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Загрузчик классов динамического кода из БД (таблица script_classes).
 * Сначала класс ищется у родительского загрузчика, затем в БД.
 */
public class DatabaseClassLoader
	extends ClassLoader
{
	public DatabaseClassLoader( ClassLoader parent )
	{
		super( parent );
	}

	@Override
	protected Class<?> findClass( String name )
		throws ClassNotFoundException
	{
		byte[] data;
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			data = new DynamicCodeDao( con ).getClassData( name );
		}
		catch( ClassNotFoundException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ClassNotFoundException( name, ex );
		}

		if( data == null )
		{
			throw new ClassNotFoundException( name );
		}

		return defineClass( name, data, 0, data.length );
	}
}
