package ru.seltevo.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import ru.seltevo.common.util.TimeoutMap;

public class TimeoutMapTest
{
	private static Thread thread( String name )
	{
		for( Thread thread : Thread.getAllStackTraces().keySet() )
		{
			if( name.equals( thread.getName() ) )
			{
				return thread;
			}
		}
		return null;
	}

	@Test
	public void interruptedWorkerThreadStops()
		throws InterruptedException
	{
		final String name = "timeout-map-test-" + System.nanoTime();
		final TimeoutMap<String, String> map = new TimeoutMap<String, String>( name );
		try
		{
			final Thread worker = thread( name );
			assertNotNull( worker );

			worker.interrupt();
			worker.join( 2000 );

			assertFalse( worker.isAlive() );
		}
		finally
		{
			map.shutdown();
		}
	}
}
