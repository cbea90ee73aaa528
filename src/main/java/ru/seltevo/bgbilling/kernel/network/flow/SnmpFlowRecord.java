package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;

/**
 * Снимок счётчиков одного интерфейса, снятый по SNMP: запись лога в 68 байт -
 * uptime (4), интерфейс (4) и 15 int, из которых 7-й - входящие октеты, 12-й - исходящие.
 */
public class SnmpFlowRecord
{
	public static final int SIZE = 68;

	private static final int POS_UPTIME = 0;
	private static final int POS_IFACE = 4;
	private static final int POS_IN = 8 + 6 * 4;
	private static final int POS_OUT = 8 + 11 * 4;

	/** Время снятия снимка, мс. */
	public long milliseconds;
	private final ByteBuffer data;

	/**
	 * @param record запись лога (читается с текущей позиции, буфер не сдвигается)
	 * @param milliseconds время снимка
	 */
	public SnmpFlowRecord( ByteBuffer record, long milliseconds )
	{
		this.data = ByteBuffer.allocate( SIZE );
		ByteBuffer src = record.duplicate();
		src.limit( Math.min( src.limit(), src.position() + SIZE ) );
		this.data.put( src );
		this.data.flip();
		this.milliseconds = milliseconds;
	}

	/**
	 * Данные записи, готовые к чтению (к записи в лог).
	 */
	public ByteBuffer getData()
	{
		return data;
	}

	public long getUptime()
	{
		return data.getInt( POS_UPTIME ) & 0xFFFFFFFFL;
	}

	public int getIface()
	{
		return data.getInt( POS_IFACE );
	}

	public long getInOctets()
	{
		return data.getInt( POS_IN ) & 0xFFFFFFFFL;
	}

	public long getOutOctets()
	{
		return data.getInt( POS_OUT ) & 0xFFFFFFFFL;
	}

	@Override
	public String toString()
	{
		return "SnmpFlowRecord[iface=" + getIface() + ", uptime=" + getUptime() + ", in=" + getInOctets() + ", out=" + getOutOctets() + ", time=" + milliseconds + "]";
	}
}
