/*
 * Counts values in a ring of slots, one slot per time unit, so that sums and rates over a recent
 * sliding window can be read. Every add and query first passes the unit derived from nowMillis to
 * update, which moves the shared currentPeriod forward and zeroes the slots it passes over. add
 * then adds to the current unit's slot. Queries read backwards from the previous unit, so the
 * partly filled current unit is left out. Slots are atomic, and clearing and summing share the
 * instance lock.
 */
package ru.seltevo.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Усредняет значения по периоду для отслеживания скорости поступления событий
 */
public class AverageCounter
{
	private final TimeUnit timeUnit;
	private final int period;
	private final AtomicLongArray amount;
	private final long delimeter;
	private final AtomicLong currentPeriod = new AtomicLong();

	public AverageCounter( long period, TimeUnit timeUnit )
	{
		// количество учитываемых значений плюс последний частичный
		this.timeUnit = timeUnit;
		// The ring holds the requested period plus twelve spare slots. For example, 60 SECONDS
		// gives 72 slots.
		this.period = (int)period + 2 + 10;
		this.amount = new AtomicLongArray( this.period );
		// Milliseconds per unit, for example 1000 for SECONDS, so nowMillis / delimeter is an
		// absolute unit number.
		this.delimeter = TimeUnit.MILLISECONDS.convert( 1, this.timeUnit );
	}

	public void add( final long nowMillis, final long value )
	{
		final long currentPeriod = nowMillis / delimeter;

		update( currentPeriod );
		
		// Example with 72 slots: nowMillis 125_500 gives unit 125, which lands in slot 125 % 72 =
		// 53.
		final int p = (int) (currentPeriod % period);
		amount.getAndAdd( p, value );
	}
	
	/**
	 * Возвращает значение аттрибута
	 * @param nowMillis вермя в миллисикундах
	 * @return
	 */
	public long getSum( final long nowMillis )
	{
		// The default window is the period passed to the constructor, without the spare slots.
		return getSum( nowMillis, period - 2 - 10 );
	}
	
	/**
	 * Возвращает значение аттрибута для указанного периода предыдущие secondPeriod секунд - последняя секунда
	 * @param nowMillis время в
	 * @param period
	 * @return
	 */
	public long getSum( final long nowMillis, final int period )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		// Continuing the example, unit 125 starts the read at slot 52. A window of 60 then reads
		// slots 52 down to 0 and 71 down to 65.
		final int p = (int) ((currentPeriod - 1) % this.period);
		return sum( p, period );
	}
	
	/**
	 * Возвращает значение аттрибута для указанного периода времени (перед этим)
	 * @param nowMillis время в
	 * @param period
	 * @return
	 */
	public long getSum( final long nowMillis, final int period, final TimeUnit timeUnit )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		final int p = (int) ((currentPeriod - 1) % this.period);
		// Converts the requested duration into this counter's units. For example, 2 MINUTES
		// becomes 120 on a SECONDS counter.
		final int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );

		return sum( p, convertedPeriod );
	}

	public double getAverage( final long nowMillis )
	{
		return getSum( nowMillis ) / (double)(period - 2 - 10);
	}
	
	public double getAverage( final long nowMillis, MathContext mc )
	{
		return BigDecimal.valueOf( getSum( nowMillis ) )
				.divide( BigDecimal.valueOf( period - 2 - 10 ), mc )
				.doubleValue();
	}
	
	public double getAverage( final long nowMillis, final int period )
	{
		return getSum( nowMillis, period ) / (double)period;
	}
	
	public double getAverage( final long nowMillis, final int period, final MathContext mc )
	{
		return BigDecimal.valueOf( getSum( nowMillis, period ) )
				.divide( BigDecimal.valueOf( period ), mc )
				.doubleValue();
	}
	
	public double getAverage( final long nowMillis, int period, final TimeUnit timeUnit )
	{
		int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );
		// The sum covers the converted number of units but is divided by period in the caller's
		// unit. A 2 MINUTES request therefore gives the value per minute.
		return getSum( nowMillis, convertedPeriod ) / (double)period;
	}
	
	public double getAverage( final long nowMillis, int period, final TimeUnit timeUnit, final MathContext mc )
	{
		int convertedPeriod = (int) this.timeUnit.convert( period, timeUnit );
		return BigDecimal.valueOf( getSum( nowMillis, convertedPeriod ) )
				.divide( BigDecimal.valueOf( period ), mc )
				.doubleValue();
	}

	public long getPrevious( final long nowMillis )
	{
		final long currentPeriod = nowMillis / delimeter;
		
		update( currentPeriod );
		
		// Returns only the last complete unit, not a window.
		return amount.get( (int) ((currentPeriod - 1) % period) );
	}
	
   private void update( final long currentPeriod ) 
   {
	   // An older or equal unit returns without clearing, so late callers still write into the
	   // existing slots.
	   long lastPeriod = this.currentPeriod.get();

	   if( lastPeriod >= currentPeriod ) 
		   return;
		
	   long delta = currentPeriod - lastPeriod;
	   // The compare-and-set lets just one racing caller perform the clearing for a given advance.
	   if( this.currentPeriod.compareAndSet( lastPeriod, currentPeriod ) ) 
	   {
		   synchronized( this )
		   {
			   if( delta >= period ) 
			   {
				   // A gap of at least one full ring clears every slot.
				   clear( 0, period );
			   } 
			   else 
			   {
				   // For a step shorter than a ring, the skipped slots, the new current one and the
				   // slot after it are zeroed, so each starts empty when it becomes current.
				   final int i = (int) ((currentPeriod + 1) % period);
				   clear( i, (int) (delta + 1) );
			   }
		   }
	   }
   }

	/**
	 * @return the timeUnit
	 */
	public TimeUnit getTimeUnit()
	{
		return timeUnit;
	}

	private void clear( final int pos, int length ) 
	{
		// Walks down from pos to 0, then wraps to the top of the ring. It stops above pos, so no
		// slot is visited twice.
		for( int i = pos; i >= 0  && length-- > 0; i-- ) 
		{
			amount.set( i, 0 );
		}

		for( int i = period - 1; length-- > 0 && i > pos; i-- ) 
		{
			amount.set( i, 0 );
		}
	}
	
	/**
	 * Holds the same lock as update's clearing, so a sum never sees a clear half done.
	 */
	private synchronized long sum( final int pos, int length ) 
	{
		long result = 0;
		for( int i = pos; i >= 0 && length-- > 0; i-- ) 
		{
			result += amount.get( i );
		}
		
		for( int i = period - 1; length-- > 0 && i > pos; i-- ) 
		{
			result += amount.get( i );
		}
		return result;
	}

	public long get( final long nowMillis )
	{
		return getSum( nowMillis );
	}
	
	public static void main( String[] args ) throws Exception
	{
		// Demo: twenty threads add 1 continuously while one thread prints the 60-second sum every
		// 500 ms.
		final AverageCounter c = new AverageCounter( 60, TimeUnit.SECONDS );
		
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
		
		try
		{
			// Waits five seconds before starting the threads.
			Thread.sleep( 5000 );
		}
		catch( InterruptedException ex )
		{
			ex.printStackTrace();
		}
		
		for( int i = 0; i < 20; i++ )
			new Thread( r ).start();

		new Thread( r2 ).start();
	}
	
}
