package ru.seltevo.bgbilling.kernel.tariff.server.range;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение диапазона договора, рассылаемое кэшам диапазонов модуля (realtime).
 */
@XmlRootElement
public class TrafficRangeEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TrafficRangeEvent.class );

	private long treeNodeId;
	private long key;
	private int counter;
	private long amount;
	private long maxAmount;
	private long delta;

	public TrafficRangeEvent()
	{
	}

	public TrafficRangeEvent( int moduleId, int contractId, long treeNodeId, long key, int counter, long amount, long maxAmount, long delta )
	{
		super( moduleId, contractId, 0 );
		this.treeNodeId = treeNodeId;
		this.key = key;
		this.counter = counter;
		this.amount = amount;
		this.maxAmount = maxAmount;
		this.delta = delta;
	}

	public long getTreeNodeId()
	{
		return treeNodeId;
	}

	public long getKey()
	{
		return key;
	}

	public int getCounter()
	{
		return counter;
	}

	public long getAmount()
	{
		return amount;
	}

	public long getMaxAmount()
	{
		return maxAmount;
	}

	public long getDelta()
	{
		return delta;
	}
}
