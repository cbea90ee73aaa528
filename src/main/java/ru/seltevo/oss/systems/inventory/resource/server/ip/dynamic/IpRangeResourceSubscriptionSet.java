package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * Набор занятых подписками диапазонов адресов ресурса с проверкой попадания адреса в какой-либо
 * диапазон. Диапазоны хранятся упорядоченными по началу; методы потокобезопасны.
 */
public class IpRangeResourceSubscriptionSet
{
	private final List<IpResourceSubscriptionRuntime> list;

	public IpRangeResourceSubscriptionSet( List<IpResourceSubscriptionRuntime> rangeList )
	{
		list = new ArrayList<>( rangeList.size() + 4 );
		for( IpResourceSubscriptionRuntime range : rangeList )
		{
			add( range );
		}
	}

	/**
	 * Попадает ли адрес в один из диапазонов.
	 */
	public synchronized boolean contains( final IpAddress address )
	{
		final byte[] value = address.address;
		for( IpResourceSubscriptionRuntime range : list )
		{
			if( IpAddress.compare( range.getAddressFrom(), value ) > 0 )
			{
				// дальше диапазоны начинаются ещё позже
				return false;
			}
			if( IpAddress.compare( range.getAddressTo(), value ) >= 0 )
			{
				return true;
			}
		}
		return false;
	}

	public synchronized void add( final IpResourceSubscriptionRuntime range )
	{
		int index = 0;
		while( index < list.size() && IpAddress.compare( list.get( index ).getAddressFrom(), range.getAddressFrom() ) <= 0 )
		{
			index++;
		}
		list.add( index, range );
	}

	public synchronized boolean remove( final IpResourceSubscriptionRuntime range )
	{
		return list.remove( range );
	}
}
