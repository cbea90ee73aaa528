package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.util.Arrays;

/**
 * Событие трансляции NAT из высокоскоростного журнала (HSL): создание (add) или удаление.
 * События одной трансляции равны между собой (сравниваются адреса, порты, VRF и протокол).
 */
class NatLogHsl
{
	final byte[] srcAddress;
	final int srcPort;
	final byte[] t_srcAddress;
	final int t_srcPort;
	final byte[] dstAddress;
	final int dstPort;
	final byte[] t_dstAddress;
	final int t_dstPort;
	final int vrfId;
	final byte protocol;
	/** Время события (из записи или время пакета). */
	final long millis;
	/** Время получения пакета. */
	final long millis2;
	/** true - создание трансляции, false - удаление. */
	final boolean add;

	NatLogHsl( byte[] srcAddress, int srcPort, byte[] t_srcAddress, int t_srcPort, byte[] dstAddress, int dstPort,
		byte[] t_dstAddress, int t_dstPort, int vrfId, byte protocol, long millis, long millis2, boolean add )
	{
		this.srcAddress = srcAddress;
		this.srcPort = srcPort;
		this.t_srcAddress = t_srcAddress;
		this.t_srcPort = t_srcPort;
		this.dstAddress = dstAddress;
		this.dstPort = dstPort;
		this.t_dstAddress = t_dstAddress;
		this.t_dstPort = t_dstPort;
		this.vrfId = vrfId;
		this.protocol = protocol;
		this.millis = millis;
		this.millis2 = millis2;
		this.add = add;
	}

	@Override
	public int hashCode()
	{
		int result = Arrays.hashCode( srcAddress );
		result = 31 * result + srcPort;
		result = 31 * result + Arrays.hashCode( t_srcAddress );
		result = 31 * result + t_srcPort;
		result = 31 * result + Arrays.hashCode( dstAddress );
		result = 31 * result + dstPort;
		result = 31 * result + Arrays.hashCode( t_dstAddress );
		result = 31 * result + t_dstPort;
		result = 31 * result + vrfId;
		return 31 * result + protocol;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof NatLogHsl) )
		{
			return false;
		}
		NatLogHsl o = (NatLogHsl)obj;
		return srcPort == o.srcPort && t_srcPort == o.t_srcPort && dstPort == o.dstPort && t_dstPort == o.t_dstPort
			&& vrfId == o.vrfId && protocol == o.protocol
			&& Arrays.equals( srcAddress, o.srcAddress ) && Arrays.equals( t_srcAddress, o.t_srcAddress )
			&& Arrays.equals( dstAddress, o.dstAddress ) && Arrays.equals( t_dstAddress, o.t_dstAddress );
	}
}
