/*
 * Swing sub-panel of the contract editor that shows a contract's current limit, lets the user
 * change it either permanently or for a number of days, and lists two paged tables: the limit
 * change log and the scheduled limit-change tasks. The constructor builds the widgets and takes
 * the ContractLimitService port, and all later reads and writes go through that port. setData is
 * the single refresh path: it reloads the current limit, clears the inputs and reruns both
 * searches. Every successful change calls setData and then publishes an UpdateContractTreeEvent on
 * the EventBus.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.client;

import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import jakarta.xml.ws.Holder;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.RowSorterEvent;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractSubPanel_Limit
    extends ContractSubPanel
{
    /**
     * Paging control for the log table: its page is sent with each log search and then replaced by
     * the page object the service returns.
     */
    private BGControlPanelPages logPagePanel = new BGControlPanelPages();

    /**
     * Paging control for the task table, used the same way as logPagePanel but by
     * searchContractLimitAvtoList.
     */
    private BGControlPanelPages avtoPagePanel = new BGControlPanelPages();

    /**
     * Limit amount typed by the user; together with periodField it decides on OK whether the
     * change is permanent (empty period) or limited to a number of days.
     */
    private FloatTextField limitField;
    private IntTextField periodField;
    private BGTextField commentTf;
    private LimitLogTableModel limitLogTableModel;
    private LimitAvtoTableModel limitAvtoTableModel;

    private BGUTable limitLogTable;
    private BGUTable limitAvtoTable;

    /**
     * Holds the four AvtoButton toggles. The selected button's action command ("on", "off",
     * "cancel" or empty) is sent as the status filter of every task search.
     */
    private ButtonGroup avtoStatusBbuttonGroup = new ButtonGroup();

    /**
     * Remote service port taken from the client context; every limit read, update and task
     * cancellation in this panel goes through it.
     */
    private ContractLimitService contractLimitService;

    public ContractSubPanel_Limit()
    {
        this.limitField = new FloatTextField( 10 );
        this.periodField = new IntTextField();
        this.commentTf = new BGTextField();

        // The models are created before the tables, and the tables before jbInit, because jbInit
        // places these instances into the layout.
        this.limitLogTableModel = new LimitLogTableModel(LimitLogTableModel.class.getName());
        this.limitAvtoTableModel = new LimitAvtoTableModel(LimitAvtoTableModel.class.getName());

        this.limitLogTable = new BGUTable( limitLogTableModel );
        this.limitAvtoTable = new BGUTable( limitAvtoTableModel );

        this.contractLimitService = getContext().getPort( ContractLimitService.class );

        // A layout failure is reported in a dialog instead of being thrown, so the panel is still
        // constructed.
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }

        rb_name = ClientUtils.getRBName( ContractPanel_Parameters.class );

        getModuleDoc( ContractPanel_Parameters.class.getClass() );

        // A change of the log table's sort order reruns setData, not just the log search, so the
        // limit field is reloaded and the period and comment inputs are cleared as well.
        limitLogTable.getRowSorter().addRowSorterListener( ( e ) -> {
                    if( RowSorterEvent.Type.SORT_ORDER_CHANGED.equals( e.getType() ) ) {
                        setData();
                    }
                }
        );
        limitLogTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    @Override
    public void setParentComponent( ContractEditor parent )
    {
        super.setParentComponent( parent );
    }

    /**
     * Lays the panel out as one split pane, with the limit and log area as the first component and
     * the task table area as the second, filling the whole panel.
     */
    private void jbInit()
                    throws Exception
    {
        // A minimum of 0 keeps negative day counts out of the manual period input.
        periodField.setMinValue( 0L );

        this.setLayout( new GridBagLayout() );
        this.add( new BGSplitPaneNoBorder( 0, getLimitLogPanel(), getLimitAvtoPanel(), 200L ),
                        new GridBagConstraints( 0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    /**
     * Builds the manual edit row in grid columns 0 to 4: limit, a "/" label, days, comment and OK,
     * so the row reads like the "value/days" preset buttons. Only the comment field has horizontal
     * weight, so it alone absorbs extra width.
     */
    private JPanel getEditLimitPanel()
    {
        JPanel editLimit = new JPanel( new GridBagLayout() );

        JLabel slashLabel = new JLabel();
        // Style value 1 is Font.BOLD.
        slashLabel.setFont( new Font( "Dialog", 1, 16 ) );
        slashLabel.setText( "/" );

        editLimit.setBorder( new BGTitleBorder( " Лимит " ) );
        editLimit.add( limitField,
                        new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editLimit.add( periodField,
                        new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editLimit.add( commentTf,
                        new GridBagConstraints( 3, 0, 1, 1, 1D, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                        new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        editLimit.add( slashLabel,
                        new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets( 0, 0, 5, 0 ), 0, 0 ) );

        BGButton buttonOk = new BGButton( "OK" );
        // An empty days field sends the raw limit text to updateLimit, which runs the active-task
        // check. Otherwise the limit and days are parsed here, with BigDecimal.ZERO and -1 passed
        // as the fallbacks, and sent to updatePeriodLimit. For example, limit "-50" with days "3"
        // calls updatePeriodLimit(-50, 3, comment).
        buttonOk.addActionListener( e ->
        {
            String period = periodField.getText().trim();
            if( period.length() == 0 )
                updateLimit( limitField.getText().trim(), commentTf.getText().trim() );
            else
                updatePeriodLimit( Utils.parseBigDecimal( limitField.getText().trim(), BigDecimal.ZERO ),
                                Utils.parseInt( period, -1 ), commentTf.getText().trim() );
        } );
        editLimit.add( buttonOk, new GridBagConstraints( 4, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return editLimit;
    }

    /**
     * Builds one button per ";"-separated token of the setup value, or of the default list when
     * the key is absent. Buttons fill a grid seven wide, so the 14 default tokens make two rows.
     * Each button's action command is its token text, which the shared listener parses.
     */
    private JPanel getButtonsLimitPanel()
    {
        // "=value" sets the limit, "value/days" sets it for the given number of days
        String limits = setup.get( "dbinfo.contract.limit.values",
                        "=-1000;=-500;=-300;=-150;=-50;=-30;=-10;=0;-5/1;-50/1;-100/1;-15/3;-50/3;-100/3" );

        JPanel buttonsLimitPanel = new JPanel( new GridLayout( 0, 7 ) );
        {
            StringTokenizer st = new StringTokenizer( limits, ";" );
            while( st.hasMoreTokens() )
            {
                String value = st.nextToken().trim();
                BGButton button = new BGButton();
                button.setText( value );
                button.setActionCommand( value );
                button.addActionListener( e ->
                {
                    String actionCommand = e.getActionCommand();
                    if( actionCommand != null )
                    {
                        // A lone "=" fails the length check and falls through to the "/" branch.
                        // It has no "/", so clicking it does nothing.
                        if( actionCommand.startsWith( "=" ) && actionCommand.length() > 1 )
                            updateLimit( actionCommand.substring( 1 ), "" );
                        else
                        {
                            // For "-15/3", pos is 3, so limit "-15" and days "3" go to
                            // updatePeriodLimit. pos > 0 rejects tokens such as "/5", and the
                            // length check rejects "-5/". Any token that matches neither form is
                            // silently ignored.
                            int pos = actionCommand.indexOf( "/" );
                            if( pos > 0 && actionCommand.length() > pos + 1 )
                                updatePeriodLimit( Utils.parseBigDecimal( actionCommand.substring( 0, pos ), BigDecimal.ZERO ),
                                                Utils.parseInt( actionCommand.substring( pos + 1 ), -1 ), "" );
                        }
                    }
                } );

                buttonsLimitPanel.add( button );
            }
        }

        return buttonsLimitPanel;
    }

    /**
     * Sets up the log page panel with page 1 and 15 rows per page. Any property change on it whose
     * name starts with "to" reruns only the log search, not setData.
     */
    private JPanel getLimitLogPanel()
    {
        this.logPagePanel.setBorder( new BGTitleBorder( " Страница " ) );
        this.logPagePanel.init();
        this.logPagePanel.setPageIndex( 1 );
        this.logPagePanel.setPageSize( 15 );
        this.logPagePanel.addPropertyChangeListener( ( e ) -> {
                    String propertyName = e.getPropertyName();
                    if( propertyName != null && propertyName.startsWith( "to" ) ) {
                        searchContractLimitLogList();
                    }
                }
        );

        // The edit row and the page panel share the top row, and only the edit row widens.
        JPanel limitPanel = new JPanel( new GridBagLayout() );
        limitPanel.add( getEditLimitPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        limitPanel.add( logPagePanel, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        // The preset buttons are added first but sit at gridy 1, between the edit row at gridy 0
        // and the log table at gridy 2. The table has the only vertical weight, so it takes all
        // spare height.
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( getButtonsLimitPanel(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( limitPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

        panel.add( new JScrollPane( limitLogTable ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    /**
     * Builds the task area: a row of status toggles and the task page panel above the task table.
     * A status click and a page panel property change starting with "to" both rerun only the task
     * search.
     */
    private JPanel getLimitAvtoPanel()
    {
        this.avtoPagePanel.addPropertyChangeListener( ( e ) -> {
                    String propertyName = e.getPropertyName();
                    if( propertyName != null && propertyName.startsWith( "to" ) ) {
                        searchContractLimitAvtoList();
                    }
                }
        );

        // A single listener is shared by all four toggles. The new filter is read from the button
        // group at search time, so the listener needs no per-button state.
        ActionListener actionListener = ( e ) -> searchContractLimitAvtoList();

        // Each gridx++ puts the next component in the next column of the top row.
        int gridx = 0;

        JPanel topPanel = new JPanel( new GridBagLayout() );
        topPanel.add( new AvtoButton( "Активные", "on", true, avtoStatusBbuttonGroup, actionListener ),
                        new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        topPanel.add( new AvtoButton( "Выполненые", "off", false, avtoStatusBbuttonGroup, actionListener ),
                        new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        topPanel.add( new AvtoButton( "Отмененные", "cancel", false, avtoStatusBbuttonGroup, actionListener ),
                        new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // This toggle sends an empty string as the status filter.
        topPanel.add( new AvtoButton( "Все", "", false, avtoStatusBbuttonGroup, actionListener ),
                        new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The page panel gets all horizontal weight and is anchored EAST, which pushes it to the
        // right end of the row.
        topPanel.add( avtoPagePanel, new GridBagConstraints( gridx++, 0, 1, 1, 1D, 0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Задания на изменение лимита" ) );
        panel.add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( limitAvtoTable ), new GridBagConstraints( 0, 1, 1, 1, 1D, 1D, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Refreshes the panel in a fixed order: current limit from the service, cleared period and
     * comment, log search, task search. Clearing the period means the next OK is a permanent
     * change unless days are typed again. The two searches catch their own errors, so only a
     * failure of getCurrentContractLimit skips the remaining steps.
     */
    @Override
    public void setData()
    {
        try
        {
            limitField.setText( String.valueOf( contractLimitService.getCurrentContractLimit( getContractId() ) ) );
            periodField.setText( "" );
            commentTf.setText( "" );
            searchContractLimitLogList();
            searchContractLimitAvtoList();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void searchContractLimitLogList()
    {
        try
        {
            // With no user sort, the log is requested with "date:1"; the task search below sends
            // the table's sort unchanged, even when it is empty.
            String[] sort = limitLogTable.getSort();
            sort = sort.length == 0 ? new String[]{"date:1"} : sort;
            SearchResult<ContractLimitLog> searchResult = contractLimitService.searchContractLimitLogList( getContractId(), null,
                    sort, logPagePanel.getPage() );
            // The returned page is written back so the page panel matches what the server actually
            // served.
            logPagePanel.setPage( searchResult.getPage() );
            limitLogTableModel.setData( searchResult.getList(), false );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void searchContractLimitAvtoList()
    {
        try
        {
            // The status comes from the selected toggle. "Активные" is selected from construction,
            // and the group keeps one toggle selected after that.
            SearchResult<ContractLimitAvto> searchResult = contractLimitService.searchContractLimitAvtoList( getContractId(),
                            avtoStatusBbuttonGroup.getSelection().getActionCommand(), limitAvtoTable.getSort(), avtoPagePanel.getPage() );
            avtoPagePanel.setPage( searchResult.getPage() );
            limitAvtoTableModel.setData( searchResult.getList(), false );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Changes the limit with no end date, after asking the service whether active limit-change
     * tasks exist. The service returns a reject flag and puts the count of active tasks in the
     * holder. With 0 tasks the update runs directly. With, say, 2 tasks and reject true it stops
     * with an error. With 2 tasks and reject false the user must confirm first.
     */
    private void updateLimit( String limit, String comment )
    {
        try
        {
            // Holder is the JAX-WS out-parameter carrier; the service sets its value to the active
            // task count.
            Holder<Integer> amountHolder = new Holder<Integer>( 0 );
            boolean reject = contractLimitService.checkContractLimitUpdate( getContractId(), amountHolder );
            int taskAmount = amountHolder.value;

            if( taskAmount > 0 )
            {
                if( reject )
                {
                    JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Нельзя изменять лимит без указания срока действия,\n"
                                    + "так как есть активные задачи на изменение лимита!", "Ошибка", JOptionPane.ERROR_MESSAGE );
                    return;
                }
                else
                {
                    int result = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                                    "У договора есть активные задачи на изменение лимита! Вы уверены,\n"
                                                    + "что хотите изменить лимит без указания срока действия?",
                                    "Подтверждение", JOptionPane.YES_NO_OPTION );
                    // Only an explicit "Yes" proceeds; "No" or closing the dialog cancels the update.
                    if( result != JOptionPane.YES_OPTION )
                        return;
                }
            }

            // The limit string is parsed only here, with BigDecimal.ZERO passed as the fallback to
            // Utils.parseBigDecimal.
            contractLimitService.updateContractLimit( getContractId(), Utils.parseBigDecimal( limit, BigDecimal.ZERO ),
                            comment );
            setData();

            // The event carries the module and contract ids, so EventBus subscribers can refresh
            // that contract's entry.
            EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Sets a limit for a number of days. Unlike updateLimit it makes no active-task check, and it
     * passes the period through as given, including the -1 fallback from parsing. A null limit
     * returns without any message.
     */
    private void updatePeriodLimit( BigDecimal limit, int period, String comment )
    {
        if( limit != null )
        {
            try
            {
                contractLimitService.updateContractLimitPeriod( getContractId(), limit, period, comment );
                setData();

                EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    /**
     * Cancels the selected limit-change tasks in one service call after a yes/no confirmation, and
     * asks the user to pick a row when none is selected. The tree event is published only when
     * cancellation succeeds, but setData runs either way so the tables show the server's current
     * state.
     */
    @Override
    public void deleteItem()
    {
        List<ContractLimitAvto> selectedRows = limitAvtoTableModel.getSelectedRows();
        if( selectedRows.size() == 0 )
            ClientUtils.showErrorMessageDialog( "Выберите задание на восстановление лимита" );
        else if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Отменить задание(я)?",
                        "Отмена задания(й)", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            // Only the task ids are sent; the service receives the contract id alongside them.
            List<Integer> taskIds = new ArrayList<>();
            for( ContractLimitAvto selectRow : selectedRows )
                taskIds.add( selectRow.getId() );
            try
            {
                contractLimitService.cancelLimitChangeTask( getContractId(), taskIds );

                EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }

            setData();
        }
    }

    /**
     * Table model for the limit change log. It adds columns for date, user, limit, days and
     * comment, and overrides only the rendering of the days column.
     */
    class LimitLogTableModel
        extends BGTableModel<ContractLimitLog>
    {
        public LimitLogTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Пользователь", 150, 200, 250, "userName", false, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Лимит", 100, 120, 150, "limitValue", false, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "Дней", 50, 50, 50, "days", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
            addColumn( "Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( ContractLimitLog val, int column )
                        throws Exception
        {
            String identifier = getIdentifier( column );

            // A days value of 0 is shown as an empty cell, while for example 3 becomes "3"; other
            // columns use the inherited lookup.
            if( "days".equals( identifier ) )
            {
                int daysValue = val.getDays();
                return daysValue == 0 ? "" : String.valueOf( daysValue );
            }
            return super.getValue( val, column );
        }
    }

    /**
     * Table model for limit-change tasks. It resolves user ids to names through a user directory
     * loaded once in its constructor, and maps status codes to display text.
     */
    class LimitAvtoTableModel
        extends BGTableModel<ContractLimitAvto>
    {
        private Directory<UserInfo> userDirectory;

        public LimitAvtoTableModel( String name )
        {
            super( name );
            try
            {
                // The directory is fetched once per model. On BGException the error is shown and
                // the field stays null.
                userDirectory = ContractSubPanel_Limit.this.getContext().getDirectory( UserInfo.class, 0 );
            }
            catch( BGException ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
            addColumn( "Изменение лимита на", 150, 200, 250, "value", true, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "Статус", 150, 200, -1, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Пользователь", -1, -1, -1, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( ContractLimitAvto value, int column )
                        throws Exception
        {
            String identifier = getIdentifier( column );

            if( "userId".equals( identifier ) )
            {
                // A user id not found in the directory produces a null cell.
                UserInfo user = userDirectory.get( value.getUserId() );
                return user == null ? null : user.getName();
            }
            else if( "status".equals( identifier ) )
            {
                // A status code with no matching ContractLimitAvtoStatus is shown as its raw code
                // instead of failing the row.
                ContractLimitAvtoStatus status = ContractLimitAvtoStatus.ALL.getStatusByCode( value.getStatus() );
                return status == null ? value.getStatus() : status.toString();
            }
            return super.getValue( value, column );
        }
    }

    /**
     * Toggle button that at construction stores its filter code as the action command, sets its
     * initial selection, joins the given group and registers the shared search listener.
     */
    class AvtoButton
        extends JToggleButton
    {
        public AvtoButton( String title, String actionCommand, boolean selected, ButtonGroup buttonGroup, ActionListener actionListener )
        {
            super( title );
            setActionCommand( actionCommand );
            // Selection is set before joining the group because ButtonGroup.add keeps a selected
            // button as the group's selection only when the group has none yet. That is how
            // "Активные" becomes the initial filter.
            setSelected( selected );
            buttonGroup.add( this );
            addActionListener( actionListener );
        }
    }
}
