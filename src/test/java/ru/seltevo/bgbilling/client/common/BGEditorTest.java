package ru.seltevo.bgbilling.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The shared form editor as the tariff plan, script and script library screens use it:
 * a form acts before it was ever shown, opening it shows the editor, its buttons save and close.
 */
public class BGEditorTest
{
	/** A form written as those screens write theirs: "new" fills and opens it, "ok" saves and closes it. */
	static class Form
		extends BGUPanel
	{
		int saved = 0;

		@Override
		protected void jbInit()
		{
			add( new JLabel( "Название" ) );
		}

		@Override
		protected void initActions()
		{
			new BGActionNew( e -> performActionOpen() );
			new DefaultAction( "ok", "Сохранить" )
			{
				@Override
				public void actionPerformedImpl( ActionEvent e )
				{
					saved++;
					performActionClose();
				}
			};
		}
	}

	private static void click( Container container, String text )
	{
		for( Component c : container.getComponents() )
		{
			if( c instanceof AbstractButton && text.equals( ((AbstractButton)c).getText() ) )
			{
				((AbstractButton)c).doClick();
				return;
			}
			if( c instanceof Container )
			{
				click( (Container)c, text );
			}
		}
	}

	@Test
	public void formOfATableEditorActsBeforeItIsShown()
	{
		// TariffPanel: the table first, the plan editor second
		BGEditor<Object> editor = new BGEditor<>( "table" );
		editor.addForm( new JPanel(), "table" );
		Form form = new Form();
		editor.addForm( form );
		// TariffOptionServiceConfig enables its option list again when the default form is shown
		List<Object> shown = new ArrayList<>();
		editor.addPropertyChangeListener( "show", e -> shown.add( e.getNewValue() ) );

		assertTrue( form.performAction( null, "new", "new" ) );
		assertEquals( form.getName(), editor.getCurrentFormName() );
		assertTrue( editor.isEdit() );
		assertTrue( form.isVisible() );

		click( editor, "Закрыть" );
		assertEquals( "table", editor.getCurrentFormName() );
		assertFalse( editor.isEdit() );
		assertEquals( 0, form.saved );
		assertEquals( Arrays.asList( form.getName(), "table" ), shown );
	}

	@Test
	public void hiddenEditorShowsOnOpenAndHidesOnSave()
	{
		// GlobalScriptPanel, EventFunctionsPanel: one form below the table, hidden until "new"
		BGEditor<Object> editor = new BGEditor<>();
		Form form = new Form();
		editor.addForm( form );
		editor.setVisible( false );

		assertTrue( form.performAction( null, "new", "new" ) );
		assertTrue( editor.isVisible() );
		// the cost map and range map tabs disable their table while editing and reload it after
		assertTrue( editor.isEdit() );

		click( editor, "Сохранить" );
		assertEquals( 1, form.saved );
		assertFalse( editor.isVisible() );
		assertFalse( editor.isEdit() );
	}

	@Test
	public void editorShownAgainByItsOwnerStaysOnClose()
	{
		BGEditor<Object> editor = new BGEditor<>( "table" );
		editor.addForm( new JPanel(), "table" );
		Form form = new Form();
		editor.addForm( form );
		editor.setVisible( false );
		assertTrue( form.performAction( null, "new", "new" ) );
		click( editor, "Закрыть" );
		assertFalse( editor.isVisible() );

		// the owner shows the editor itself; a form opened and closed now leaves it shown
		editor.setVisible( true );
		assertTrue( form.performAction( null, "new", "new" ) );
		click( editor, "Закрыть" );
		assertTrue( editor.isVisible() );
		assertFalse( editor.isEdit() );
	}
}
