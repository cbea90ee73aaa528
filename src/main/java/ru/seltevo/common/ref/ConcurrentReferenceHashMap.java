package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Потокобезопасная Map, ключи и/или значения которой могут храниться по слабым или мягким
 * ссылкам: записи, ключ или значение которых собраны сборщиком мусора, удаляются из карты.
 * Ключи сравниваются по equals. Null в качестве ключа или значения не допускается.
 * 
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class ConcurrentReferenceHashMap<K, V>
	extends AbstractMap<K, V>
	implements ConcurrentMap<K, V>
{
	/**
	 * Вид ссылки: обычная, слабая (освобождается при первой сборке мусора) или мягкая
	 * (освобождается при нехватке памяти).
	 */
	public static enum ReferenceType
	{
		STRONG, WEAK, SOFT
	}

	private final ReferenceType keyType;
	private final ReferenceType valueType;
	private final ConcurrentHashMap<Object, Object> map;
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	public ConcurrentReferenceHashMap( ReferenceType keyType, ReferenceType valueType )
	{
		this( 16, keyType, valueType );
	}

	public ConcurrentReferenceHashMap( int initialCapacity, ReferenceType keyType, ReferenceType valueType )
	{
		this.keyType = keyType;
		this.valueType = valueType;
		this.map = new ConcurrentHashMap<Object, Object>( initialCapacity );
	}

	/** Ссылка, знающая запись карты, которую нужно удалить после ее очистки. */
	private interface Ref
	{
		Object getMapKey();
	}

	/** Ключ карты по ссылке: хэш и равенство по объекту ключа. */
	private static final class WeakKey<K>
		extends WeakReference<K>
		implements Ref
	{
		final int hash;

		WeakKey( K key, ReferenceQueue<Object> queue )
		{
			super( key, queue );
			this.hash = key.hashCode();
		}

		@Override
		public Object getMapKey()
		{
			return this;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object obj )
		{
			return keyEquals( this, obj );
		}
	}

	private static final class SoftKey<K>
		extends SoftReference<K>
		implements Ref
	{
		final int hash;

		SoftKey( K key, ReferenceQueue<Object> queue )
		{
			super( key, queue );
			this.hash = key.hashCode();
		}

		@Override
		public Object getMapKey()
		{
			return this;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object obj )
		{
			return keyEquals( this, obj );
		}
	}

	/** Ключ для поиска без создания ссылки. */
	private static final class LookupKey
	{
		final Object key;

		LookupKey( Object key )
		{
			this.key = key;
		}

		@Override
		public int hashCode()
		{
			return key.hashCode();
		}

		@Override
		public boolean equals( Object obj )
		{
			if( obj instanceof Reference )
			{
				return Objects.equals( key, ((Reference<?>)obj).get() );
			}
			if( obj instanceof LookupKey )
			{
				return Objects.equals( key, ((LookupKey)obj).key );
			}
			return false;
		}
	}

	private static boolean keyEquals( Reference<?> ref, Object obj )
	{
		if( ref == obj )
		{
			return true;
		}
		Object referent = ref.get();
		if( referent == null )
		{
			return false;
		}
		if( obj instanceof Reference )
		{
			return referent.equals( ((Reference<?>)obj).get() );
		}
		if( obj instanceof LookupKey )
		{
			return referent.equals( ((LookupKey)obj).key );
		}
		return false;
	}

	/** Значение по ссылке, помнящее ключ своей записи. */
	private static final class WeakValue<V>
		extends WeakReference<V>
		implements Ref
	{
		final Object mapKey;

		WeakValue( V value, Object mapKey, ReferenceQueue<Object> queue )
		{
			super( value, queue );
			this.mapKey = mapKey;
		}

		@Override
		public Object getMapKey()
		{
			return mapKey;
		}
	}

	private static final class SoftValue<V>
		extends SoftReference<V>
		implements Ref
	{
		final Object mapKey;

		SoftValue( V value, Object mapKey, ReferenceQueue<Object> queue )
		{
			super( value, queue );
			this.mapKey = mapKey;
		}

		@Override
		public Object getMapKey()
		{
			return mapKey;
		}
	}

	/**
	 * Удаляет записи, ссылки которых очищены сборщиком мусора.
	 */
	private void expunge()
	{
		Reference<?> ref;
		while( (ref = queue.poll()) != null )
		{
			Object mapKey = ((Ref)ref).getMapKey();
			if( mapKey == ref )
			{
				map.remove( mapKey );
			}
			else
			{
				map.remove( mapKey, ref );
			}
		}
	}

	private Object lookupKey( Object key )
	{
		return keyType == ReferenceType.STRONG ? key : new LookupKey( key );
	}

	private Object newMapKey( K key )
	{
		switch( keyType )
		{
			case WEAK:
				return new WeakKey<K>( key, queue );
			case SOFT:
				return new SoftKey<K>( key, queue );
			default:
				return key;
		}
	}

	private Object newMapValue( V value, Object mapKey )
	{
		switch( valueType )
		{
			case WEAK:
				return new WeakValue<V>( value, mapKey, queue );
			case SOFT:
				return new SoftValue<V>( value, mapKey, queue );
			default:
				return value;
		}
	}

	@SuppressWarnings("unchecked")
	private V value( Object mapValue )
	{
		if( mapValue == null )
		{
			return null;
		}
		if( valueType == ReferenceType.STRONG )
		{
			return (V)mapValue;
		}
		return ((Reference<V>)mapValue).get();
	}

	@SuppressWarnings("unchecked")
	private K key( Object mapKey )
	{
		if( keyType == ReferenceType.STRONG )
		{
			return (K)mapKey;
		}
		return ((Reference<K>)mapKey).get();
	}

	@Override
	public V get( Object key )
	{
		expunge();
		return value( map.get( lookupKey( key ) ) );
	}

	@Override
	public boolean containsKey( Object key )
	{
		return get( key ) != null;
	}

	@Override
	public V put( K key, V value )
	{
		Objects.requireNonNull( value );
		expunge();
		Object mapKey = newMapKey( key );
		return value( map.put( mapKey, newMapValue( value, mapKey ) ) );
	}

	@Override
	public V putIfAbsent( K key, V value )
	{
		Objects.requireNonNull( value );
		expunge();
		Object mapKey = newMapKey( key );
		Object mapValue = newMapValue( value, mapKey );
		while( true )
		{
			Object old = map.putIfAbsent( mapKey, mapValue );
			if( old == null )
			{
				return null;
			}
			V oldValue = value( old );
			if( oldValue != null )
			{
				return oldValue;
			}
			// значение собрано сборщиком мусора - заменяем запись
			if( map.replace( lookupKey( key ), old, mapValue ) )
			{
				return null;
			}
		}
	}

	@Override
	public V remove( Object key )
	{
		expunge();
		return value( map.remove( lookupKey( key ) ) );
	}

	@Override
	public boolean remove( Object key, Object value )
	{
		expunge();
		Object lookup = lookupKey( key );
		Object old = map.get( lookup );
		if( old != null && Objects.equals( value( old ), value ) )
		{
			return map.remove( lookup, old );
		}
		return false;
	}

	@Override
	public boolean replace( K key, V oldValue, V newValue )
	{
		Objects.requireNonNull( newValue );
		expunge();
		Object lookup = lookupKey( key );
		Object old = map.get( lookup );
		if( old != null && Objects.equals( value( old ), oldValue ) )
		{
			Object mapKey = newMapKey( key );
			return map.replace( lookup, old, newMapValue( newValue, mapKey ) );
		}
		return false;
	}

	@Override
	public V replace( K key, V value )
	{
		Objects.requireNonNull( value );
		expunge();
		Object mapKey = newMapKey( key );
		return value( map.replace( lookupKey( key ), newMapValue( value, mapKey ) ) );
	}

	@Override
	public void clear()
	{
		map.clear();
		expunge();
	}

	@Override
	public int size()
	{
		expunge();
		return map.size();
	}

	/**
	 * Снимок живых записей на момент вызова.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		expunge();
		Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>();
		for( Map.Entry<Object, Object> e : map.entrySet() )
		{
			K k = key( e.getKey() );
			V v = value( e.getValue() );
			if( k != null && v != null )
			{
				result.add( new SimpleImmutableEntry<K, V>( k, v ) );
			}
		}
		return result;
	}
}
