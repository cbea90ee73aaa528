package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.util.Arrays;

/**
 * Занятый подпиской адрес или диапазон адресов IP-ресурса (addressTo == null - один адрес).
 * Равенство - по коду подписки и адресам.
 */
public class IpResourceSubscriptionRuntime
{
	public final long subscriptionId;
	private final byte[] addressFrom;
	private final byte[] addressTo;

	public IpResourceSubscriptionRuntime( long subscriptionId, byte[] addressFrom, byte[] addressTo )
	{
		this.subscriptionId = subscriptionId;
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
	}

	public byte[] getAddressFrom()
	{
		return addressFrom;
	}

	public byte[] getAddressTo()
	{
		return addressTo;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode( subscriptionId ) * 31 + Arrays.hashCode( addressFrom );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof IpResourceSubscriptionRuntime) )
		{
			return false;
		}
		IpResourceSubscriptionRuntime other = (IpResourceSubscriptionRuntime)obj;
		return subscriptionId == other.subscriptionId && Arrays.equals( addressFrom, other.addressFrom ) && Arrays.equals( addressTo, other.addressTo );
	}
}
