/*
 * Shows the server's custom code templates page by page in a table and hands a chosen template, or
 * null for a new one, to an edit panel. jbInit builds the model, the table and a top row holding a
 * record count label and a page control. It stacks the table panel and the hidden edit panel in
 * one grid cell, then runs "refresh". Refresh asks DynamicCodeService for the page held by the
 * page control, fills the model, writes the returned page back into the control and updates the
 * count. The pageUpdating flag keeps that write-back from starting another refresh through the
 * page control's listener.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.table.Column;
import ru.seltevo.common.model.SearchResult;

public class DynamicCodeTemplatePanel
    extends BGUTabPanel
{
    private BGUTable templateTable;
    protected CustomTemplateTableModel model;

    private JLabel recordCountLabel = new JLabel();
    private BGControlPanelPages page = new BGControlPanelPages();
    /**
     * True only while refresh writes the server's page back into the page control; the listener
     * checks it so that write does not call refresh again.
     */
    private boolean pageUpdating = false;

    protected DynamicCodeTemplateEditPanel templateEditPanel;
    protected JPanel tablePanel;
    protected DynamicCodeService dynCodeService;

    public DynamicCodeTemplatePanel( ClientContext clientContext )
    {
        super( clientContext );
        this.dynCodeService = clientContext.getPort( DynamicCodeService.class );
        // getClass() gives the runtime class, so a subclass keys its page control by its own name,
        // not by this class's name.
        this.page.setKey( getClass().getName() );
    }

    @Override
    protected void jbInit()
    {
        this.model = new CustomTemplateTableModel();
        this.templateTable = new BGUTable( model );
        this.templateTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( this.templateTable, this, "edit" );

        this.tablePanel = new JPanel();
        this.tablePanel.setLayout( new GridBagLayout() );
        // The filter row goes in the first row with vertical weight 0, so it keeps its height and
        // only stretches across; the table below has weight 1 and takes all extra height.
        this.tablePanel.add( getFilterPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
        this.tablePanel.add( new JScrollPane( templateTable ), new GridBagConstraints( 0,
                GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 0, 0, 0 ), 0, 0 ) );


        // Starts hidden; it shares grid cell (0,0) with the table panel, so at first only the
        // table shows.
        this.templateEditPanel = new DynamicCodeTemplateEditPanel( this );
        this.templateEditPanel.setVisible( false );

        this.setLayout( new GridBagLayout() );
        this.add( tablePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        this.add( templateEditPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Runs last, after the model, table and page control exist, since refresh uses all three.
        performAction( "refresh" );

    }

    private JPanel getFilterPanel()
    {
        page.init();

        page.addPropertyChangeListener( new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // Any change on the page control, except setPage inside refresh, leads back to
                // refresh here.
                if( !pageUpdating )
                {
                    performAction( "refresh" );
                }
            }
        } );

        JPanel pagePanel = new JPanel( new GridBagLayout() );
        pagePanel.add( recordCountLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 0, 3, 0, 3 ), 0, 0 ) );
        pagePanel.add( this.page, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 0, 10, 0, 3 ), 0, 0 ) );

        return pagePanel;
    }

    // ----------------------------------------------------------
    // Actions

    @Override
    protected void initActions()
    {

        // refresh
        new AbstractBGUPanel.BGActionRefresh( e -> {

            // The page control's current page is the request; the result carries both the rows and
            // the page state the server used.
            SearchResult<CustomTemplate> customTemplateResult = dynCodeService.getTemplateList( page.getPage() );
            this.model.setData( customTemplateResult.getList() );
            // Set before setPage, so the property change it fires is ignored; the finally block
            // clears it even if setPage throws, or later page changes would never refresh.
            this.pageUpdating = true;
            try
            {
                this.page.setPage( customTemplateResult.getPage() );
            }
            finally
            {
                this.pageUpdating = false;
            }
            // The total count comes from the returned page, not from the rows on screen, so it
            // covers all pages.
            this.recordCountLabel.setText( "Всего записей: " + customTemplateResult.getPage().getRecordCount() );
        } );

        new AbstractBGUPanel.BGActionNew( e -> {
            // Null asks the editor for a blank template.
            this.templateEditPanel.fillPanelEditor( null );
        } );

        new AbstractBGUPanel.BGActionEdit( e -> {
            // Editing needs a selected row; without one an error dialog is shown and nothing is
            // passed to the editor.
            if( this.model.getSelectedRow() == null )
            {
                ClientUtils.showErrorMessageDialog( "Выберите шаблон в таблице" );
                return;
            }

            this.templateEditPanel.fillPanelEditor( this.model.getSelectedRow() );
        } );

        // delete
        new AbstractBGUPanel.BGActionDelete( e -> {
            CustomTemplate template = this.model.getSelectedRow();
            if( template == null )
            {
                ClientUtils.showErrorMessageDialog( "Выберите шаблон в таблице" );
                return;
            }

            // The service is called only after the user confirms, then the current page is
            // reloaded so the removed row disappears.
            if( ClientUtils.confirm( "Удалить выбранный шаблон?", "Удаление шаблона" ) )
            {
                this.dynCodeService.deleteTemplate( template.getId() );
                performAction( "refresh" );
            }
        } );
    }

    // ----------------------------------------------------------
    // Other methods

    protected JPanel getTablePanel()
    {
        return this.tablePanel;
    }

    // ----------------------------------------------------------
    // Table model

    class CustomTemplateTableModel
        extends BGTableModel<CustomTemplate>
    {
        /**
         * Loaded on first use by getUserDirectory and cached; stays null until a load succeeds.
         */
        private Directory<UserInfo> userDirectory;

        public CustomTemplateTableModel()
        {
            super( CustomTemplateTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", 100, 200, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Комментарий", 100, 200, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Расширение", 100, 100, 100, "extension", false, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Дата создания", Column.DateTime.class, 170, 170, 170, "createDate", true );
            addColumn( "Дата изменения", Column.DateTime.class, 170, 170, 170, "lastModificationDate", true );
            // getValue's case 6 depends on this order: counting the id column as index 0, "user"
            // is index 6.
            addColumn( "Пользователь", 120, 150, 200, "user", false, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( CustomTemplate template, int column )
            throws Exception
        {
            switch( column )
            {
                // The user column shows the user's name from the directory instead of the stored
                // id; an id with no directory entry shows the placeholder text.
                case 6:
                {
                    UserInfo user = getUserDirectory().get( template.getUserId() );
                    return user != null ? user.getName() : "<Пользователь неизвестен>";
                }

                default:
                {
                    // Every other column is read by the base model.
                    return super.getValue( template, column );
                }
            }
        }

        /**
         * Lazy loader: the first call fetches the user directory from the client context. If that
         * throws, an error dialog is shown and null is returned; the field stays null, so the next
         * call tries again.
         */
        private Directory<UserInfo> getUserDirectory()
        {
            if( userDirectory == null )
            {
                try
                {
                    userDirectory = DynamicCodeTemplatePanel.this.getContext().getDirectory( UserInfo.class, 0 );
                }
                catch( BGException ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }

            return userDirectory;
        }
    }
}
