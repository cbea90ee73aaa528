package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Резерв адреса IP-ресурса до момента timeout (мс); reserveTime - момент выдачи резерва.
 */
public class IpResourceReserve
{
	private int ipResourceId;
	private byte[] address;
	private short prefixLength;
	private long timeout;
	private long reserveTime;

	public IpResourceReserve()
	{
	}

	public IpResourceReserve( int ipResourceId, byte[] address, short prefixLength, long timeout )
	{
		this.ipResourceId = ipResourceId;
		this.address = address;
		this.prefixLength = prefixLength;
		this.timeout = timeout;
	}

	public int getIpResourceId()
	{
		return ipResourceId;
	}

	public void setIpResourceId( int ipResourceId )
	{
		this.ipResourceId = ipResourceId;
	}

	public byte[] getAddress()
	{
		return address;
	}

	public void setAddress( byte[] address )
	{
		this.address = address;
	}

	public short getPrefixLength()
	{
		return prefixLength;
	}

	public void setPrefixLength( short prefixLength )
	{
		this.prefixLength = prefixLength;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout( long timeout )
	{
		this.timeout = timeout;
	}

	public long getReserveTime()
	{
		return reserveTime;
	}

	public void setReserveTime( long reserveTime )
	{
		this.reserveTime = reserveTime;
	}
}
