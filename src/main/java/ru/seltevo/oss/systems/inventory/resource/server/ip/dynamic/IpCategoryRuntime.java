package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.List;

import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

/**
 * Категория IP-ресурсов для выдачи адресов: ресурсы категории и дочерние категории. Ресурсы
 * категории просматриваются раньше дочерних категорий.
 */
public class IpCategoryRuntime
{
	final int id;
	private final IpCategoryRuntime[] children;
	private final IpResourceRuntime[] ipResources;

	public IpCategoryRuntime( int id, IpCategoryRuntime[] children, IpResourceRuntime[] ipResources )
	{
		this.id = id;
		this.children = children;
		this.ipResources = ipResources;
	}

	public IpResourceRuntime[] getIpResources()
	{
		return ipResources;
	}

	/**
	 * Резервирует до max адресов на timeout мс, добавляя резервы в list.
	 *
	 * @return сколько адресов ещё осталось зарезервировать
	 */
	public int reserve( List<IpResourceReserve> list, final long millis, long timeout, int max )
	{
		for( IpResourceRuntime resource : ipResources )
		{
			if( max <= 0 )
			{
				return max;
			}
			max = resource.reserve( list, millis, timeout, max );
		}
		for( IpCategoryRuntime child : children )
		{
			if( max <= 0 )
			{
				return max;
			}
			max = child.reserve( list, millis, timeout, max );
		}
		return max;
	}

	/**
	 * Резервирует один адрес на timeout мс в действующем сейчас ресурсе.
	 *
	 * @return резерв или null, если свободных адресов нет
	 */
	public IpResourceReserve reserve( long timeout )
	{
		final long now = System.currentTimeMillis();
		for( IpResourceRuntime resource : ipResources )
		{
			if( resource.checkPeriod( now ) )
			{
				IpResourceReserve result = resource.reserve( timeout );
				if( result != null )
				{
					return result;
				}
			}
		}
		for( IpCategoryRuntime child : children )
		{
			IpResourceReserve result = child.reserve( timeout );
			if( result != null )
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Код ресурса категории (или дочерней категории), которому принадлежит адрес в момент millis;
	 * -1, если такого ресурса нет.
	 */
	public int getIpResourceId( final byte[] address, final long millis )
	{
		for( IpResourceRuntime resource : ipResources )
		{
			if( resource.isCoincide( address, millis ) )
			{
				return resource.id;
			}
		}
		for( IpCategoryRuntime child : children )
		{
			int result = child.getIpResourceId( address, millis );
			if( result > 0 )
			{
				return result;
			}
		}
		return -1;
	}

	public long getSize()
	{
		long result = 0;
		for( IpResourceRuntime resource : ipResources )
		{
			result += resource.getSize();
		}
		for( IpCategoryRuntime child : children )
		{
			result += child.getSize();
		}
		return result;
	}

	public long getOccupiedCount()
	{
		long result = 0;
		for( IpResourceRuntime resource : ipResources )
		{
			result += resource.getOccupiedCount();
		}
		for( IpCategoryRuntime child : children )
		{
			result += child.getOccupiedCount();
		}
		return result;
	}

	public long getReservedCount()
	{
		long result = 0;
		for( IpResourceRuntime resource : ipResources )
		{
			result += resource.getReservedCount();
		}
		for( IpCategoryRuntime child : children )
		{
			result += child.getReservedCount();
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "IpCategoryRuntime[id=" + id + "; resources=" + ipResources.length + "; children=" + children.length + "]";
	}
}
