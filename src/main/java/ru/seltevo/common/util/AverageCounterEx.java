package ru.seltevo.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

/**
 * Усредняет значения по периоду для отслеживания скорости поступления событий
 * с возможностью обработки двух значений
 */
public class AverageCounterEx
{
	/**
	 * Same ring as AverageCounter but fully synchronized, with double sums and a per-slot count
	 * that addAverage uses for a running mean.
	 */
	private final TimeUnit timeUnit;
	private final int period;
	private final double[] amount;
	private final long[] count;
	private final long delimeter;
	private long currentPeriod = 0;

	public AverageCounterEx( long period, TimeUnit timeUnit )
	{
		// количество учитываемых значений плюс последний частичный
		this.timeUnit = timeUnit;
		// Window plus the current partial slot and the zeroed slot ahead, for example 62 slots for
		// 60 SECONDS.
		this.period = (int)period + 2;
		this.amount = new double[this.period];
		this.count = new long[this.period];
		this.delimeter = TimeUnit.MILLISECONDS.convert( 1, this.timeUnit );
	}

	synchronized public void add( final long nowMillis, final double value )
	{
		final long currentPeriod = nowMillis / delimeter;

		update( currentPeriod );
		
		final int p = (int) (currentPeriod % period);
		amount[p] += value;
		count[p]++;
	}

	synchronized public long addAndGetSum( final long nowMillis, final double value )
	{
		add( nowMillis, value );
		
		// The double sum is truncated toward zero once, at the end. All slots are included, the
		// current one too.
		double result = 0;
		for( int i = 0; i < period; i++ )
		{
			result += amount[i];
		}
		
		return (long)result;
	}

	synchronized public double addAverage( final long nowMillis, final double value, final MathContext mc )
	{
		final long currentPeriod = nowMillis / delimeter;

		update( currentPeriod );
		
		final int p = (int) (currentPeriod % period);
		
		// Running mean: (mean × count + value) / (count + 1), and the stored count is incremented.
		// For example, mean 4 over 3 values plus 8 gives 20 / 4 = 5. The slot then holds a mean
		// rather than a sum, so add and addAverage must not share a slot.
		amount[p] = BigDecimal.valueOf( amount[p] )
				.multiply( BigDecimal.valueOf( count[p] ), mc )
				.add( BigDecimal.valueOf( value ), mc )
				.divide( BigDecimal.valueOf( ++count[p] ), mc )
				.doubleValue();
			
		return amount[p];
	}

	synchronized public double addAverage( final long nowMillis, final double value )
	{
		final long currentPeriod = nowMillis / delimeter;

		update( currentPeriod );
		
		final int p = (int) (currentPeriod % period);
		
		amount[p] = (amount[p] * count[p] + value) / ++count[p];
			
		return amount[p];
	}
	
	/**
	 * Возвращает значение аттрибута
	 * @param nowMillis вермя в миллисикундах
	 * @return
	 */
	synchronized public double getSum( final long nowMillis )
	{
		return getSum( nowMillis, period - 2 );
	}
	
	/**
	 * Возвращает значение аттрибута для указанного периода предыдущие secondPeriod секунд - последняя секунда
	 * @param nowMillis время в
	 * @param period
	 * @return
	 */
	synchronized public double getSum( final long nowMillis, final int period )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		// Starts from the last completed unit and leaves out the current partial one.
		final int p = (int) ((currentPeriod - 1) % this.period);
		return sum( p, period );
	}
	
	/**
	 * Возвращает значение аттрибута для указанного периода времени (перед этим)
	 * @param nowMillis время в
	 * @param period
	 * @return
	 */
	synchronized public double getSum( final long nowMillis, final int period, final TimeUnit timeUnit )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		final int p = (int) ((currentPeriod - 1) % this.period);
		final int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );

		return sum( p, convertedPeriod );
	}

	/**
	 * Not synchronized itself, but the getSum it calls is.
	 */
	public double getAverage( final long nowMillis )
	{
		return getSum( nowMillis ) / (double)(period - 2);
	}
	
	public double getAverage( final long nowMillis, MathContext mc )
	{
		return BigDecimal.valueOf( getSum( nowMillis ) )
				.divide( BigDecimal.valueOf( period - 2 ), mc )
				.doubleValue();
	}
	
	public double getAverage( final long nowMillis, final int period )
	{
		return getSum( nowMillis, period ) / (double)period;
	}
	
	public double getAverage( final long nowMillis, final int period, MathContext mc )
	{
		return BigDecimal.valueOf( getSum( nowMillis, period ) )
				.divide( BigDecimal.valueOf( period ), mc )
				.doubleValue();
	}
	
	public double getAverage( final long nowMillis, int period, final TimeUnit timeUnit )
	{
		int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );
		return getSum( nowMillis, convertedPeriod ) / (double)period;
	}
	
	public double getAverage( final long nowMillis, int period, final TimeUnit timeUnit, MathContext mc )
	{
		int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );
		return BigDecimal.valueOf( getSum( nowMillis, convertedPeriod ) )
				.divide( BigDecimal.valueOf( period ), mc )
				.doubleValue();
	}

	synchronized public double getPrevious( final long nowMillis )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		return amount[(int) ((currentPeriod - 1) % period)];
	}
	
	/**
	 * Must run under the instance lock, and all callers hold it. An earlier unit leaves the ring
	 * as it is, so its value lands in its own slot.
	 */
	private void update( final long currentPeriod ) 
	{
		final long delta = currentPeriod - this.currentPeriod;
		if( delta < 0 )
		{
			return;
		}
		if( delta >= period ) 
		{
			clear( 0, period );
		} 
		else 
		{
			// Zeroes the skipped slots, the new current one and the slot after it. When the unit
			// has not changed only the slot after the current one is zeroed again.
			final int i = (int) ((currentPeriod + 1) % period);
			clear( i, (int) Math.max( delta + 1, 1 ) );
		}
		this.currentPeriod = currentPeriod;
	}

	/**
	 * @return the timeUnit
	 */
	public TimeUnit getTimeUnit()
	{
		return timeUnit;
	}

	/**
	 * Walks backward from pos and wraps to the end, the same way as sum.
	 */
	private void clear( final int pos, int length ) 
	{
		for( int i = pos; i >= 0  && length-- > 0; i-- ) 
		{
			amount[i] = 0.0;
			count[i] = 0;
		}

		for( int i = period - 1; length-- > 0 && i > pos; i-- ) 
		{
			amount[i] = 0.0;
			count[i] = 0;
		}
	}
	
	private double sum( final int pos, int length ) 
	{
		double result = 0;
		for( int i = pos; i >= 0 && length-- > 0; i-- ) 
		{
			result += amount[i];
		}
		
		for( int i = period - 1; length-- > 0 && i > pos; i-- ) 
		{
			result += amount[i];
		}
		return result;
	}

	public long get( long nowMillis )
	{
		// The double sum is truncated toward zero.
		return (long)getSum( nowMillis );
	}

	public long addAndGet( long nowMillis, int value )
	{
		return addAndGetSum( nowMillis, (double)value );
	}
	
	/**
	 * Load demo: 50 writers and one reader printing the windowed sum twice a second.
	 */
	public static void main( String[] args )
	{
		final AverageCounterEx c = new AverageCounterEx( 60, TimeUnit.SECONDS );
		
		Runnable r = () -> {
			for( int j = 0; j < 50_000_000; j++ )
			{
				c.add( System.currentTimeMillis(), 1 );
			}
		};

		Runnable r2 = () -> {
			for( int j = 0; j < 5_000_000; j++ )
			{
				System.out.println( NumberFormat.getInstance().format( c.getSum( System.currentTimeMillis() ) ) );				
				try
				{
					Thread.sleep( 500 );
				}
				catch( InterruptedException ex )
				{
					ex.printStackTrace();
				}
			}
		};

		for( int i = 0; i < 50; i++ )
			new Thread( r ).start();

		new Thread( r2 ).start();
	}
	
}
