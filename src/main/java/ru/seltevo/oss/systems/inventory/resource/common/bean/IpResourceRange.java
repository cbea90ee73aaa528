package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigInteger;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;

/**
 * Свободный диапазон адресов IP-ресурса.
 */
public class IpResourceRange
{
	private int ipResourceId;
	private byte[] addressFrom;
	private byte[] addressTo;

	public IpResourceRange()
	{
	}

	public IpResourceRange( int ipResourceId, byte[] addressFrom, byte[] addressTo )
	{
		this.ipResourceId = ipResourceId;
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
	}

	@XmlAttribute
	public int getIpResourceId()
	{
		return ipResourceId;
	}

	public void setIpResourceId( int ipResourceId )
	{
		this.ipResourceId = ipResourceId;
	}

	public byte[] getAddressFrom()
	{
		return addressFrom;
	}

	public void setAddressFrom( byte[] addressFrom )
	{
		this.addressFrom = addressFrom;
	}

	public byte[] getAddressTo()
	{
		return addressTo;
	}

	public void setAddressTo( byte[] addressTo )
	{
		this.addressTo = addressTo;
	}

	@Override
	public String toString()
	{
		return IpAddress.toString( addressFrom ) + "-" + IpAddress.toString( addressTo );
	}

	/**
	 * Добавляет в result свободные (не занятые подписками) диапазоны ресурса по range адресов
	 * (range &lt;= 0 - свободный промежуток целиком), не более max. Если filter задан, диапазон
	 * должен начинаться с адреса, запись которого начинается с filter.
	 *
	 * @param subscriptionList подписки на адреса ресурса в нужный период
	 */
	public static void newIpRangeList( IpResource resource, List<IpResourceSubscription> subscriptionList, String filter, int range, int max,
									   List<IpResourceRange> result )
	{
		if( max <= 0 || resource.getAddressFrom() == null || resource.getAddressTo() == null )
		{
			return;
		}

		final int length = resource.getAddressFrom().length;
		final BigInteger from = IpResourceNet.toBigInteger( resource.getAddressFrom() );
		final BigInteger to = IpResourceNet.toBigInteger( resource.getAddressTo() );
		final BigInteger step = range > 0 ? BigInteger.valueOf( range ) : null;

		BigInteger gapStart = from;
		for( BigInteger[] occupied : IpResourceNet.occupiedIntervals( subscriptionList, length, from, to ) )
		{
			if( addGap( resource.getId(), length, gapStart, occupied[0].subtract( BigInteger.ONE ), step, filter, max, result ) )
			{
				return;
			}
			gapStart = occupied[1].add( BigInteger.ONE );
		}
		addGap( resource.getId(), length, gapStart, to, step, filter, max, result );
	}

	/**
	 * @return true, если набрано max диапазонов
	 */
	private static boolean addGap( int ipResourceId, int length, BigInteger start, BigInteger end, BigInteger step, String filter, int max,
								   List<IpResourceRange> result )
	{
		while( start.compareTo( end ) <= 0 )
		{
			if( result.size() >= max )
			{
				return true;
			}
			BigInteger last = step == null ? end : start.add( step ).subtract( BigInteger.ONE );
			if( last.compareTo( end ) > 0 )
			{
				break;
			}
			byte[] addressFrom = IpResourceNet.toBytes( start, length );
			if( Utils.isBlankString( filter ) || IpAddress.toString( addressFrom ).startsWith( filter.trim() ) )
			{
				result.add( new IpResourceRange( ipResourceId, addressFrom, IpResourceNet.toBytes( last, length ) ) );
			}
			start = last.add( BigInteger.ONE );
		}
		return result.size() >= max;
	}
}
