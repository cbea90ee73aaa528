package ru.seltevo.bgbilling.modules.inet.common.bean;

/**
 * Объём трафика диапазона за один день (и час диапазона).
 */
public class TrafficRangeDetail
{
	private int day;
	private int hour;
	private long amount;

	public int getDay()
	{
		return day;
	}

	public void setDay( int day )
	{
		this.day = day;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour( int hour )
	{
		this.hour = hour;
	}

	public long getAmount()
	{
		return amount;
	}

	public void setAmount( long amount )
	{
		this.amount = amount;
	}
}
