package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;

/**
 * Свободная подсеть IP-ресурса: адрес подсети, последний адрес и длина префикса.
 */
public class IpResourceNet
{
	private int ipResourceId;
	private byte[] addressFrom;
	private byte[] addressTo;
	private int mask;

	public IpResourceNet()
	{
	}

	public IpResourceNet( int ipResourceId, byte[] addressFrom, byte[] addressTo, int mask )
	{
		this.ipResourceId = ipResourceId;
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
		this.mask = mask;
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

	@XmlAttribute
	public int getMask()
	{
		return mask;
	}

	public void setMask( int mask )
	{
		this.mask = mask;
	}

	@Override
	public String toString()
	{
		return IpAddress.toString( addressFrom ) + "/" + mask;
	}

	/**
	 * Добавляет в result свободные (не пересекающиеся с подписками) подсети ресурса с длиной
	 * префикса mask, не более max. Если filter задан, запись адреса подсети должна начинаться с
	 * filter.
	 *
	 * @param subscriptionList подписки на адреса ресурса в нужный период
	 */
	public static void newIpResourceNetList( IpResource resource, List<IpResourceSubscription> subscriptionList, String filter, int mask, int max,
											 List<IpResourceNet> result )
	{
		if( max <= 0 || resource.getAddressFrom() == null || resource.getAddressTo() == null )
		{
			return;
		}

		final int length = resource.getAddressFrom().length;
		final int bits = length * 8;
		if( mask <= 0 || mask > bits )
		{
			return;
		}

		final BigInteger from = toBigInteger( resource.getAddressFrom() );
		final BigInteger to = toBigInteger( resource.getAddressTo() );
		final BigInteger size = BigInteger.ONE.shiftLeft( bits - mask );
		final List<BigInteger[]> occupiedList = occupiedIntervals( subscriptionList, length, from, to );

		BigInteger net = alignUp( from, size );
		int index = 0;
		while( result.size() < max )
		{
			BigInteger netEnd = net.add( size ).subtract( BigInteger.ONE );
			if( netEnd.compareTo( to ) > 0 )
			{
				break;
			}

			while( index < occupiedList.size() && occupiedList.get( index )[1].compareTo( net ) < 0 )
			{
				index++;
			}
			if( index < occupiedList.size() && occupiedList.get( index )[0].compareTo( netEnd ) <= 0 )
			{
				// подсеть пересекается с занятым промежутком - переходим за него
				net = alignUp( occupiedList.get( index )[1].add( BigInteger.ONE ), size );
				continue;
			}

			byte[] address = toBytes( net, length );
			if( Utils.isBlankString( filter ) || IpAddress.toString( address ).startsWith( filter.trim() ) )
			{
				result.add( new IpResourceNet( resource.getId(), address, toBytes( netEnd, length ), mask ) );
			}
			net = net.add( size );
		}
	}

	private static BigInteger alignUp( BigInteger value, BigInteger size )
	{
		BigInteger[] qr = value.divideAndRemainder( size );
		return qr[1].signum() == 0 ? value : qr[0].add( BigInteger.ONE ).multiply( size );
	}

	static BigInteger toBigInteger( byte[] address )
	{
		return new BigInteger( 1, address );
	}

	static byte[] toBytes( BigInteger value, int length )
	{
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[length];
		int copy = Math.min( bytes.length, length );
		System.arraycopy( bytes, bytes.length - copy, result, length - copy, copy );
		return result;
	}

	/**
	 * Занятые подписками промежутки адресов в пределах [from, to], упорядоченные и без
	 * пересечений.
	 */
	static List<BigInteger[]> occupiedIntervals( List<IpResourceSubscription> subscriptionList, int length, BigInteger from, BigInteger to )
	{
		List<BigInteger[]> list = new ArrayList<>();
		if( subscriptionList != null )
		{
			for( IpResourceSubscription subscription : subscriptionList )
			{
				byte[] addressFrom = subscription.getAddressFrom();
				if( addressFrom == null || addressFrom.length != length )
				{
					continue;
				}
				byte[] addressTo = subscription.getAddressTo() != null ? subscription.getAddressTo() : addressFrom;
				BigInteger start = toBigInteger( addressFrom ).max( from );
				BigInteger end = toBigInteger( addressTo ).min( to );
				if( start.compareTo( end ) <= 0 )
				{
					list.add( new BigInteger[] { start, end } );
				}
			}
		}
		list.sort( ( a, b ) -> a[0].compareTo( b[0] ) );

		List<BigInteger[]> result = new ArrayList<>( list.size() );
		for( BigInteger[] interval : list )
		{
			BigInteger[] last = result.isEmpty() ? null : result.get( result.size() - 1 );
			if( last != null && interval[0].compareTo( last[1].add( BigInteger.ONE ) ) <= 0 )
			{
				last[1] = last[1].max( interval[1] );
			}
			else
			{
				result.add( new BigInteger[] { interval[0], interval[1] } );
			}
		}
		return result;
	}
}
