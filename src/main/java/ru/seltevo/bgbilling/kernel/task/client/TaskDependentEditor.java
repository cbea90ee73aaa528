/*
 * Swing dialog that edits one scheduled DependentTask: module, task class, status, priority,
 * parameters and comment. doDialogPanel fills the combos from the parent SchedulerTaskPanel,
 * selects the task's module (which drives the module listener to load that module's tasks), and
 * fills the parameter table from the stored config. Double-clicking a table row opens
 * ParameterEditor, which changes the row's JSONObject in place and rewrites the matching line of
 * the config text. doApply validates the choices and copies every field back into data, while
 * cancelling sets data to null.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.model.ParameterTableModel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class TaskDependentEditor extends BGEditorDialog<DependentTask>
{
	/**
	 * Holds the parent panel's module entries. Keys starting with "p" are plugins, key "-1" marks
	 * a separator, and doApply rejects key "-2".
	 */
	private final BGUComboBox<KeyValue> modules = new BGUComboBox<KeyValue>();
    private BGComboBox<TaskStatus> statusComboBox = new BGComboBox<TaskStatus>();
    private BGUComboBox<IdTitle> priorityComboBox = new BGUComboBox<IdTitle>();
	private BGUList<KeyValue> taskList = new BGUList<KeyValue>();
	private BGConfigEditorPane params = new BGConfigEditorPane();
	private BGTextArea comment = new BGTextArea( 2, 60);
	private SchedulerTaskPanel parentPanel;
	private JTabbedPane tabbedPane = new JTabbedPane();
	private ParameterTableModel parameterTableModel = new ParameterTableModel( );
	/**
	 * Priority choices for this dialog: an entry with id 0 followed by the parent panel's
	 * priorities.
	 */
	private List<IdTitle> priorityItems = new ArrayList<IdTitle>();

	public TaskDependentEditor(String title, DependentTask data, SchedulerTaskPanel parent )
    {
        super( title, data );
        this.parentPanel = parent;
    }

	@Override
    public void doDialogPanel()
    {
	    // Entries keyed "-1" become non-selectable separators labelled with their value, and every
	    // other entry is copied as a new KeyValue.
	    modules.setData( parentPanel.modules.stream( ).map( item -> !"-1".equals( item.getKey( ) ) ? new KeyValue( item.getKey( ), item
			    .getValue( ) ) : new BGUComboBox.Separator( item.getValue( ) ) ).toList( ) );

	    // Any config already typed is discarded here: for a new task class, parameters are shown
	    // with their defaults.
	    taskList.addListSelectionListener( e -> {
		    // The list reloads parameters once the selection has settled, and always
		    // with an empty config, so values typed in the config tab are not carried over to the
		    // newly chosen task.
		    if( !e.getValueIsAdjusting( ) && taskList.getSelectedValue( ) != null )
			    loadTaskParameters( taskList.getSelectedValue( ).getKey( ), "" );
	    } );

	    // Picking a real module asks the scheduler service for that module's tasks and reselects
	    // the class stored in data, if present. Picking a separator, or an entry with a null key,
	    // empties the task list. If the service fails, an error dialog is shown and the old list
	    // stays.
	    modules.addItemListener( e -> {
		    if (e.getStateChange( ) == ItemEvent.SELECTED) {
			    KeyValue selectedModule = modules.getSelectedItem( );
			    if ( selectedModule != null && selectedModule.getKey( ) != null && !selectedModule.getKey( ).equals( "-1" ) ) {
				    try {
					    taskList.setData( parentPanel.getSchedulerService().getAvailableSchedulerTasks( selectedModule.getKey( ) ) );
					    ClientUtils.setKeyValueListSelection( taskList, data.getClassName( ), null );
				    } catch( Exception ex ) {
					    ClientUtils.showErrorMessageDialog( ex );
				    }
			    } else
			    	taskList.setData( new ArrayList<>() );
		    }
	    } );
	    
	    // The id 0 entry comes first so that a task with priority 0 matches it in the selection
	    // loop below.
	    priorityItems.add( new IdTitle( 0, "пакета" ) );
	    priorityItems.addAll( parentPanel.priorityItems );
	    priorityComboBox.setData( priorityItems );
	    statusComboBox.setModel( new DefaultComboBoxModel<TaskStatus>( TaskStatus.values() ) );

        taskList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        taskList.setCellRenderer( new DefaultListCellRenderer( )
        {
            @Override
            public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
            {
                JLabel comp = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                comp.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
                return comp;
            }
        });
        taskList.setBounds( 2, 2, 2, 2 );

		tabbedPane.add( "Параметры", getParamTablePanel( ) );
		tabbedPane.add( "Конфиг", BGSwingUtilites.wrapScrollPane( params, 800, 100 ) );

	    // Each add uses gridy RELATIVE, so the components stack top to bottom in the order they
	    // are added.
	    panel.add( getTopPanel( ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
			    GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	    panel.add( BGSwingUtilites.wrapScrollPane( taskList, 810, 180 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
			    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
	    panel.add( tabbedPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			    GridBagConstraints.BOTH, new Insets( 2, 5, 0, 5 ), 0, 0 ) );
	    panel.add( new JLabel( "Комментарий" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
			    GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
	    panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			    GridBagConstraints.BOTH, new Insets( 2, 5, 10, 5 ), 0, 0 ) );

        // Rebuilds the module key the same way doApply splits it: plugin module 5 gives "p5",
        // ordinary module 5 gives "5". The first entry with that key is selected, which should
        // trigger the module listener to load the task list.
        String moduleId = data.isPlugin( ) ? "p" + data.getModuleId( ) : String.valueOf( data.getModuleId( ) );
        for( KeyValue keyValue : parentPanel.modules )
        {
            if( moduleId.equals( keyValue.getKey( ) ) )
            {
                modules.setSelectedItem( keyValue );
                break;
			}
		}
	    for( IdTitle idTitle : priorityItems )
        {
               if( idTitle.getId( ) == data.getPriority( ) )
               {
                priorityComboBox.setSelectedItem( idTitle );
                break;
               }
        }
	    // The saved config and comment are copied into their editors before the parameter table is
	    // filled, so the table and the config tab start from the same text.
	    statusComboBox.setSelectedItem( data.getTaskStatus( ) );
	    params.setText( data.getParams( ) );
	    comment.setText( data.getComment( ) );

        // Module and task can be changed only when the stored module id is -2. For any other id,
        // both stay locked to the existing task.
        boolean enabled = data.getModuleId( ) == -2;
        modules.setEnabled( enabled );
	    taskList.setEnabled( enabled );

	    // Unlike the selection listener, this call passes the saved config, so the table shows the
	    // stored values rather than the defaults.
	    loadTaskParameters( data.getClassName( ), data.getParams( ) );
    }

	/**
	 * Parses the config as newline-separated preferences and asks the scheduler service for the
	 * class's parameter descriptors as a JSON array. Each descriptor gets a "value" before the
	 * list goes to the table model. For example, a descriptor with key "a" and defaultValue "0"
	 * gets the config's value for "a" if there is one, and "0" otherwise. Any failure, such as
	 * unparsable JSON or a service error, shows an error dialog and leaves the table unchanged.
	 */
	private void loadTaskParameters( String className, String config )
    {
        try
        {
        	Preferences preferences = new Preferences( config, "\n" ); 
        	
        	JSONArray array = new JSONArray( parentPanel.getSchedulerService( ).getTaskParameters( className ) );
        	List<JSONObject> list = new ArrayList<>();
        	for( int i = 0; i < array.length( ); i++ )
        	{
        		JSONObject json = array.getJSONObject( i );
        		// put returns the same JSONObject, so each descriptor is changed in place and then
        		// added to the list.
        		list.add( json.put( "value", preferences.get( json.optString( "key" ), json.optString( "defaultValue" ) ) ) );
        	}
        	parameterTableModel.setData( list );
        }
        catch( Exception ex )
        {
        	ClientUtils.showErrorMessageDialog( ex );
        }
    }
	/**
	 * Writes one edited parameter back into the config text via Utils.updateConfigParam, passing
	 * its key, new value and default. This keeps the config tab in step with edits made in the
	 * table.
	 */
	private void updateConfigParam( JSONObject json )
	{
		params.setText( Utils.updateConfigParam( params.getText( ), json.optString( "key" ), json.optString( "value" ), json.optString( "defaultValue" ) ) );
	}

	private JPanel getParamTablePanel( )
	{
		BGUTable table = new BGUTable( parameterTableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.addMouseListener( new MouseAdapter( )
		{
			@Override
			public void mouseClicked( MouseEvent event )
			{
				// Only a left double-click opens the editor. It receives the selected row's own
				// JSONObject, so its changes show up directly in the table model.
				if( SwingUtilities.isLeftMouseButton( event ) && event.getClickCount( ) == 2 )
				{
					( new ParameterEditor( "Редактор параметра", parameterTableModel.getSelectedRow( ) ) ).open( );
				}
			}
		} );
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( BGSwingUtilites.wrapScrollPane( table, 500, 100 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
		return panel;
	}

	private JPanel getTopPanel ()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
	    panel.add( new JLabel( "Модуль: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			    GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		panel.add( modules,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Статус: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 0, 5 ), 0, 0 ) );
		panel.add( statusComboBox, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Приоритет: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 0, 5 ), 0, 0 ) );
		panel.add( priorityComboBox, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		return panel;
	}

	@Override
    public boolean doApply() throws Exception
    {
	    // A null selection gives a null key, and the check below then rejects it.
	    String key = modules.getSelectedItem( ) != null ? modules.getSelectedItem( ).getKey( ) : null;
        // "-2" is the module key that must be replaced by a real module before saving.
        if( key == null  || "-2".equals( key ) )
        {
            ClientUtils.showErrorMessageDialog( "Выберите модуль" );
            return false;
        }

        // The task class and its title both come from the selected list entry.
        KeyValue keyValue = taskList.getSelectedValue();
        if( keyValue == null )
        {
            ClientUtils.showErrorMessageDialog( "Выберите задачу" );
            return false;
        }

        // Reverses the key format built in doDialogPanel: "p5" is stored as plugin module 5, and
        // "5" as non-plugin module 5.
        data.setPlugin( key.startsWith( "p" ) );
        data.setModuleId( Utils.parseInt( data.isPlugin( ) ? key.substring( 1 ) : key ) );
        data.setTaskStatus(statusComboBox.getSelectedItem());
        data.setClassName( keyValue.getKey( ) );
        data.setTitle( keyValue.getValue( ) );
        // Parameters are saved from the config text, which table edits have already updated
        // through updateConfigParam.
        data.setParams( params.getText( ) );
	    // Choosing the id 0 entry stores priority 0.
	    data.setPriority( priorityComboBox.getSelectedItem( ).getId( ) );
	    data.setComment( comment.getText( ) );

        return true;
    }

    @Override
    protected BGOptionPane getBGOptionPane()
    {
        // On cancel, data is set to null, so code that reads the edited object afterwards sees
        // null rather than a partly edited task.
        return new BGOptionPane( panel, title )
        {
            @Override
            protected void doCancel()
            {
                TaskDependentEditor.this.data = null;
            }
        };
    }

	/**
	 * Editor for one parameter row. Only the value can be edited; the key and the description with
	 * its default are read-only.
	 */
	class ParameterEditor extends BGEditorDialog<JSONObject>
	{
		private JTextField paramKeyField = new JTextField( 30 );
		private JTextField paramValueField = new JTextField( 30 );
		private JTextArea paramTitle = new JTextArea( 3, 30 );

		public ParameterEditor( String title, JSONObject data )
		{
			super( title, data );
		}

		@Override
		public void doDialogPanel( )
		{
			// The background is saved before setEditable(false) and set back afterwards, so the
			// read-only key field keeps the look of an editable field.
			final Color bg = paramKeyField.getBackground( );
			paramKeyField.setEditable( false );
			paramKeyField.setBackground( bg );
			paramTitle.setEditable( false );
			paramTitle.setMargin( new Insets( 3, 3, 3, 3 ) );
			addFieldV( "Параметр:", paramKeyField );
			addFieldV( "Значение:", paramValueField );
			addFieldV( "Описание:", BGSwingUtilites.wrapScrollPane( paramTitle, 500, 100 ) );

			paramKeyField.setText( data.optString( "key" ) );
			paramValueField.setText( data.optString( "value" ) );
			// The description area shows the default value first, then a blank line, then the
			// parameter's title text.
			paramTitle.setText( "Значение по умолчанию: " + data.optString( "defaultValue" ) + "\n\n" + data.optString( "title" ) );
		}

		@Override
		public boolean doApply( ) throws Exception
		{
			// The order matters: the value is stored in the row object first, then copied into the
			// outer dialog's config text, and only then is the table told to repaint with the new
			// data.
			data.put( "value", paramValueField.getText( ) );
			updateConfigParam( data );
			parameterTableModel.fireTableDataChanged( );
			return true;
		}
	}
}
