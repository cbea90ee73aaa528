/*
 * A Swing tab for browsing, viewing and deleting script libraries and their backups through
 * ScriptService. A BGEditor card host holds four forms: the library table, the library editor, the
 * backup history table and a read-only backup viewer. Control moves between them by calling
 * bgEditor.show with a form name, which matches the name each form gives itself with setName.
 * Forms pass work on by writing into each other's fields (currentId, currentBackupId) and then
 * firing a named action such as "refresh" or "edit". The editor loads libraries but its save and
 * create actions only show a message, so libraries can only be read or deleted.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.BSHEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;

public class ScriptLibraryTabPanel extends BGTabPanel
{
    public static final String TAB_ID = "LibScriptFunctions";

    // режимы таблицы, формы
    private BGEditor bgEditor = new BGEditor( "table" );

    /**
     * All four form fields stay null until init runs, and setData and the cross-form actions
     * dereference them, so none of these may be triggered before init.
     */
    private ScriptLibraryPanel scriptLibraryPanel;
    private Editor editorPanel;
    private ScriptHistoryPanel shPanel;
    private ViewBackupPanel viewer;

    public ScriptLibraryTabPanel()
    {
        super( TAB_ID, "Библиотеки скриптов (устарело)" );
        module = "script";
        setLayout( new BorderLayout() );

        add( bgEditor, BorderLayout.CENTER );
        // EventHandler builds a listener that calls this.setData() whenever the editor fires an
        // "edit" property change, so the library table is reloaded from the service each time that
        // property changes.
        bgEditor.addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, this, "setData" ) );
    }

    @Override
    public void init( String module, int mid )
    {
        super.init( module, mid );
        // Forms must be registered before show and setData run: show("table") selects the form
        // named "table", and setData fires that form's refresh action.
        bgEditor.addForm( scriptLibraryPanel = new ScriptLibraryPanel() );
        bgEditor.addForm( editorPanel = new Editor() );
        bgEditor.addForm( shPanel = new ScriptHistoryPanel( 2 ) );
        bgEditor.addForm( viewer = new ViewBackupPanel() );
        bgEditor.show( "table" );
        setData();
    }

    @Override
    public void setData()
    {
        // Refreshing the table form replaces its model rows with ScriptService.pureList(), so
        // setData always re-reads the server rather than reusing cached rows.
        scriptLibraryPanel.performAction( "refresh" );
    }

    @Override
    public void editItem()
    {
        ((BGUPanel)bgEditor.getCurrentForm()).performAction( "edit" );
    }
    @Override
    public void newItem()
    {
        ((BGUPanel)bgEditor.getCurrentForm()).performAction( "new" );
    }
    @Override
    public void deleteItem()
    {
        ((BGUPanel)bgEditor.getCurrentForm()).performAction( "delete" );
    }

    class ScriptLibraryPanel extends BGUPanel
    {
        private BGUTable table;
        /**
         * Rows are ScriptLibrary beans; after the id column, the "name" and "title" properties
         * feed the Имя and Описание columns.
         */
        private BGTableModel<ScriptLibrary> model = new BGTableModel<ScriptLibrary>( "script_lib" )
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn( "Имя", 120, 120, 200, "name", true );
                addColumn( "Описание", 140, 140, -1, "title", true );
            }
        };

        public ScriptLibraryPanel()
        {
            super( new BorderLayout() );
            // The name "table" is the key used by bgEditor.show in init to make this list the
            // first visible form.
            setName( "table" );
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable( model );
            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Only a left-button double click opens the editor; single clicks just change
                    // the selection that the edit action later reads.
                    if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
                        editorPanel.performAction( "edit" );
                }
            } );

            setLayout( new BorderLayout() );
            add( BGSwingUtilites.wrapBorder( new JScrollPane( table ), " Библиотеки (устарело) " ), BorderLayout.CENTER );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( (e) -> {
                model.setData( getContext().getPort( ScriptService.class ).pureList() );
            } );

            new BGActionNew( (e) -> {
                editorPanel.performAction( "new" );
            } );

            new BGActionEdit( (e) -> {
                editorPanel.performAction( "edit" );
            } );

            // Reads the selection through the outer scriptLibraryPanel field, which refers to this
            // same panel once init has run. Nothing happens if no row is selected or the user
            // answers No.
            new BGActionDelete( (e) -> {
                ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
                if( lib != null &&
                        JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                                "Вместе с библиотекой удалятся все её бэкапы. Вы действительно хотите удалить библиотеку?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    try
                    {
                        // Per the dialog text, the library's backups go with it. On success the
                        // table is refreshed so the removed row disappears; a BGException leaves
                        // the table as it was and is shown in an error dialog.
                        getContext().getPort( ScriptService.class ).deleteLibrary( lib.getId() );
                        performAction( "refresh" );
                    }
                    catch( BGException ex )
                    {
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                }
            } );

        }
    }


        /**
         * Form named "editor" showing one library's name, description and code; it loads data and
         * tracks unsaved edits through the enabled state of its "ok" action.
         */
        class Editor extends BGUPanel
    {
        private BGTextField name;
        private BGTextField title;
        private BSHEditor script;
        /**
         * Kept as a string id of the library being shown, or null when the edit action found no
         * selected row; the history action parses it back to an integer.
         */
        private String currentId;

        public Editor()
        {
            super( new BorderLayout() );
            setName( "editor" );
        }

        @Override
        protected void jbInit()
        {
            // The constructor installs a BorderLayout, but the GridBagConstraints used below need
            // a GridBagLayout, so it is replaced here before any add.
            setLayout( new GridBagLayout() );
            name = new BGTextField();
            title = new BGTextField();
            script = new BSHEditor();

            // Row 0 splits extra width 0.3 to the name and 0.7 to the description; row 1 spans
            // both columns and alone takes extra height, so the code editor grows with the window.
            add( BGSwingUtilites.wrapBorder( name, " Имя " ),
                    new GridBagConstraints( 0, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( BGSwingUtilites.wrapBorder( title, " Описание " ),
                    new GridBagConstraints( 1, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( BGSwingUtilites.wrapBorder( script, " Код " ),
                    new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            setBorder( new BGTitleBorder( " Редактирование " ) );
            // One shared listener marks the form dirty: any insert, remove or attribute change in
            // the code, description or name enables the "ok" action.
            final DocumentListener dlistener = new DocumentListener()
            {
                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }
                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }
                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }
            };

            script.getTextPane().getDocument().addDocumentListener( dlistener );
            title.getDocument().addDocumentListener( dlistener );
            name.getDocument().addDocumentListener( dlistener );
            // Starts with "ok" disabled so a freshly built form counts as unchanged.
            buttonChange( false );
        }

        @Override
        protected void initActions()
        {
            getActionMap().put( "left.backup", new BGUAction( "left.backup", "Сохранить резервную копию" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The backup action only shows a message; no backup is written to the server.
                    ClientUtils.showMessageDialog( "Сохранять больше нельзя, нужно всё переписать на динкод" );
                }
            } );

            getActionMap().put( "left.history", new BGUAction( "left.history", "История" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // A positive id is handed to the history form, which reloads its list for that
                    // library before being shown; for a zero or negative id the form stays put.
                    Integer scriptId = Integer.valueOf( Editor.this.currentId );
                    if( scriptId > 0 )
                    {
                        shPanel.currentId = scriptId;
                        shPanel.performAction( "refresh" );
                        bgEditor.show( "history" );
                    }
                }
            } );

            new DefaultAction( "ok", "Сохранить" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                    throws Exception
                {
                    // Save only shows a message, so nothing typed in the editor is sent to the
                    // service.
                    ClientUtils.showMessageDialog( "Сохранять больше нельзя, нужно всё переписать на динкод" );
                }
            };
            new DefaultAction( "close", "Закрыть" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                    throws Exception
                {
                    // An enabled "ok" means the fields changed since load, so the user is asked
                    // whether to save before leaving; choosing Yes runs the "ok" action with the
                    // same event.
                    if( Editor.this.getActionMap().get( "ok" ).isEnabled() )
                    {
                        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Сохранить изменения?", "Подтверждение", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                        {
                            Editor.this.getActionMap().get( "ok" ).actionPerformed( e );
                        }
                    }
                    // The parent action runs in every case, whatever the answer, after the
                    // optional save prompt.
                    getParentAction().actionPerformed( e );
                }
            };
            new BGActionNew( (e) -> {
                // Creating a library only shows a message, so no new library is made.
                ClientUtils.showMessageDialog( "Создавать больше нельзя, нужно всё переписать на динкод" );
            } );

            new BGActionEdit( (e) -> {

                // If the editor is already on screen, the edit request is turned into the
                // "nothing" action and the fields are not reloaded over what the user is typing.
                if( isShowing() )
                {
                    performAction( "nothing" );
                    return;
                }

                ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
                // The table selection only decides whether to load anything; the data shown comes
                // from the fresh server copy fetched next, not from the table row.
                currentId = lib != null ? String.valueOf( lib.getId() ) : null;
                if( currentId != null )
                {
                    // getLastLibrary re-reads the library by id; on a service error it shows a
                    // dialog and returns null, and the form is then not opened.
                    lib = getLastLibrary();
                    if( lib != null )
                    {
                        currentId = String.valueOf( lib.getId() );
                        name.setText( lib.getName() );
                        title.setText( lib.getTitle() );
                        script.setText( lib.getScript() );
                        scriptIsExist( true );
                        // setText fires the document listener and enables "ok", so the dirty flag
                        // is reset only after all three fields are filled, or every freshly loaded
                        // library would look modified.
                        buttonChange( false );
                        performActionOpen();
                    }
                }
            } );
        }

        /**
         * Fetches the current server copy of the library whose id is in currentId; errors are
         * shown to the user and reported to the caller as null.
         */
        private ScriptLibrary getLastLibrary()
        {
            Integer scriptId = Integer.valueOf( currentId );
            if( scriptId != null )
            {
                try
                {
                    return getContext().getPort( ScriptService.class ).getLibrary( scriptId );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
            return null;
        }

        private void buttonChange( boolean enable )
        {
            // управление кнопками
            Action okButton = getActionMap().get( "ok" );
            // setEnabled is called only when the state actually changes.
            if( okButton.isEnabled() != enable )
                okButton.setEnabled( enable );
        }

        private void scriptIsExist( boolean exist )
        {
            // With an existing library the name becomes read-only, while backup and history become
            // available.
            name.setEditable( !exist );
            this.getActionMap().get( "left.backup" ).setEnabled( exist );
            this.getActionMap().get( "left.history" ).setEnabled( exist );
        }
    }

    class ScriptHistoryPanel extends BGUPanel
    {
        /**
         * Library id whose backups are listed; set by the editor's history action just before it
         * fires "refresh" here.
         */
        protected int currentId;
        private int scriptType;
        private BGUTable table;
        /**
         * Rows are ScriptBackup beans: id, time, user name, description and comment.
         */
        private BGTableModel<ScriptBackup> model = new BGTableModel<ScriptBackup>( "script_backup" )
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn( "Время", 150, 150, 220, "time", true );
                addColumn( "Пользователь", 150, 150, 220, "userName", true );
                addColumn( "Описание", 300, 300, 400, "title", false );
                addColumn( "Комментарий", 140, 140, -1, "comment", false );
            }

            @Override
            public Object getValue( ScriptBackup val, int column )
                throws Exception
            {
                // Column 1 is the time column after the id column; it is shown as a two-digit day
                // and month, a four-digit year and a 24-hour time with seconds. Every other column
                // falls through to the default property lookup.
                if( column == 1 )
                {
                    return TimeUtils.format( val.getTimeRevision(), "dd.MM.yyyy HH:mm:ss" );
                }
                return super.getValue( val, column );
            }
        };

        public ScriptHistoryPanel( int type )
        {
            super( new BorderLayout() );
            setName( "history" );
            // The type given to the constructor (2 from init) is passed unchanged as the second
            // argument of listBackup on every refresh.
            scriptType = type;
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable( model );
            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
                    {
                        // Only positive backup ids are handed to the viewer, which loads that
                        // backup before the "view" form is shown.
                        int selectedBackupId = model.getSelectedRow().getId();
                        if( selectedBackupId > 0 )
                        {
                            viewer.currentBackupId = selectedBackupId;
                            viewer.performAction( "refresh" );
                            bgEditor.show( "view" );
                        }
                    }
                }
            } );
            add( BGSwingUtilites.wrapBorder( new JScrollPane( table ), " Резервные копии " ), BorderLayout.CENTER );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( (e) -> {
                // Lists the backups for the current library id and type, replacing all rows in the
                // model.
                model.setData( getContext().getPort( ScriptService.class ).listBackup( currentId, scriptType ) );
            } );

            new DefaultAction( "close", "Вернуться в редактор" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                        throws Exception
                {
                    // Returns to the editor form by name, leaving its fields as they were when
                    // history was opened.
                    bgEditor.show( "editor" );
                }
            };

            new BGActionDelete( (e) -> {
                // Nothing happens without a selected backup or a Yes answer; after the delete
                // succeeds the list is reloaded, and tryCall runs both steps.
                ScriptBackup backup = shPanel.model.getSelectedRow();
                if( backup != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Вы действительно хотите удалить бэкап?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    tryCall( () -> {
                        getContext().getPort( ScriptService.class ).deleteBackup( backup.getId() );
                        performAction( "refresh" );
                    } );
                }
            } );

        }
    }

    public class ViewBackupPanel extends BGUPanel
    {
        /**
         * Backup id to display; set by a double click in the history table right before "refresh"
         * is fired.
         */
        protected int currentBackupId;
        private BGTextField title;
        private BSHEditor script;

        public ViewBackupPanel()
        {

            // This form is built with a GridBagLayout directly, so jbInit can add with
            // GridBagConstraints without replacing the layout.
            super( new GridBagLayout() );
            setName( "view" );
        }

        @Override
        protected void jbInit()
        {
            title = new BGTextField();
            script = new BSHEditor();
            // The description row has zero weights and keeps its preferred height, while the code
            // row takes all extra width and height.
            add( BGSwingUtilites.wrapBorder( title, " Описание " ),
                    new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( BGSwingUtilites.wrapBorder( script, " Код " ),
                    new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( (e) -> {
                // Each refresh fetches the backup anew by currentBackupId and overwrites both
                // fields with its title and code.
                ScriptBackup backup = getContext().getPort( ScriptService.class ).getBackup( currentBackupId );
                title.setText( backup.getTitle() );
                script.setText( backup.getScript() );
            } );

            new DefaultAction( "close", "Закрыть" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                        throws Exception
                {
                    // Closing goes back to the history form, not the editor, since this viewer is
                    // only reached from there.
                    bgEditor.show( "history" );
                }
            };
        }
    }
}
