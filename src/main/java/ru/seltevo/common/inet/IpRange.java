package ru.seltevo.common.inet;

/**
 * Диапазон IP-адресов from-to включительно.
 */
public class IpRange
{
	protected final byte[] addressFrom;
	protected final byte[] addressTo;

	public IpRange( byte[] addressFrom, byte[] addressTo )
	{
		this.addressFrom = addressFrom;
		this.addressTo = addressTo != null ? addressTo : addressFrom;
	}

	public byte[] getAddressFrom()
	{
		return addressFrom;
	}

	public byte[] getAddressTo()
	{
		return addressTo;
	}

	/**
	 * Входит ли адрес в диапазон (адреса другой длины не входят).
	 */
	public boolean contains( byte[] address )
	{
		return address != null && address.length == addressFrom.length
			&& IpAddress.compare( addressFrom, address ) <= 0 && IpAddress.compare( address, addressTo ) <= 0;
	}

	@Override
	public String toString()
	{
		return IpAddress.toString( addressFrom ) + "-" + IpAddress.toString( addressTo );
	}
}
