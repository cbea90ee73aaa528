package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш строк для устранения дублей одинаковых строк в памяти (например, названий, читаемых из БД).
 * При переполнении кэш очищается.
 */
public class StringCache
{
	private final int maxSize;
	private final ConcurrentHashMap<String, String> map;

	public StringCache( int maxSize )
	{
		this.maxSize = Math.max( 1, maxSize );
		this.map = new ConcurrentHashMap<String, String>( Math.min( this.maxSize, 1024 ) );
	}

	/**
	 * Экземпляр строки из кэша, равный value (value, если такой еще не было).
	 */
	public String intern( String value )
	{
		if( value == null )
		{
			return null;
		}
		String result = map.get( value );
		if( result != null )
		{
			return result;
		}
		if( map.size() >= maxSize )
		{
			map.clear();
		}
		result = map.putIfAbsent( value, value );
		return result != null ? result : value;
	}
}
