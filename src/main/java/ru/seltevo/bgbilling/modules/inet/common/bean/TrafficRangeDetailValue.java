package ru.seltevo.bgbilling.modules.inet.common.bean;

import java.util.List;

/**
 * Накопленный за месяц объём трафика диапазона (ключа) и его разбивка по дням.
 */
public class TrafficRangeDetailValue
{
	private long rangeKey;
	private long amount;
	private long maxAmount;
	private List<TrafficRangeDetail> detailList;

	public long getRangeKey()
	{
		return rangeKey;
	}

	public void setRangeKey( long rangeKey )
	{
		this.rangeKey = rangeKey;
	}

	public long getAmount()
	{
		return amount;
	}

	public void setAmount( long amount )
	{
		this.amount = amount;
	}

	public long getMaxAmount()
	{
		return maxAmount;
	}

	public void setMaxAmount( long maxAmount )
	{
		this.maxAmount = maxAmount;
	}

	public List<TrafficRangeDetail> getDetailList()
	{
		return detailList;
	}

	public void setDetailList( List<TrafficRangeDetail> detailList )
	{
		this.detailList = detailList;
	}
}
