package ru.seltevo.common.client.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

/**
 * The base table as the screens show it, its columns moved by the user: Alt plus a digit sorts the
 * column shown at that place, a reload keeps the hidden column the one hidden.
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
			// hidden until the user shows it
			addColumn( "Код", -1, -1, -1, "code", true, false );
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

	@Test
	public void reloadAfterAColumnIsMovedHidesTheHiddenColumn()
	{
		Model model = new Model();
		AbstractBGUTable<Object> table = new AbstractBGUTable<>( model );
		// the user drags the hidden "Код" to the first place, then the list is reloaded
		table.moveColumn( 2, 0 );
		model.fireTableDataChanged();

		assertEquals( 0, table.getColumnModel().getColumn( 0 ).getMaxWidth() );
		assertNotEquals( 0, table.getColumnModel().getColumn( 2 ).getMaxWidth() );
	}
}
