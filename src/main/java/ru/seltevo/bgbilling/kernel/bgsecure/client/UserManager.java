/*
 * A Swing panel that lists users from UserService one page at a time and shows a user editor under
 * the table in a vertical split pane. Users are filtered by a chosen field and text, a status and
 * a role. Each filter change goes back to page 1 and runs the asynchronous "refresh" action, whose
 * done step fills the table, the page control and the record count label. Role items are fetched
 * from RoleService on demand and cached in roleItems, and the new, edit and RoleUpdateEvent paths
 * clear that cache so it is fetched again. The editor is built on first use, and when it is hidden
 * after "ok" the list is refreshed.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UserManager
    extends BGUPanel
    implements EventSubscriber<RoleUpdateEvent>
{
    /**
     * The split pane's own divider width, kept so startEdit can show the divider again after
     * jbInit hides it by setting the width to 0.
     */
    private int dividerSize;
    private JSplitPane splitPane;
    private JLabel recordCountLabel = new JLabel();
    private UserEditor editor;

    /**
     * Cached role list. When it is null or empty, the next getRoleItems call fetches it from
     * roleService.
     */
    private List<RoleItem> roleItems = null;
    private JTextField filterValue = new JTextField();
    private BGUComboBox<IdTitle> typeBox = new BGUComboBox<>();

    private BGUComboBox<IdTitle> roleFilter = new BGUComboBox<>();
    private BGUComboBox<KeyValue> filterField = new BGUComboBox<>();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    private UserTableModel tableModel;

    private RoleService roleService = null;


    public UserManager( RoleService a_roleService)
    {
        roleService = a_roleService;
        // filterFieldItems is declared below, but field initializers run before the constructor
        // body, so the list is already set here.
        filterField.setData( filterFieldItems );
    }

    /**
     * Each key is sent to findUsers as the name of the field to search, and each label is shown in
     * filterField.
     */
    private List<KeyValue> filterFieldItems = Arrays.asList( new KeyValue( "name", "Имя пользователя" ),
                                                             new KeyValue( "login", "Логин пользователя" ),
                                                             new KeyValue( "email", "E-mail" ),
                                                             new KeyValue( "descr", "Описание" ) );
    /**
     * Each id is sent to findUsers as the status filter, and -1 is the entry that applies no
     * status filter.
     */
    private List<IdTitle> typeItems = Arrays.asList( new IdTitle( -1, "Все" ),
                                                     new IdTitle( 0, "Работает" ),
                                                             new IdTitle( 1, "Заблокирован" ) );

    @Override
    protected void jbInit()
        throws Exception
    {
        tableModel = new UserTableModel();

        BGUTable table = new BGUTable( tableModel );
        BGSwingUtilites.handleEdit( table, this, "edit" );

        splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        splitPane.setLeftComponent( new JScrollPane( table ) );
        // A resize weight of 1.0 gives all extra height to the table, so the editor keeps its
        // preferred size.
        splitPane.setResizeWeight( 1.0 );
        dividerSize = splitPane.getDividerSize();
        // The divider is hidden until startEdit puts an editor into the lower half.
        splitPane.setDividerSize( 0 );

        setLayout(new GridBagLayout());
        add( getTopPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, 10, 1, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( splitPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, 10, 1, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // The subscription lets onEvent reload the role lists when roles change elsewhere.
        EventBus.subscribe( RoleUpdateEvent.class, this );
    }

    private JPanel getTopPanel()
        throws Exception
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( getFilterPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, 10, 1, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( getPagePanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, 10, 1, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private JPanel getPagePanel()
    {
        // Any property change whose name starts with "to" reloads the current page, while changes
        // with other names or a null name are ignored.
        pagePanel.addPropertyChangeListener( e -> {
            String s = e.getPropertyName();
            if( s != null && s.startsWith( "to" ) )
                performAction( "refresh" );
        } );
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( recordCountLabel,
                   new GridBagConstraints( 0, 1, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        panel.add( pagePanel,
                   new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 5 ), 0, 0 ) );

        return panel;
    }

    private void doFilter()
    {
        // Going back to page 1 keeps a narrower filter from leaving the view on a page past the
        // end of the new results.
        pagePanel.setPageIndex( 1 );
        performAction( "refresh" );
    }

    private JPanel getFilterPanel()
        throws Exception
    {

        // Each insertion, removal or attribute change in the text box runs a new search, so typing
        // a word sends one request per keystroke.
        filterValue.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e) {
                doFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                doFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                doFilter();
            }
        });
        // The items are set before the listener is attached, so loading them cannot reach doFilter
        // through that listener.
        typeBox.setData( typeItems );
        typeBox.addActionListener( e -> doFilter() );

        setDataRoleFilter();
        // A selection change sends DESELECTED for the old item and SELECTED for the new one, so
        // checking for SELECTED gives one refresh per change.
        roleFilter.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                doFilter();
            }
        });


        JPanel constrPanel = new JPanel( new GridBagLayout() );
        constrPanel.setBorder( new BGTitleBorder( "Фильтр" ) );
        constrPanel.add( filterField, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        constrPanel.add( filterValue, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        constrPanel.add( new JLabel( "Статус" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        constrPanel.add( typeBox, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        constrPanel.add( new JLabel( "Роль" ), new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        constrPanel.add( roleFilter, new GridBagConstraints( 5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( constrPanel, new GridBagConstraints( 0, 0, 3, 1, 1.0, 0.0, 10, 1, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private void setDataRoleFilter()
        throws Exception
    {
        List<IdTitle> roles = new ArrayList<>();
        // NO_SELECT is added as the first entry, and the cached role items follow it.
        roles.add( IdTitle.NO_SELECT );
        roles.addAll( getRoleItems() );
        roleFilter.setData( roles );
    }

    @Override
    protected void initActions()
    {
        new AsyncAction<SearchResult<User>>( "refresh", "Обновить" )
        {
            @Override
            protected SearchResult<User> doInBackground()
                throws Exception
            {
                // -1 is the role id sent when nothing is selected, and otherwise the selected
                // entry's id is sent.
                int selectedRoleItem = -1;
                if( roleFilter.getSelectedItem() != null )
                    selectedRoleItem = roleFilter.getSelectedItem().getId();

                // The arguments are the search field key, the raw text, the status id, a fixed -1,
                // the current page and the role id. filterField and typeBox are expected to have a
                // selection here.
                return getContext().getWebService( UserService.class ).findUsers( filterField.getSelectedItem().getKey(),
                                                                                 filterValue.getText(),
                                                                                 typeBox.getSelectedItem().getId(),
                                                                                 -1,
                                                                                 pagePanel.getPage(),
                                                                                 selectedRoleItem );
            }

            @Override
            protected void done( SearchResult<User> a_result )
                throws Exception
            {
                // A null result clears the table, resets the page control to a new Page and shows
                // a count of 0.
                tableModel.setData( a_result != null ? a_result.getList() : new ArrayList<>() );
                pagePanel.setPage( a_result != null ? a_result.getPage() : new Page() );
                recordCountLabel.setText( "Всего записей: " + ( a_result != null ? a_result.getPage().getRecordCount() : 0 ) );
            }
        };

        new BGActionNew( e -> {
            // Clearing the cache makes the next getRoleItems call fetch the roles again.
            roleItems.clear();
            User user = new User();
            // A new user starts with role id -1.
            user.setRoleId( -1 );
            startEdit( user );
        } );

        new BGActionEdit( e -> {
            User user = tableModel.getSelectedRow();
            if( user == null ) {
                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Выберите пользователя для редактирования" );
                return;
            }
            roleItems.clear();
            startEdit( user );
        } );

        new BGActionDelete( e -> {
            User user = tableModel.getSelectedRow();
            if( user == null ) {
                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Выберите пользователя для удаления" );
                return;
            }
            int confirm = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить пользователя?", "Удаление", JOptionPane.YES_NO_OPTION );
            // The delete call and the refresh that follows it run only when the user answers YES.
            if( confirm == JOptionPane.YES_OPTION ) {
                getContext().getWebService( UserService.class ).deleteUser( user.getId() );
                performAction( "refresh" );
            }
        } );
    }

    private UserEditor getUserEditor()
        throws Exception
    {
        // The editor and its hide listener are created once, and each later call returns the same
        // instance.
        if( editor == null ) {
            editor = new UserEditor( getContext() );
            // Once the editor is created it loads its own data through its "refresh" action, and
            // then it gets the current role list.
            editor.performAction( "refresh" );
            editor.setRoleItems( getRoleItems() );
            editor.setBorder( new BGTitleBorder( "Редактор" ) );

            editor.addComponentListener( new java.awt.event.ComponentAdapter()
            {
                @Override
                public void componentHidden( ComponentEvent e )
                {
                    // Hiding the editor collapses the divider again. Only a last command of "ok"
                    // reloads the list, so closing the editor any other way leaves the table as it
                    // was.
                    splitPane.setDividerSize( 0 );
                    String actionCommand = editor.getLastActionCommand();
                    if( Utils.notBlankString( actionCommand ) && actionCommand.equals( "ok" ) ) {
                        performAction( "refresh" );
                    }
                }
            } );
        }
        return editor;
    }

    private void startEdit( User user )
        throws Exception
    {
        // The user is loaded into the editor before the editor is placed in the split pane, and
        // both getUserEditor calls return the same instance.
        getUserEditor().setUser( user );
        splitPane.setDividerSize( dividerSize );
        splitPane.setRightComponent( getUserEditor() );
    }

    private List<RoleItem> getRoleItems() throws Exception
    {
        // Only a null or empty cache triggers a fetch. If the service returns no roles, each call
        // asks the service again, and that includes every role-cell render through getValue.
        if(Utils.isEmptyCollection( roleItems )){
            roleItems = roleService.getRoleItems( false, true );
        }
        return roleItems;
    }

    @Override
    public void onEvent(RoleUpdateEvent event)
    {
        // The cache is cleared, then setDataRoleFilter fills it again while rebuilding the role
        // combo box. An editor that already exists gets the new list, and one not yet created will
        // get it when it is built.
        tryCall( () -> {
            roleItems.clear();
            setDataRoleFilter();
            if( editor != null ) {
                editor.setRoleItems( getRoleItems() );
            }

        } );
    }
    /**
     * The table model for the user list. Its column identifiers select how getValue renders each
     * cell.
     */
    private class UserTableModel
        extends BGTableModel<User>
    {
        public UserTableModel()
            throws BGException
        {
            super( UserTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Полное имя", -1, 90, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Логин", 150, 150, 150, "login", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "E-mail", 100, 150, 180, "email", false, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Статус", 120, 120, 120, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            // The stored value is a role id, which getValue turns into the role title.
            addColumn( "Роль", -1, 120, -1, "roleId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Описание", -1, 400, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( User user, int column )
            throws Exception
        {
            Object result = "";
            String identifier = getIdentifier( column );
            // Status is shown as the user's status text. A role id is matched against the cached
            // roles and shown as that role's title, or as "<не установлена>" when no role matches.
            // If the role list is empty, the role column falls through to the default lookup, like
            // every other column.
            if( "status".equals( identifier ) ) {
                result = user.getStatusString();
            }
            else if( "roleId".equals( identifier ) && Utils.notEmptyCollection( getRoleItems() ) ) {
                result = getRoleItems().stream().filter( r -> r.getId() == user.getRoleId() ).findFirst().map( IdTitle::getTitle ).orElse( "<не установлена>" );
            }
            else {
                result = super.getValue( user, column );
            }
            return result;
        }
    }
}
