/*
 * Builds a Swing panel that lists registers of one kind, loads new ones from files, and processes,
 * rolls back or deletes them through IntegrationService. The kind is fixed by the type field, and
 * most service calls receive it. The filter row fetches registers for a period into
 * registersTable. Double-clicking a row loads that register's items and load log into the lower
 * tabs. The load form reads the chosen file, Base64-encodes it, sends it with the pattern, date
 * and title, then refreshes the list and shows the new register. setData does nothing until init()
 * sets the inherited init flag, and the service port is fetched once and cached.
 */
package ru.seltevo.bgbilling.kernel.integration.client;

import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNavigation;
import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.Result;

public abstract class RegistryLoad
    extends BGPanel
{
    /**
     * Register kinds passed as type to the service; apart from that, only the operation-type
     * column header in OpperationTableModel depends on which one is set.
     */
    protected static final int PAYMENT = 0;
    protected static final int CHARGE = 1;
    protected int type = PAYMENT;
    protected String tabName = "";
    
    /**
     * Register property names bound to the columns of RegistersTableModel.
     */
    private final static String NAME_DATE = "date";
    private final static String NAME_PATTERN_TITLE = "patternTitle";
    private final static String NAME_TITLE = "title";
    private final static String NAME_STATUS = "status";
    private final static String NAME_COUNT = "stringsCount";
    private final static String NAME_ERROR_COUNT = "errorCount";
    private final static String NAME_SUMMA = "summ";
    
    private JTabbedPane reportAndViewPanel = new JTabbedPane();
    private BGControlPanelPeriodNavigation periodPanel = new BGControlPanelPeriodNavigation();
        
    /**
     * Holds the items of the register opened last, filled by viewRegister; its operation-type
     * header reads the type field.
     */
    private OpperationTableModel opperationTableModel = new OpperationTableModel( OpperationTableModel.class.getName() );
    protected BGUTable registerItemsTable = new BGUTable( opperationTableModel );
        
    private RegistersTableModel tableModel = new RegistersTableModel();
    private BGUTable registersTable = new BGUTable( tableModel );
    
    /**
     * Read-only text area showing the server's load log for the register opened last; deleteItem
     * clears it.
     */
    private JTextArea loadReport_TA = new JTextArea();
    private BGSelectFilePanel selectFilePanel = new BGSelectFilePanel(false, true, false);
    
    private BGUComboBox<KeyValue> pattern_CB = new BGUComboBox<>();
    private BGTextField title_TF = new BGTextField();
    private BGControlPanelDateNoB datePanel = new BGControlPanelDateNoB();
    
    /**
     * Stays null until the first getIntegrationService call, which then caches the port.
     */
    private IntegrationService integrationService = null;

    /**
     * type selects the register kind for every query; tabName becomes the title of the items tab
     * next to the load log.
     */
    public RegistryLoad( int type, String tabName ) {
        this.type = type;
        this.tabName = tabName;
        this.module = "integration";
        // Layout errors are shown in a dialog instead of thrown, so the object is still
        // constructed.
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog( ex );
        }
        
        // A double click opens the selected register; single clicks only change the selection used
        // by the action buttons.
        registersTable.addMouseListener(new MouseAdapter(){
           @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    Register row = tableModel.getSelectedRow();
                    if (row != null)
                        viewRegister( row.getId() );
                }
            }
        });
        
        // The period starts as today only, so the first list covers registers dated today.
        LocalDate today = LocalDate.now();
        periodPanel.setDateFrom( TimeUtils.convertLocalDateToDate( today ) );
        periodPanel.setDateTo( TimeUtils.convertLocalDateToDate( today ) );
        // Returns at once while the init flag is false, so nothing is fetched here until init()
        // has run.
        setData();
    }
    
    /**
     * Top row: filter on the left, process/rollback buttons on the right. Below them, a split pane
     * spanning both grid columns with the registers list and the load area. The load area puts the
     * load form above tabs: index 0 is the load log, index 1 is the items table.
     */
    private void jbInit()
        throws Exception
    {
        loadReport_TA.setEditable( false );
        loadReport_TA.setBorder( new EmptyBorder( 3, 5, 3, 5 ) );

        reportAndViewPanel.setBorder( new BGTitleBorder( " Лог загрузки / просмотр реестра" ) );
        reportAndViewPanel.add( "Лог загрузки", getPanel( loadReport_TA ) );
        reportAndViewPanel.add( this.tabName, new JScrollPane( registerItemsTable ) );
                
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( getRegisterActionsPanel(), BorderLayout.NORTH );
        panel.add( reportAndViewPanel, BorderLayout.CENTER );
        
        BGSplitPane splitPane = new BGSplitPane( 0, getRegistersPanel(), panel );
        
        setLayout( new GridBagLayout() );
        add( getFilterPanel(), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( getActionPanel(), new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( splitPane, new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getRegistersPanel() {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Реестры " ) );
        
        panel.add( new JScrollPane( registersTable ),
                   new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }
    
    private JPanel getPanel( JComponent component ) {
        JPanel panel = new JPanel( new GridBagLayout() );
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the scroll pane takes the rest of the
        // row and fills the panel.
        panel.add( new JScrollPane( component ),
                   new GridBagConstraints( 0, 0, 0, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        return panel;
    }

    /**
     * The file, date, pattern, title and button sit in one grid row. Extra width goes 0.8 to the
     * file selector and 0.2 to the title field. Grid columns 6 and 7 hold nothing, so
     * GridBagLayout collapses them.
     */
    private JPanel getRegisterActionsPanel() {
        JButton loadButton = new JButton();
        
        loadButton.setText( "Загрузить" );
        loadButton.addActionListener( e -> loadButton_actionPerformed(e) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Загрузка реестра " ) );
        panel.add( new JLabel( "Файл:" ), 
            new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( selectFilePanel, 
            new GridBagConstraints( 1, 0, 1, 1, 0.8, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        
        panel.add( new JLabel( "Дата:" ), 
            new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( datePanel, 
            new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        
        panel.add( new JLabel( "Шаблон:" ), 
            new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( pattern_CB, 
            new GridBagConstraints( 5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Название:" ), 
            new GridBagConstraints( 8, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( title_TF, 
            new GridBagConstraints( 9, 0, 1, 1, 0.2, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        
        panel.add( loadButton,
            new GridBagConstraints( 10, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private JPanel getFilterPanel() {
        JButton filterButton = new JButton();
        filterButton.setText( ">>" );
        // ">>" re-runs the register query for the current period.
        filterButton.addActionListener( e -> setData() );
        
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Период:" ), 
                   new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( periodPanel, 
                   new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        panel.add( Box.createHorizontalStrut( 8 ), 
                   new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0 ), 0, 0 ) );
        panel.add( filterButton, 
                   new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        BGSwingUtilites.wrapBorder(panel, " Фильтр ");
        return panel;
    }

    /**
     * Both buttons act on the single row returned by getSelectedRow.
     */
    private JPanel getActionPanel() {
        JButton processButton = new JButton();
        processButton.setText("Провести реестр");
        processButton.addActionListener( e -> processButton_actionPerformed(e) );
        
        JButton rollBackButton = new JButton();
        rollBackButton.setText("Откатить реестр");
        rollBackButton.addActionListener( e -> rollBackButton_actionPerformed(e) );

        JPanel actionPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 5, 0 ) );
        actionPanel.setBorder( new BGTitleBorder( " Управление реестром " ) );
        actionPanel.add( processButton );
        actionPanel.add( rollBackButton );
        return actionPanel;
    }

    @Override
    public void setData() {
        if(!init)
            return;

        try {           
            tableModel.setData(
                getIntegrationService().searchRegistersRowList( type, periodPanel.getPeriod() ).getList() );
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Asks the context for the port with index 0 on first use only; later calls return the same
     * instance.
     */
    protected IntegrationService getIntegrationService() {
        if (integrationService == null) {
            integrationService = getContext().getPort( IntegrationService.class, 0 );
        }

        return integrationService;
    }

    protected void init() {
        // The flag is set before the pattern query, so setData works afterwards even if loading
        // the patterns fails.
        init = true;
        try {
            pattern_CB.setData( getIntegrationService().getLoadPatternList( type ) );
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Does nothing when no register is selected or the user answers No. After a successful call
     * the list is reloaded so its status reflects the change.
     */
    public void processButton_actionPerformed(ActionEvent e) {
        Register row = tableModel.getSelectedRow();
        if (row != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Провести реестр?", "Проводка", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                getIntegrationService().processRegister( type, row.getId() );
                ClientUtils.showMessageDialog( "Реестр проведен" );
                setData();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }
    
    /**
     * Same flow as processing, but calls rollbackRegister. A failure leaves the list unrefreshed.
     */
    public void rollBackButton_actionPerformed(ActionEvent e) {
        Register row  = tableModel.getSelectedRow();
        if (row != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Откатить реестр?", "Откат", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                getIntegrationService().rollbackRegister( type, row.getId() );
                ClientUtils.showMessageDialog( "Произведен откат реестра" );
                setData();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }
    
    /**
     * One service call returns both the items and the load log, the log as the "load_log"
     * attribute. It then switches to tab 0 so the log is shown first. A failure shows the
     * exception text and leaves the previous contents in place.
     */
    private void viewRegister( int id ) {
        try {
            Result<RegisterItem> result = getIntegrationService().registerItems( id );
            opperationTableModel.setData( result.getList() );
            loadReport_TA.setText( (String) result.getAttribute( "load_log" ) );
            reportAndViewPanel.setSelectedIndex( 0 );
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog( "Ошибка запроса содержимого реестра " + ex.toString() );
        }
    }

    /**
     * Checks the file, then the pattern, then the date, stopping at the first missing one. A
     * pattern whose key is "0" counts as not chosen.
     */
    public void loadButton_actionPerformed(ActionEvent e) {
        File files = selectFilePanel.getSelectedFile();
        if( files == null ){
            ClientUtils.showErrorMessageDialog("Выберите файл!");
            return;
        }
        KeyValue pattern = pattern_CB.getSelectedItem();
        if( pattern == null || pattern.getKey().equals("0")){
            ClientUtils.showErrorMessageDialog("Выберите шаблон загрузки!");
            return;
        }
        String date = datePanel.getDateString();
        if( Utils.isEmptyString( date ) ){
            ClientUtils.showErrorMessageDialog("Введите дату реестра!");
            return;
        }
        String title = title_TF.getText();
        // A blank title falls back to the file name, e.g. "march.csv".
        if( Utils.isBlankString( title ) ) title = files.getName();
        
        String encodedFile = null;
        // The whole file is read into one Base64 string, which is sent as a single request
        // argument.
        try (FileInputStream in = new FileInputStream( files )) {
            encodedFile = Base64.encode( in );
        } catch (IOException ex) {
            ClientUtils.showErrorMessageDialog( ex );
        }
        // For a key such as "5:abc" the id sent is "5"; a key without ':' is sent whole. The list
        // is reloaded on both success and failure; only success opens the new register by the id
        // the server returned.
        try { 
            // the pattern id is the part of the key before ':'
            int id = getIntegrationService().loadRegister( pattern.getKey().split(":")[0], type, encodedFile, datePanel.getDate(), title );
            
            setData();
            viewRegister( id );
        } catch (Exception e1) {
            setData();
            ClientUtils.showErrorMessageDialog( e1 );
        }
    }

    @Override
    public void deleteItem() {
        List< Register > registersRows = tableModel.getSelectedRows();
        if (!registersRows.isEmpty() && 
            JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить реестр(ы)?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                for( Register registersRow: registersRows){
                    getIntegrationService().deleteRegister( type, registersRow.getId() );
                }
                loadReport_TA.setText("");
                setData();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }
    
    /**
     * An id column followed by seven columns, each bound to a Register property through the NAME_
     * constants.
     */
    class RegistersTableModel extends BGTableModel<Register>
    {
        public RegistersTableModel()
        {
            super( RegistersTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {            
            addColumnId();
            addColumn( "Дата", 100, 100, 100, NAME_DATE, true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
            addColumn( "Имя шаблона", 100, -1, -1, NAME_PATTERN_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn( "Заголовок", 200, -1, -1, NAME_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn( "Статус", 150, 150, 150, NAME_STATUS, true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn( "Количество", 100, 100, 100, NAME_COUNT, true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Ошибок", 100, 100, 100, NAME_ERROR_COUNT, true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Сумма", 150, 150, 150, NAME_SUMMA, true, DecimalTableCellRenderer.DEFAULT() );
        }   
    }

    /**
     * Column order matters: getValue picks the extra-parameters column by its position.
     */
    public class OpperationTableModel extends BGTableModel< RegisterItem > {
        public OpperationTableModel( String name ) {
            super( name );
        }

        @Override
        protected void initColumns() {
            addColumn( "ID", 80, 80, 80, "balanceItemId", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Дата", 100, 100, 100, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumn( "Договор", 100, -1, -1, "contract", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // The header reads "payment type" for PAYMENT and "charge type" for any other type.
            addColumn( type == PAYMENT ? "Тип платежа" : "Тип расхода", 200, 250, 400,
                    "operationTypeTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn( "Сумма", 150, 150, 150, "summa", true, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "Комментарий", 100, -1, -1, "balanceItemComment", true,HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Доп.параметры", 250, 250, 400, "extraParametersMap", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( RegisterItem val, int column) throws Exception {
            // the extra parameters column is shown as text
            if(column == 6){
                return val.extraParametersAsString();
            }else{
                return super.getValue(val, column);
            }
        }                                
    }    
}
