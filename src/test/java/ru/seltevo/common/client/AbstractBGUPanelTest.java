package ru.seltevo.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The base panel builds itself: in the background when asked to build asynchronously.
 */
public class AbstractBGUPanelTest
{
	static class Panel
		extends AbstractBGUPanel<Object, Panel>
	{
		final List<Thread> builtOn = new ArrayList<>();

		@Override
		protected void jbInit()
		{
			builtOn.add( Thread.currentThread() );
			add( new JLabel( "Название" ) );
		}
	}

	@Test
	public void asyncBuildRunsInTheBackground()
		throws Exception
	{
		Panel panel = new Panel();
		List<Future<Panel>> future = new ArrayList<>();
		List<Thread> edt = new ArrayList<>();
		SwingUtilities.invokeAndWait( () -> {
			edt.add( Thread.currentThread() );
			future.add( panel.buildAsync1() );
		} );

		assertEquals( panel, future.get( 0 ).get( 10, TimeUnit.SECONDS ) );
		assertEquals( 1, panel.builtOn.size() );
		assertNotEquals( edt.get( 0 ), panel.builtOn.get( 0 ) );
	}
}
