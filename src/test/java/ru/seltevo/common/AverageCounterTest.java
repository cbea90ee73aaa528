package ru.seltevo.common;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.common.util.AverageCounter;

public class AverageCounterTest
{
	private static final long START = 1_700_000_000L;

	private static long at( long second )
	{
		return (START + second) * 1000 + 500;
	}

	@Test
	public void previousSecondAfterAGapIsEmpty()
	{
		// One per second for seconds 0..71, so every one of the 72 slots has been written once.
		final AverageCounter counter = new AverageCounter( 60, TimeUnit.SECONDS );
		for( int second = 0; second <= 71; second++ )
		{
			counter.add( at( second ), 1 );
		}

		assertEquals( 0, counter.getPrevious( at( 74 ) ) );
	}
}
