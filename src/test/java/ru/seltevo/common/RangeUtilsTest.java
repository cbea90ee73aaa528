package ru.seltevo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeUtilsTest
{
	@Test
	public void intersectionTreatsZeroAsOpenBound()
	{
		long[] buf = new long[2];
		assertArrayEquals( new long[] { 20, 30 }, RangeUtils.intersectionAnd( buf, 10, 30, 20, 40 ) );
		assertArrayEquals( new long[] { 20, 0 }, RangeUtils.intersectionAnd( buf, 0, 0, 20, 0 ) );
		assertArrayEquals( new long[] { 30, 30 }, RangeUtils.intersectionAnd( buf, 10, 30, 30, 40 ) );
		assertNull( RangeUtils.intersectionAnd( buf, 10, 29, 30, 40 ) );
		assertTrue( RangeUtils.intersects( 0, 0, 5, 6 ) );
		assertFalse( RangeUtils.intersects( 10, 20, 21, 0 ) );
	}
}
