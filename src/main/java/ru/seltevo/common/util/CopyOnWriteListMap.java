package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Потокобезопасная карта ключ - список значений. Список ключа при каждом изменении
 * заменяется новой копией, поэтому полученные списки можно читать без блокировок.
 */
public class CopyOnWriteListMap<K, V>
{
	private final ConcurrentHashMap<K, List<V>> map;
	private final int listCapacity;

	/**
	 * @param initialCapacity начальная емкость карты
	 * @param listCapacity начальная емкость списка значений ключа
	 */
	public CopyOnWriteListMap( int initialCapacity, int listCapacity )
	{
		this.map = new ConcurrentHashMap<K, List<V>>( initialCapacity );
		this.listCapacity = Math.max( 1, listCapacity );
	}

	/**
	 * Добавляет значение в список ключа.
	 */
	public void add( K key, V value )
	{
		map.compute( key, ( k, list ) -> {
			List<V> result = new ArrayList<V>( list != null ? Math.max( listCapacity, list.size() + 1 ) : listCapacity );
			if( list != null )
			{
				result.addAll( list );
			}
			result.add( value );
			return Collections.unmodifiableList( result );
		} );
	}

	/**
	 * Удаляет значение из списка ключа (пустой список удаляется вместе с ключом).
	 * 
	 * @return true, если значение было в списке
	 */
	public boolean remove( K key, V value )
	{
		final boolean[] removed = { false };
		map.computeIfPresent( key, ( k, list ) -> {
			List<V> result = new ArrayList<V>( list );
			removed[0] = result.remove( value );
			if( !removed[0] )
			{
				return list;
			}
			return result.isEmpty() ? null : Collections.unmodifiableList( result );
		} );
		return removed[0];
	}

	/**
	 * Список значений ключа (неизменяемый) или null.
	 */
	public List<V> get( K key )
	{
		return map.get( key );
	}

	/**
	 * Удаляет ключ со всеми значениями.
	 * 
	 * @return список значений ключа или null
	 */
	public List<V> remove( K key )
	{
		return map.remove( key );
	}
}
