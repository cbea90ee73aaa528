/*
 * Adds a companion history form to each BGUPanel form added to the editor. For such a form,
 * addForm registers a log table form under "log." plus the form's name, with a "close" action that
 * shows the original form again. It also puts a "left.history" action on the form, which fetches
 * entries from the LoggableService port using the form's LogRequestParameters and then shows the
 * log form. Components that are not BGUPanel are added without these extras.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;

import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.table.Column;
import ru.seltevo.common.model.LogEntry;
import ru.seltevo.common.model.LoggableService;

public class BGLoggedEditor
	extends BGEditor
{
	/**
	 * A panel holding a single LogEntry table that fills all its space, with no actions of its
	 * own.
	 */
	private class BGLogTable
		extends BGUPanel
	{
		private BGUTable table;
		private BGTableModel<LogEntry> model;

		@Override
		protected void jbInit()
		{

			setLayout( new GridBagLayout() );

			model = new BGTableModel<LogEntry>( "history" )
			{
				@Override
				protected void initColumns()
				{
					addColumnId();
					// The last string of each column is the identifier that getValue switches on.
					addColumn( "Дата", Column.DateTime.class, 160, 160, 200, "date", true );
					addColumn( "Код объекта", 100, 100, 100, "objectId", true, DecimalTableCellRenderer.INTEGER() );
					addColumn( "Действие", 100, 100, 100, "action", true, HorizontalAlignmentTableCellRenderer.CENTER() );
					addColumn( "Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT() );
					addColumn( "Пользователь", 140, 140, 180, "userName", true, HorizontalAlignmentTableCellRenderer.LEFT() );
				}

				@Override
				public Object getValue( LogEntry val, int column ) throws Exception
				{
					// Only the action column is translated: codes 0, 1 and 2 become the create,
					// change and delete texts. Any other code reaches the break and falls back to
					// the default lookup.
					switch( getIdentifier( column ) )
					{
						case "action":
							switch( val.getAction() )
							{
								case 0:
									return "создание";
								case 1:
									return "изменение";
								case 2:
									return "удаление";
							}
							break;
					}
					return super.getValue( val, column );
				}
			};
			table = new BGUTable( model );

			add( BGSwingUtilites.wrapScrollPane( table, 200, 400 ),
					new GridBagConstraints( 0, 0, 1, 1, 1, 1,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		}

		@Override
		protected void initActions()
		{
		}

		public void setData( List<LogEntry> data )
		{
			model.setData( data );
		}
	}

	/**
	 * This is the class handed to the context's getPort to reach the service that supplies the
	 * log.
	 */
	private Class<? extends LoggableService> service = null;

	public BGLoggedEditor( String defaultName, Class<? extends LoggableService> service )
	{
		super( defaultName );
		this.service = service;
	}

	public JComponent addEmptyForm( String name, final LogRequestParameters params )
	{
		// An empty BGUPanel gives a form that has only a name but still gets the history action.
		JComponent component = new BGUPanel()
		{
			@Override
			protected void jbInit()
			{
			}
		};
		component.setName( name );
		return addForm( component, params );
	}

	public JComponent addForm( JComponent component, LogRequestParameters params )
	{
		// The component's name is used as the constraint, so it must be set before this call.
		return addForm( component, component.getName(), params );
	}

	public JComponent addForm( JComponent component, Object constraints, final LogRequestParameters params )
	{
		if( component instanceof BGUPanel )
		{
			final BGUPanel panel = (BGUPanel)component;
			// For BGUPanel forms, the constraint must be a String or this cast fails. It names
			// both the form and its "log." twin.
			final String name = (String)constraints;
			final BGLogTable logPane = new BGLogTable();
			logPane.getActionMap().put( "close", new BGUAction( "close", "Назад" )
			{
				@Override
				public void actionPerformed( ActionEvent event )
				{
					BGLoggedEditor.this.show( name );
				}
			} );

			// The log form is registered before the form itself.
			super.addForm( logPane, "log." + name );

			panel.getActionMap().put( "left.history", new BGUAction( "left.history", "История" )
			{
				@Override
				public void actionPerformed( ActionEvent event )
				{
					try
					{
						// The log is fetched again on every press. The context is cast to
						// ClientContext and the port for the service class is cast to
						// LoggableService. Any failure shows an error and leaves the current form
						// on screen.
						logPane.setData( ((LoggableService)((ClientContext)BGLoggedEditor.this.getContext()).getPort( service )).logList( params.getFilter(),
								params.getArgs() ) );
						BGLoggedEditor.this.show( "log." + name );
					}
					catch( Exception e )
					{
						ClientUtils.showErrorMessageDialog( e );
					}
				}
			} );
		}
		// Every component is finally added with its original constraint, whatever its type.
		return super.addForm( component, constraints );
	}
}
