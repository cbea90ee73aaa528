package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор задания планировщика: модуль и задача, расписание (месяцы, дни, дни недели, часы,
 * минуты), период действия, статус, приоритет, параметры и комментарий; для пакетного задания -
 * список зависимых задач.
 */
public class TaskEditor
	extends BGEditorDialog<LightweightTaskData>
{
	private final SchedulerTaskPanel parentPanel;

	private final BGUComboBox<KeyValue> modules = new BGUComboBox<KeyValue>();
	private final BGUList<KeyValue> taskList = new BGUList<KeyValue>();
	private final BGComboBox<TaskStatus> statusComboBox = new BGComboBox<TaskStatus>();
	private final BGUComboBox<IdTitle> priorityComboBox = new BGUComboBox<IdTitle>();

	private final JTextField monthField = new JTextField( 20 );
	private final JTextField dayField = new JTextField( 20 );
	private final JTextField dayOfWeekField = new JTextField( 20 );
	private final JTextField hourField = new JTextField( 20 );
	private final JTextField minField = new JTextField( 20 );
	private final BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB( false );

	private final BGConfigEditorPane params = new BGConfigEditorPane();
	private final BGTextArea comment = new BGTextArea( 2, 60 );

	private final BGUList<DependentTask> dependentList = new BGUList<DependentTask>();
	private final List<DependentTask> dependentTasks = new ArrayList<>();

	public TaskEditor( String title, LightweightTaskData data, SchedulerTaskPanel parent )
	{
		super( title, data );
		this.parentPanel = parent;
	}

	@Override
	public void doDialogPanel()
	{
		// модули с ключом "-1" - разделители
		modules.setData( parentPanel.modules.stream().map( item -> !"-1".equals( item.getKey() )
			? new KeyValue( item.getKey(), item.getValue() ) : new BGUComboBox.Separator( item.getValue() ) ).toList() );
		modules.addItemListener( e -> {
			if( e.getStateChange() == ItemEvent.SELECTED )
			{
				loadTasks();
			}
		} );

		taskList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		statusComboBox.setModel( new DefaultComboBoxModel<TaskStatus>( TaskStatus.values() ) );
		priorityComboBox.setData( parentPanel.priorityItems );
		dependentList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		JPanel top = new JPanel( new GridBagLayout() );
		top.add( new JLabel( "Модуль: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		top.add( modules, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		top.add( new JLabel( "Статус: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 20, 0, 5 ), 0, 0 ) );
		top.add( statusComboBox, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		top.add( new JLabel( "Приоритет: " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 20, 0, 5 ), 0, 0 ) );
		top.add( priorityComboBox, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel schedule = new JPanel( new GridBagLayout() );
		addScheduleField( schedule, 0, "Месяцы (1-12):", monthField );
		addScheduleField( schedule, 1, "Дни месяца (1-31):", dayField );
		addScheduleField( schedule, 2, "Дни недели (1-7):", dayOfWeekField );
		addScheduleField( schedule, 3, "Часы (0-23):", hourField );
		addScheduleField( schedule, 4, "Минуты (0-59):", minField );
		schedule.add( new JLabel( "Период действия:" ), new GridBagConstraints( 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
		schedule.add( periodPanel, new GridBagConstraints( 1, 5, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
		schedule.add( new JLabel( "Значения через запятую, пусто - любое значение" ), new GridBagConstraints( 0, 6, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add( "Задача", BGSwingUtilites.wrapScrollPane( taskList, 700, 180 ) );
		tabbedPane.add( "Расписание", schedule );
		tabbedPane.add( "Конфиг", BGSwingUtilites.wrapScrollPane( params, 700, 120 ) );
		tabbedPane.add( "Пакет задач", getDependentPanel() );

		panel.add( top, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		panel.add( tabbedPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JLabel( "Комментарий" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.3, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 5, 10, 5 ), 0, 0 ) );

		// заполнение полей из задания
		String moduleId = data.isPlugin() ? "p" + data.getModuleId() : String.valueOf( data.getModuleId() );
		for( KeyValue keyValue : parentPanel.modules )
		{
			if( moduleId.equals( keyValue.getKey() ) )
			{
				modules.setSelectedItem( keyValue );
				break;
			}
		}
		loadTasks();
		for( IdTitle idTitle : parentPanel.priorityItems )
		{
			if( idTitle.getId() == data.getPriority() )
			{
				priorityComboBox.setSelectedItem( idTitle );
				break;
			}
		}
		statusComboBox.setSelectedItem( data.getTaskStatus() );
		monthField.setText( maskToText( data.getMonth(), 1 ) );
		dayField.setText( maskToText( data.getDay(), 1 ) );
		dayOfWeekField.setText( maskToText( data.getDayOfWeek(), 1 ) );
		hourField.setText( maskToText( data.getHour(), 0 ) );
		minField.setText( maskToText( data.getMin(), 0 ) );
		if( data.getPeriod() != null )
		{
			periodPanel.setDateFrom( data.getPeriod().getDateFrom() );
			periodPanel.setDateTo( data.getPeriod().getDateTo() );
		}
		params.setText( data.getParams() );
		comment.setText( data.getComment() );
		if( data.getDependentTasks() != null )
		{
			dependentTasks.addAll( data.getDependentTasks() );
		}
		dependentList.setData( dependentTasks );
	}

	private void addScheduleField( JPanel schedule, int row, String label, JTextField field )
	{
		schedule.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
		schedule.add( field, new GridBagConstraints( 1, row, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
	}

	private JPanel getDependentPanel()
	{
		JButton add = new JButton( "Добавить" );
		JButton edit = new JButton( "Изменить" );
		JButton delete = new JButton( "Удалить" );

		add.addActionListener( e -> {
			TaskDependentEditor editor = new TaskDependentEditor( "Зависимая задача", new DependentTask(), parentPanel );
			editor.open();
			if( editor.isDoApply() && editor.getData() != null )
			{
				dependentTasks.add( editor.getData() );
				dependentList.setData( dependentTasks );
			}
		} );
		edit.addActionListener( e -> {
			DependentTask selected = dependentList.getSelectedValue();
			if( selected == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите задачу" );
				return;
			}
			new TaskDependentEditor( "Зависимая задача", selected, parentPanel ).open();
			dependentList.setData( dependentTasks );
		} );
		delete.addActionListener( e -> {
			DependentTask selected = dependentList.getSelectedValue();
			if( selected != null )
			{
				dependentTasks.remove( selected );
				dependentList.setData( dependentTasks );
			}
		} );

		JPanel buttons = new JPanel( new GridBagLayout() );
		buttons.add( add, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		buttons.add( edit, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		buttons.add( delete, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel result = new JPanel( new GridBagLayout() );
		result.add( BGSwingUtilites.wrapScrollPane( dependentList, 600, 180 ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		result.add( buttons, new GridBagConstraints( 1, 0, 1, 1, 0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
		return result;
	}

	/**
	 * Загрузка списка задач выбранного модуля с выделением задачи редактируемого задания.
	 */
	private void loadTasks()
	{
		KeyValue selectedModule = modules.getSelectedItem();
		if( selectedModule == null || selectedModule.getKey() == null || "-1".equals( selectedModule.getKey() ) )
		{
			taskList.setData( new ArrayList<>() );
			return;
		}
		try
		{
			taskList.setData( parentPanel.getSchedulerService().getAvailableSchedulerTasks( selectedModule.getKey() ) );
			ClientUtils.setKeyValueListSelection( taskList, data.getClassName(), null );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Маска в текст: бит N - значение N + base; пустая маска - пустая строка (любое значение).
	 */
	private static String maskToText( long mask, int base )
	{
		String result = Utils.unpackValues( mask, base );
		return "*".equals( result ) ? "" : result;
	}

	/**
	 * Текст в маску; значения вне диапазона [base, base + size) - ошибка.
	 */
	private static long textToMask( String text, int base, int size, String title )
		throws IllegalArgumentException
	{
		long mask = 0;
		for( Integer value : Utils.toIntegerList( text ) )
		{
			int bit = value - base;
			if( bit < 0 || bit >= size )
			{
				throw new IllegalArgumentException( title + ": недопустимое значение " + value );
			}
			mask |= 1L << bit;
		}
		return mask;
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		KeyValue module = modules.getSelectedItem();
		String key = module != null ? module.getKey() : null;
		KeyValue task = taskList.getSelectedValue();
		boolean batch = !dependentTasks.isEmpty();

		// пакетное задание может не иметь своего класса и модуля
		if( !batch )
		{
			if( key == null || "-1".equals( key ) || "-2".equals( key ) )
			{
				ClientUtils.showErrorMessageDialog( "Выберите модуль" );
				return false;
			}
			if( task == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите задачу" );
				return false;
			}
		}

		long month, day, dayOfWeek, hour, min;
		try
		{
			month = textToMask( monthField.getText(), 1, 12, "Месяцы" );
			day = textToMask( dayField.getText(), 1, 31, "Дни месяца" );
			dayOfWeek = textToMask( dayOfWeekField.getText(), 1, 7, "Дни недели" );
			hour = textToMask( hourField.getText(), 0, 24, "Часы" );
			min = textToMask( minField.getText(), 0, 60, "Минуты" );
		}
		catch( IllegalArgumentException ex )
		{
			ClientUtils.showErrorMessageDialog( ex.getMessage() );
			return false;
		}

		if( key != null && !"-1".equals( key ) && (task != null || !batch) )
		{
			data.setPlugin( key.startsWith( "p" ) );
			data.setModuleId( Utils.parseInt( data.isPlugin() ? key.substring( 1 ) : key, -2 ) );
		}
		else
		{
			data.setPlugin( false );
			data.setModuleId( -2 );
		}
		data.setClassName( task != null ? task.getKey() : null );
		data.setTitle( task != null ? task.getValue() : null );
		data.setMonth( (int)month );
		data.setDay( (int)day );
		data.setDayOfWeek( (int)dayOfWeek );
		data.setHour( (int)hour );
		data.setMin( min );
		data.setPeriod( periodPanel.getPeriod() );
		data.setTaskStatus( statusComboBox.getSelectedItem() );
		if( priorityComboBox.getSelectedItem() != null )
		{
			data.setPriority( priorityComboBox.getSelectedItem().getId() );
		}
		data.setParams( params.getText() );
		data.setComment( comment.getText() );
		data.setDependentTasks( new ArrayList<>( dependentTasks ) );

		parentPanel.getSchedulerService().updateTask( data );
		parentPanel.performAction( "refresh" );
		return true;
	}
}
