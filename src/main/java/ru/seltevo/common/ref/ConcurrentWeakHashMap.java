package ru.seltevo.common.ref;

/**
 * Потокобезопасная Map со слабыми ссылками на ключи: запись удаляется, когда на ключ не
 * остается других ссылок.
 */
public class ConcurrentWeakHashMap<K, V>
	extends ConcurrentReferenceHashMap<K, V>
{
	public ConcurrentWeakHashMap()
	{
		super( ReferenceType.WEAK, ReferenceType.STRONG );
	}

	public ConcurrentWeakHashMap( int initialCapacity )
	{
		super( initialCapacity, ReferenceType.WEAK, ReferenceType.STRONG );
	}
}
