package ru.seltevo.bgbilling.kernel.tariff.server.range;

/**
 * Накопленное потребление диапазона (счётчика): номер версии записи, набранный объём, лимит и ещё
 * не сохранённая в БД часть объёма.
 */
public class TrafficRange
{
	public int counter;
	public long amount;
	public long maxAmount;
	public long delta;

	public TrafficRange( int counter, long amount, long maxAmount )
	{
		this.counter = counter;
		this.amount = amount;
		this.maxAmount = maxAmount;
	}

	@Override
	public String toString()
	{
		return "TrafficRange [counter=" + counter + ", amount=" + amount + ", maxAmount=" + maxAmount + ", delta=" + delta + "]";
	}
}
