package seltevo.billing.server.util;

/**
 * Счётчик запросов за скользящее окно в несколько секунд (по секундным ячейкам).
 * Например, new RequestCounter(60).getCount() - количество запросов за последнюю минуту.
 */
public class RequestCounter
{
	private final int seconds;
	private final int[] counts;
	private final long[] times;

	/**
	 * @param seconds длина окна в секундах (не меньше 1)
	 */
	public RequestCounter( int seconds )
	{
		this.seconds = Math.max( 1, seconds );
		this.counts = new int[this.seconds];
		this.times = new long[this.seconds];
	}

	/**
	 * Учитывает один запрос.
	 */
	public synchronized void addRequestCount()
	{
		long second = System.currentTimeMillis() / 1000;
		int index = (int)( second % seconds );
		if( times[index] != second )
		{
			times[index] = second;
			counts[index] = 0;
		}
		counts[index]++;
	}

	/**
	 * Количество запросов за окно.
	 */
	public synchronized int getCount()
	{
		long second = System.currentTimeMillis() / 1000;
		int result = 0;
		for( int i = 0; i < seconds; i++ )
		{
			if( second - times[i] < seconds )
			{
				result += counts[i];
			}
		}
		return result;
	}
}
