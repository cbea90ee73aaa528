package ru.seltevo.common.client.table;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

/**
 * The base table as the screens show it: Alt plus a digit sorts the column shown at that place.
 */
public class AbstractBGUTableTest
{
	static class Model
		extends BGTableModel<String[][]>
	{
		Model()
		{
			super( "test" );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Название", String.class, true );
			addColumn( "Комментарий", String.class, true );
		}
	}

	@Test
	public void altDigitSortsTheColumnShownAtThatPlace()
	{
		AbstractBGUTable<Object> table = new AbstractBGUTable<>( new Model() );
		// the user drags "Комментарий" to the first place
		table.moveColumn( 1, 0 );

		KeyEvent alt1 = new KeyEvent( table, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_1, '1' );
		for( KeyListener l : table.getKeyListeners() )
		{
			l.keyPressed( alt1 );
		}

		assertEquals( 1, table.getRowSorter().getSortKeys().size() );
		assertEquals( 1, table.getRowSorter().getSortKeys().get( 0 ).getColumn() );
	}
}
