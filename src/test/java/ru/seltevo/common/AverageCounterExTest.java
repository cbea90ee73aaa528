package ru.seltevo.common;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.common.util.AverageCounterEx;

public class AverageCounterExTest
{
	private static final long START = 1_700_000_000L;

	private static long at( long second )
	{
		return (START + second) * 1000 + 500;
	}

	/** One per second for seconds 0..61, so every one of the 62 slots has been written once. */
	private static AverageCounterEx fullRing()
	{
		final AverageCounterEx counter = new AverageCounterEx( 60, TimeUnit.SECONDS );
		for( int second = 0; second <= 61; second++ )
		{
			counter.add( at( second ), 1 );
		}
		return counter;
	}

	@Test
	public void slotsSkippedByAGapAreEmpty()
	{
		// Seconds 62..65 had no events: only seconds 6..61 are in the window ending at 65.
		assertEquals( 56.0, fullRing().getSum( at( 66 ) ), 0.0 );
		assertEquals( 0.0, fullRing().getSum( at( 66 ), 4 ), 0.0 );
	}

	@Test
	public void gapLongerThanTheRingEmptiesTheWindow()
	{
		assertEquals( 0.0, fullRing().getSum( at( 61 + 70 ) ), 0.0 );
	}

	@Test
	public void previousSecondAfterAGapIsEmpty()
	{
		assertEquals( 0.0, fullRing().getPrevious( at( 64 ) ), 0.0 );
	}

	@Test
	public void fractionalValuesAddUpBeforeTruncation()
	{
		final AverageCounterEx counter = new AverageCounterEx( 60, TimeUnit.SECONDS );
		counter.add( at( 0 ), 0.6 );

		assertEquals( 1, counter.addAndGetSum( at( 1 ), 0.6 ) );
	}

	@Test
	public void valueOfAnEarlierSecondKeepsTheLaterOnes()
	{
		final AverageCounterEx counter = new AverageCounterEx( 60, TimeUnit.SECONDS );
		counter.add( at( 1 ), 1 );
		counter.add( at( 0 ), 1 );
		counter.add( at( 1 ), 1 );

		assertEquals( 3.0, counter.getSum( at( 2 ) ), 0.0 );
		assertEquals( 2.0, counter.getSum( at( 2 ), 1 ), 0.0 );
	}
}
