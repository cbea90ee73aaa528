/*
 * Shows a paged log of scheduler task runs, filtered by period and task. jbInit builds the table,
 * a period navigator set to the current month, a task combo and a page control. Changes to any of
 * these fire the "refresh" action. That action calls SchedulerService.getTaskLog with the selected
 * task id, the period and the page, then loads the returned rows and page info back into the
 * table, pager and record count label. The inner table model shows start and finish as dates and
 * duration as H:M:S.ms.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGControlPanelPeriodNavigation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель для отображения статистики по выполненным задачам
 */
public class SchedulerStatisticPanel
    extends BGUPanel
{
    private BGUTable statisticTable;
    private SchedulerTaskLogTableModel tableModel;

    private BGControlPanelPages page;
    private JLabel recordCountLabel;

    private BGControlPanelPeriodNavigation periodPanel;
    private BGUComboBox<LightweightTaskData> taskFilter;

    private SchedulerService schedulerService;

    public SchedulerStatisticPanel( ClientContext context )
    {
        super( new GridBagLayout(), context );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        tableModel = new SchedulerTaskLogTableModel();
        statisticTable = new BGUTable( tableModel );

        periodPanel = new BGControlPanelPeriodNavigation();
        taskFilter = new BGUComboBox<>();
        page = new BGControlPanelPages();
        recordCountLabel = new JLabel();

        // The period defaults to the current calendar month.
        periodPanel.setDateFrom( TimeUtils.getStartMonth( new Date() ) );
        periodPanel.setDateTo( TimeUtils.getEndMonth( new Date() ) );

        // The task list is fetched once at build time; tasks created later appear only when the
        // panel is rebuilt.
        List<LightweightTaskData> taskList = getSchedulerService().getSchedulerTasks( null );

        // The placeholder with id -1 is inserted first, and that id is what refresh sends when no
        // real task is picked.
        taskList.add( 0, new LightweightTaskData( -1, "Не выбрано" ) );
        taskFilter.setModel( getTaskList( taskList ) );

        JPanel pagePanel = new JPanel( new GridBagLayout() );
        pagePanel.add( recordCountLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        pagePanel.add( page, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 3, 10, 3, 3 ), 0, 0 ) );

        add( getFilterPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 3 ), 0, 0 ) );

        add( pagePanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets( 0, 3, 3, 3 ), 0, 0 ) );

        add( new JScrollPane( statisticTable ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

        // Period and page changes share one listener that just refreshes, so the page index is
        // kept across a period change.
        PropertyChangeListener listener = e -> performAction( "refresh" );
        periodPanel.addPropertyChangeListener( listener );
        page.addPropertyChangeListener( listener );
        taskFilter.addActionListener( e -> {
            // A task change resets to page 1 before refreshing, so the new filter's results start
            // from the beginning.
            page.setPageIndex( 1 );
            performAction( "refresh" );
        });
    }

    private JPanel getFilterPanel()
    {
        // gridx++ lays the four components out left to right in one row. Only the task combo has
        // horizontal weight, so it takes the spare width.
        int gridx = 0;
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( "Фильтр" ) );

        panel.add( new JLabel( "Период: " ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );
        panel.add( periodPanel, new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Задача: " ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 3, 15, 5, 0 ), 0, 0 ) );
        panel.add( taskFilter, new GridBagConstraints( gridx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private SchedulerService getSchedulerService()
    {
        if( schedulerService == null )
        {
            // The service port is fetched on first use and cached for later calls.
            schedulerService = getContext().getPort( SchedulerService.class );
        }
        return schedulerService;
    }

    private DefaultComboBoxModel<LightweightTaskData> getTaskList( List<LightweightTaskData> taskList )
    {
        for( LightweightTaskData lightweightTaskData : taskList )
        {
            // Titles are rewritten in place on the task objects. For example, id 7 "Backup"
            // becomes "[#7] Backup", and the placeholder becomes "[#-1] Не выбрано".
            lightweightTaskData.setTitle( String.format( "[#%d] %s", lightweightTaskData.getId(),
                lightweightTaskData.getTitle() ) );
        }
        return new DefaultComboBoxModel<>( taskList.toArray( new LightweightTaskData[0] ) );
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( e -> {

            LightweightTaskData selectedTask = taskFilter.getSelectedItem();

            SearchResult<SchedulerTaskLog> result = getSchedulerService().getTaskLog( selectedTask.getId(),
                periodPanel.getPeriod(), page.getPage() );
            tableModel.setData( result.getList() );
            // The pager takes the page info returned by the server, so its position and totals
            // match the rows just loaded.
            page.setPage( result.getPage() );

            recordCountLabel.setText( "Всего записей: " + result.getPage().getRecordCount() );
        } );
    }

    class SchedulerTaskLogTableModel
        extends BGTableModel<SchedulerTaskLog>
    {
        private static final long msPerHour = 60 * 60 * 1000;
        private static final long msPerMin = 60 * 1000;

        private DecimalFormat hourMinSecFormat = new DecimalFormat( "00" );
        private DecimalFormat msFormat = new DecimalFormat( "000" );

        public SchedulerTaskLogTableModel()
        {
            super( SchedulerTaskLogTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // Columns are indexed 0 to 4 in this order, and getValue's case numbers rely on it: 2
            // is start, 3 is finish and 4 is duration.
            addColumn( "Код задачи", 100, 100, 100, "taskId", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Название задачи", -1, -1, -1, "taskTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Время запуска", 200, 200, 200, "startTime", true,
                new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
            addColumn( "Время окончания", 200, 200, 200, "finishTime", true,
                new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
            addColumn( "Время выполнения, Ч:М:С.мс", 200, 200, 200, "duration", true,
                HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( SchedulerTaskLog val, int column )
            throws Exception
        {
            switch( column )
            {
                case 2:
                    // Start and finish are stored as epoch milliseconds and wrapped in Date for
                    // the date renderer.
                    return new Date( val.getStartTime() );
                case 3:
                    return new Date( val.getFinishTime() );
                case 4: // Время выполнения, Ч:М:С.мс
                    long duration = val.getDuration();

                    // For example, a duration of 3723456 ms gives hour 1, min 2, sec 3 and ms 456,
                    // shown as "01:02:03.456". Hours over 99 print in full, because "00" only sets
                    // a minimum width.
                    long hour = (duration / msPerHour);
                    long min = (duration - hour * msPerHour) / msPerMin;
                    long sec = (duration - (hour * msPerHour) - (min * msPerMin)) / 1000;
                    long ms = duration % 1000;

                    String result = hourMinSecFormat.format( hour ) + ":" + hourMinSecFormat.format( min ) + ":"
                        + hourMinSecFormat.format( sec ) + "." + msFormat.format( ms );
                    return result;
                default:
                    super.getValue( val, column );
            }
            // Columns 0 and 1, and any other index, are resolved by the base model.
            return super.getValue( val, column );
        }
    }
}
