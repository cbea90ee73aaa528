/*
 * Swing tab that browses database tables through DatabaseService. The left side lists table names
 * page by page, filtered by a module/plugin combo box and a regexp mask. Double-clicking a name
 * selects that table for three right-hand tabs: status info, one record at a time, and paged table
 * data. All three tabs share currentRowData, recordIndex and recordMax. Each tab loads lazily
 * through its DataTabPanel update flag, so a tab queries the service only the first time it is
 * shown after a new table is selected. recordMax is set only when the info tab loads, and record
 * navigation and data paging depend on it.
 */
package ru.seltevo.bgbilling.kernel.database.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.RowData;
import ru.seltevo.common.model.SearchResult;

public class DatabaseMonitor
    extends BGUTabPanel
{
    /**
     * Passed to the superclass constructor as this tab's identifier.
     */
    public static final String TAB_ID = "dbMonitor";

    /**
     * One-based position of the row shown on the record tab. The service receives recordIndex - 1,
     * and a newly selected table resets it to 1.
     */
    private int recordIndex = 1;
    /**
     * Row count taken from the TABLE_ROWS info entry. It is the upper bound for the next and last
     * buttons and stays zero until an info tab has loaded.
     */
    private int recordMax = 0;
    /**
     * Created on first call to getTableNameTable and reused afterwards, including for the sort
     * order in the refresh action.
     */
    private BGUTable table = null;
    /**
     * Assigned in getDataPanel. Every child added there is a DataTabPanel, which the casts in the
     * mouse listener and refreshDataTabs rely on.
     */
    private JTabbedPane tabPanel = null;
    /**
     * Table-name row whose data the tabs show. A new double-click is compared to it by reference
     * to detect that a different table was chosen.
     */
    private RowData currentRowData  = null;
    private BGTextField tableNameMask = null;
    private JLabel recordCount = new JLabel();
    private DatabaseService databaseService = null;
    private BGTextField recordInfo = new BGTextField(15);
    private BGUComboBox<ModulePluginItem> modulePlugins = null;

    /**
     * Page state for the table-name list, while dataPages pages the rows of the data tab.
     */
    private BGControlPanelPages pages = new BGControlPanelPages();
    private BGControlPanelPages dataPages = new BGControlPanelPages();

    private TableNameTableModel tableNameTableModel = new TableNameTableModel( TableNameTableModel.class.getName());
    private TableDataTableModel tableDataTableModel = new TableDataTableModel( TableDataTableModel.class.getName());
    private TableDataRecordTableModel tableDataRecordTableModel = new TableDataRecordTableModel( TableDataRecordTableModel.class.getName());
    private TableStatusTableModel tableInfoTableModel = new TableStatusTableModel( TableStatusTableModel.class.getName());

    public DatabaseMonitor()
    {
        // Builds a context for "kernel.database" with zero ids and an empty string.
        this( new ClientContext( "kernel.database", 0, 0, "" ) );
    }

    public DatabaseMonitor( ClientContext context )
    {
        super( context, TAB_ID, "База данных" );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // getTableNamePanel is evaluated first, which creates modulePlugins and tableNameMask
        // before anything can fire the refresh action that reads them.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getTableNamePanel(), getDataPanel(), 800L);

        setLayout( new GridBagLayout() );
        add( splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0) );

        // Runs only after both panels exist, because the refresh action reads the combo box, the
        // mask field, the name table and pages.
        performAction( "refresh" );
    }

    private JPanel getTableNamePanel()
    {
        pages.addPropertyChangeListener(e ->
        {
            // Only property changes whose names start with "to" count as page navigation and
            // reload the name list. Other property events from the pager are ignored.
            if( e.getPropertyName().startsWith( "to" ) )
            {
                performAction("refresh");
            }
        });

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( getTableNameFilterPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0) );
        panel.add( getPagePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0) );
        panel.add( new JScrollPane( getTableNameTable() ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0) );
        return panel;
    }

    private JPanel getTableNameFilterPanel()
    {
        tableNameMask = new BGTextField();
        tableNameMask.setHorizontalAlignment( JTextField.CENTER );
        tableNameMask.addKeyListener( new KeyAdapter()
        {

            @Override
            public void keyPressed(KeyEvent e)
            {
                if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    // Going back to page 1 before searching keeps a narrower result set from being
                    // requested at a page number beyond its end.
                    pages.setPageIndex( 1 );
                    performAction("refresh");
                }
            }
        });

        modulePlugins = new BGUComboBox<ModulePluginItem>();
        // A different module/plugin also restarts at page 1 for the same reason as the mask field.
        modulePlugins.addItemListener( comboBoxSelect( e ->
        {
            pages.setPageIndex( 1 );
            performAction( "refresh" );
        }));

        // The gridx counter is reset per row: row 0 holds the combo label and combo, row 1 the
        // mask label and mask field.
        int gridx = 0;
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Модуль/Плагин:" ), new GridBagConstraints(gridx++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        panel.add( modulePlugins, new GridBagConstraints(gridx++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,10,0,0),0,0));

        gridx = 0;
        panel.add( new JLabel( "Маска названия таблицы (REGEXP):" ), new GridBagConstraints(gridx++,1,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,0,0),0,0));
        panel.add( tableNameMask, new GridBagConstraints(gridx++,1,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(5,10,0,0),0,0));
        return panel;
    }

    private JPanel getPagePanel()
    {
        int gridx = 0;
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( recordCount, new GridBagConstraints(gridx++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        panel.add( pages, new GridBagConstraints(gridx++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,10,0,0),0,0));
        return panel;
    }

    private BGUTable getTableNameTable()
    {
        if( table == null )
        {
            table = new BGUTable( tableNameTableModel );
            table.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if( e.getClickCount() == 2 )
                    {
                        RowData rowData = tableNameTableModel.getSelectedRow();
                        // The reset runs only for a different row. It rewinds the record position
                        // and data pages and clears every tab's update flag, so each tab reloads
                        // for the new table the next time it is shown. Double-clicking the same
                        // table again changes nothing, and refreshDataTabs then skips the
                        // already-flagged tab.
                        if( rowData != null && rowData != currentRowData )
                        {
                            currentRowData = rowData;
                            recordIndex = 1;
                            dataPages.reset();
                            for( Component component : tabPanel.getComponents() )
                            {
                                DataTabPanel tabPanel = (DataTabPanel)component;
                                tabPanel.setUpdate( false );
                            }
                        }
                        // Loads only the visible tab. The other tabs wait for the tab change
                        // listener.
                        refreshDataTabs();
                    }
                    // The popup opens only when the right-click lands on an already selected row.
                    // rowAtPoint gives -1 outside any row, which never matches, so the menu
                    // actions always apply to the highlighted selection.
                    if( getPopupMenu() != null && SwingUtilities.isRightMouseButton(e) && Arrays.stream( table.getSelectedRows() ).anyMatch( i -> i == table.rowAtPoint( e.getPoint() ) ) )
                    {
                        getPopupMenu().show(table, e.getX(), e.getY());
                    }
                }
            });
        }

        return table;
    }

    private void refreshDataTabs()
    {
        // The flag is set before the load, so a tab is not queried again for the same table
        // whatever the load does. The indices 0, 1 and 2 follow the order in which getDataPanel
        // adds the info, record and data tabs.
        DataTabPanel dataTabPanel = (DataTabPanel)tabPanel.getSelectedComponent();
        if( !dataTabPanel.isUpdate() )
        {
            dataTabPanel.setUpdate( true );
            int tabIndex = tabPanel.getSelectedIndex();
            if( tabIndex == 0 )
                refreshInfoTab();
            else
            if( tabIndex == 1 )
                refreshRecordTab();
            else
            if( tabIndex == 2 )
                refreshDataTab();
        }
    }

    private void refreshInfoTab()
    {
        // With no table selected the info list is emptied and the service is not called.
        tryCall( () ->
        {
            List<RowData> list = new ArrayList<>();
            RowData rowData = currentRowData;
            if( rowData != null )
            {
                getDatabaseService().getTableInfo( rowData.getJson().getString("name") ).forEach( e -> list.add( new RowData( e ) ) );
            }
            tableInfoTableModel.setData( list );

            // update max row count for navigation panel
            recordMax = Utils.parseInt(list.stream().filter( a -> a.getJson().optString( "name" ).equals( "TABLE_ROWS" ) ).findFirst().map( a -> a.getJson().optString( "value" )).orElse( "0" ));
            // Pushes the same count into dataPages so the data tab's pager knows the total before
            // it pages.
            dataPages.setPage( dataPages.getPage().setRecordCount( recordMax ) );
        } );
    }

    private void refreshRecordTab()
    {
        tryCall( () ->
        {
            List<RowData> list = new ArrayList<>();
            RowData rowData = currentRowData;
            if( rowData != null )
            {
                // Converts the one-based position to the service's zero-based index. For example,
                // recordIndex 3 requests index 2.
                getDatabaseService().getTableDataRecord( rowData.getJson().getString("name"), recordIndex - 1 ).forEach( e -> list.add( new RowData( e ) ) );
            }
            tableDataRecordTableModel.setData( list );

            // Shows the position against recordMax. For example, recordIndex 3 and recordMax 10
            // read as 3 of 10.
            recordInfo.setText( Utils.formatInteger( recordIndex ) + " из " + Utils.formatInteger( recordMax ) );
        } );
    }

    private void refreshDataTab()
    {
        tryCall( () ->
        {
            List<String> headers = new ArrayList<>();
            List<RowData> list = new ArrayList<>();
            RowData rowData = currentRowData;
            if( rowData != null )
            {
                // Headers are fetched before the rows so the column set can be rebuilt from them.
                // Both calls use the current dataPages page.
                headers.addAll( getDatabaseService().getTableDataHeaders( rowData.getJson().getString("name") ) );
                getDatabaseService().getTableData( rowData.getJson().getString("name"), dataPages.getPage() ).forEach( e -> list.add( new RowData( e ) ) );
            }
            // Headers are set before data because setHeaders rebuilds the columns whose
            // identifiers are the JSON keys read by getValueAt. With no table selected both lists
            // are empty.
            tableDataTableModel.setHeaders( headers );
            tableDataTableModel.setData( list );
            // Tells the view that the column set itself changed, which a new table with different
            // headers needs.
            tableDataTableModel.fireTableStructureChanged();
        } );
    }

    private JTabbedPane getDataPanel()
    {
        tabPanel = new JTabbedPane();
        // Switching tabs loads the newly shown tab only if its update flag is still clear.
        tabPanel.addChangeListener( e -> refreshDataTabs() );
        tabPanel.add( getDataInfoPanel(), "Информация" );
        tabPanel.add( getDataRecordPanel(), "Данные (записи)" );
        tabPanel.add( getDataTablePanel(), "Данные (таблица)" );
        return tabPanel;
    }

    private DataTabPanel getDataInfoPanel()
    {
        BGUTable table = new BGUTable( tableInfoTableModel );
        int gridy = 0;
        DataTabPanel panel = new DataTabPanel();
        panel.add( new JScrollPane( table ), new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0) );
        return panel;
    }

    private DataTabPanel getDataRecordPanel()
    {
        BGUTable table = new BGUTable( tableDataRecordTableModel );
        DataTabPanel panel = new DataTabPanel();
        panel.add( getRecordNavigationPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0) );
        panel.add( new JScrollPane( table ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0) );
        return panel;
    }

    private JPanel getRecordNavigationPanel()
    {
        // The background is read before setEditable(false) and restored afterwards, so the
        // read-only position field keeps its normal color.
        Color bgColor = recordInfo.getBackground();
        recordInfo.setHorizontalAlignment( JTextField.CENTER );
        recordInfo.setEditable( false );
        recordInfo.setBackground( bgColor );

        JButton firstButton = new JButton( "<<" );
        firstButton.setToolTipText( "к первой записи" );
        firstButton.addActionListener( e ->
        {
            recordIndex = 1;
            refreshRecordTab();
        } );
        JButton prevButton = new JButton( "<" );
        prevButton.setToolTipText( "предыдущая запись" );
        prevButton.addActionListener( e ->
        {
            // Clamps at the first record, so pressing back on record 1 reloads record 1.
            recordIndex = recordIndex > 1 ? recordIndex -1 : 1;
            refreshRecordTab();
        } );
        JButton nextButton = new JButton( ">" );
        nextButton.setToolTipText( "следующая запись" );
        nextButton.addActionListener( e ->
        {
            // Clamps at recordMax. For example, with recordMax 10, pressing next on record 10
            // stays on record 10.
            recordIndex = recordIndex < recordMax ? recordIndex +1 : recordMax;
            refreshRecordTab();
        } );
        JButton lastButton = new JButton( ">>" );
        lastButton.setToolTipText( "к последней записи" );
        lastButton.addActionListener( e ->
        {
            // Jumps straight to recordMax, the count last read from the info tab.
            recordIndex = recordMax;
            refreshRecordTab();
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( firstButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,5,0,5),0,0) );
        panel.add( prevButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,5,0,5),0,0) );
        panel.add( recordInfo, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,5,0,5),0,0) );
        panel.add( nextButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,5,0,5),0,0) );
        panel.add( lastButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,5,0,5),0,0) );

        return panel;
    }

    private DataTabPanel getDataTablePanel()
    {
        // Page navigation on dataPages reloads the data tab directly, bypassing the update flag.
        // The "to" prefix filter matches the one used for the name-list pager.
        dataPages.addPropertyChangeListener(e ->
        {
            if( e.getPropertyName().startsWith( "to" ) )
            {
                refreshDataTab();
            }
        });

        BGUTable table = new BGUTable( tableDataTableModel );
        DataTabPanel panel = new DataTabPanel();
        panel.add( dataPages, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0) );
        panel.add( new JScrollPane( table ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0) );
        return panel;
    }

    private DatabaseService getDatabaseService()
    {
        // The service port is fetched from the context on first use and cached for all later
        // calls.
        if( databaseService == null )
        {
            databaseService = getContext().getPort( DatabaseService.class );
        }
        return databaseService;
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh( e ->
        {
            // The combo box is filled from the service only while it is empty, so the
            // module/plugin list is loaded once. DefaultComboBoxModel selects its first added
            // element, which gives getSelectedItem a value whenever the list is non-empty.
            if( modulePlugins.getItemCount() == 0 )
            {
                DefaultComboBoxModel<ModulePluginItem> comboBoxModel = new DefaultComboBoxModel<>();
                getDatabaseService().getModulePluginList().forEach( a -> comboBoxModel.addElement( new ModulePluginItem( a ) ) );
                modulePlugins.setModel( comboBoxModel );
            }

            List<RowData> list = new ArrayList<>();
            // The selected item's id comes from optInt, which yields 0 when the JSON has no "id".
            // The mask, the current sort and the page go to the server unchanged.
            SearchResult<String> searchResult = getDatabaseService().searchTableNames( modulePlugins.getSelectedItem().json.optInt( "id" ), tableNameMask.getText(), getTableNameTable().getSort(), pages.getPage() );
            searchResult.getList().forEach(a -> list.add( new RowData( a ) ));
            // The page returned by the server replaces the local one, so the pager and the "Всего"
            // label show the server's record count.
            pages.setPage( searchResult.getPage() );
            recordCount.setText( "Всего: " + Utils.formatInteger( searchResult.getPage().getRecordCount() ) );
            tableNameTableModel.setData( list );
        } );
    }

    @Override
    protected void getPopupMenuItems()
    {
        popupMenu.add( "Удалить выделенные таблицы" ).addActionListener( e ->
        {
            // Nothing is sent unless the user confirms the irreversible drop.
            if( ClientUtils.confirm( "ВНИМАНИЕ!!! Удалить таблицы без возможности восстановления?", "Запрос" ) )
            {
                tryCall( () ->
                {
                    // Collects the "name" of every selected row, so one call drops all highlighted
                    // tables. Afterwards the name list is refreshed.
                    getDatabaseService().dropTables( tableNameTableModel.getSelectedRows().stream().map( i -> i.getJson().getString("name") ).collect( Collectors.toList() ) );
                    performAction( "refresh" );
                    refreshDataTabs();
                } );
            }
        });
    }

    /**
     * Table-name list model. Its columns read the JSON keys name, subsystem and size.
     */
    class TableNameTableModel
            extends BGTableModel<RowData>
    {
        public TableNameTableModel(String id)
        {
            super( id );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Название таблицы"           , 100, 200,  -1, "name"      , true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Модуль/Плагин"              , 200, 200, 200, "subsystem" , false, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Размер, в Мб"               , 100, 100, 100, "size"      , true, DecimalTableCellRenderer.DEFAULT() );
        }

        @Override
        public Object getValueAt( RowData object, int columnIndex ) throws BGException
        {
            // Each column identifier is also the JSON key. optString returns an empty string for a
            // missing key, so absent fields show blank instead of failing.
            String field = getIdentifier(columnIndex);
            JSONObject json = object.getJson();
            return json.optString( field );
        }
    }

    /**
     * Model for the record tab: one row per column of the chosen record, as name and value pairs.
     */
    class TableDataRecordTableModel
            extends BGTableModel<RowData>
    {
        public TableDataRecordTableModel(String id)
        {
            super( id );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Название столбца"   , 100, 200, 300, "name"     , true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение"           , 100, 100,  -1, "value"    , true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt( RowData object, int columnIndex ) throws BGException
        {
            String field = getIdentifier(columnIndex);
            JSONObject json = object.getJson();
            return json.optString( field );
        }
    }

    /**
     * Model for the data tab, whose columns are not fixed but come from the table's headers.
     */
    class TableDataTableModel
            extends BGTableModel<RowData>
    {
        /**
         * Each header serves as both column title and JSON key for its cells.
         */
        private List<String> headers = new ArrayList<>();

        public TableDataTableModel(String id)
        {
            super( id );
        }

        public void setHeaders( List<String> headers )
        {
            // Replaces the list and calls reinitColumns, which rebuilds the columns from the new
            // headers through initColumns.
            this.headers = headers;
            reinitColumns();
        }

        @Override
        protected void initColumns()
        {
            // Guards against a null list, which is what this field holds if initColumns runs from
            // the superclass constructor before the field initializer.
            if( headers != null )
            {
                for( String header : headers )
                {
                    addColumn( header, 100, 200, -1, header, true, HorizontalAlignmentTableCellRenderer.LEFT() );
                }
            }
        }

        @Override
        public Object getValueAt( RowData object, int columnIndex ) throws BGException
        {
            String field = getIdentifier(columnIndex);
            JSONObject json = object.getJson();
            return json.optString( field );
        }
    }

    /**
     * Model for the info tab: each row is a status parameter name with its value, including the
     * TABLE_ROWS entry used for recordMax.
     */
    class TableStatusTableModel
            extends BGTableModel<RowData>
    {
        public TableStatusTableModel(String id)
        {
            super( id );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Параметр"   , 100, 200, -1, "name"     , true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение"   , 100, 200, -1, "value"    , true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt( RowData object, int columnIndex ) throws BGException
        {
            String field = getIdentifier(columnIndex);
            JSONObject json = object.getJson();
            return json.optString( field );
        }
    }

    /**
     * Combo box entry built from a JSON string. Its id is what the refresh action sends to
     * searchTableNames.
     */
    class ModulePluginItem implements GuiTitlable
    {
        JSONObject json = null;
        public ModulePluginItem( String data )
        {
            json = new JSONObject( data );
        }

        @Override
        public String getGuiTitle()
        {
            int id = json.optInt( "id" );
            // Appends the id only when it is nonzero. For example, title "Core" with id 5 shows
            // "Core [#5]", while id 0 shows just "Core".
            return json.optString( "title" ) + ( id != 0 ? " [#" + id +"]" : "" );
        }
    }

    /**
     * Tab container whose flag records whether the tab has already loaded for the current table.
     */
    class DataTabPanel extends JPanel
    {
        /**
         * Set by refreshDataTabs before a load, and cleared for every tab when a different table
         * is double-clicked.
         */
        private boolean update = false;

        public DataTabPanel()
        {
            super( new GridBagLayout() );
        }

        public boolean isUpdate()
        {
            return update;
        }

        public void setUpdate( boolean b )
        {
            update = b;
        }
    }
}
