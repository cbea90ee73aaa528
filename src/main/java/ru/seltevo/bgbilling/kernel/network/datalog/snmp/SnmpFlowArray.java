package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;

/**
 * Снимки счётчиков интерфейсов источника: последний снимок по каждому интерфейсу и трафик
 * (приращение счётчиков) между двумя последними снимками.
 */
public class SnmpFlowArray
{
	/** Трафик интерфейса между последними снимками: {входящие, исходящие} октеты. */
	private final Map<Integer, long[]> traffic;
	private final Map<Integer, SnmpFlowRecord> lastSnmp;

	/**
	 * @param traffic куда складывать трафик интерфейсов, null - новая карта
	 * @param lastSnmp последние снимки по интерфейсам
	 */
	public SnmpFlowArray( Map<Integer, long[]> traffic, Map<Integer, SnmpFlowRecord> lastSnmp )
	{
		this.traffic = traffic != null ? traffic : new HashMap<Integer, long[]>();
		this.lastSnmp = lastSnmp;
	}

	public Map<Integer, SnmpFlowRecord> getLastSnmp()
	{
		return lastSnmp;
	}

	/**
	 * Трафик интерфейса между двумя последними снимками: {входящие, исходящие} или null.
	 */
	public long[] getTraffic( int iface )
	{
		return traffic.get( iface );
	}

	/**
	 * Разбор записи снимка (68 байт с текущей позиции; позиция буфера не меняется): запоминает
	 * снимок и считает приращение счётчиков относительно предыдущего. Переполнение 32-битного
	 * счётчика учитывается; при перезагрузке устройства (uptime уменьшился) приращение - 0.
	 */
	public void parsePacket( ByteBuffer data, long time )
	{
		SnmpFlowRecord record = new SnmpFlowRecord( data, time );
		int iface = record.getIface();
		SnmpFlowRecord prev = lastSnmp.put( iface, record );

		long in = 0, out = 0;
		if( prev != null && record.getUptime() >= prev.getUptime() )
		{
			in = delta( prev.getInOctets(), record.getInOctets() );
			out = delta( prev.getOutOctets(), record.getOutOctets() );
		}
		traffic.put( iface, new long[] { in, out } );
	}

	private static long delta( long prev, long current )
	{
		return current >= prev ? current - prev : current + 0x100000000L - prev;
	}
}
