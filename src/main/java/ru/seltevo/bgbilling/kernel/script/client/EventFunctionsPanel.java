/*
 * Swing panel that lists the links between event types and handler classes for the script chosen
 * in the parent's combo box, or the global links when global is set, and hosts an inline editor
 * for one link. The refresh action takes the service port, loads the event types once into
 * eventTypeMap and the editor's list, then refreshes the editor's class chooser. The
 * script_selected action reloads the table from the service for the current script. The editor's
 * new and edit actions fill the form, and ok validates it, saves through the service and reloads
 * the table. The shared scriptCombo is disabled while a link is being edited and re-enabled by ok
 * or close.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.DBInfoManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class EventFunctionsPanel extends BGUPanel
{
    /**
     * Event types keyed by EventType.toKey(), filled only while empty, so the first refresh loads
     * them and later refreshes reuse them. The table's event column and the edit action look up a
     * link's stored event key here; a key not found shows as "??? (key)" in the table and leaves
     * the editor's event list untouched.
     */
    private final Map<String, EventType> eventTypeMap = new HashMap<>();

    private EventScriptTabPanel parentPanel;
    /**
     * Stays null until refresh or script_selected takes the port from the context; the delete, ok
     * and editor refresh actions use it directly.
     */
    private EventScriptService service;
    private BGUTable table;

    private EventScriptLinkTableModel model;

    /**
     * Combo owned by the parent tab panel and shared with it, so the parent must have built it
     * before this constructor runs.
     */
    private BGUComboBox<IdTitle> scriptCombo;
    private EventFunctionEditor scriptEditor = new EventFunctionEditor();
    /**
     * Wrapper that shows the link editor below the table; it starts hidden and the close action
     * hides it again.
     */
    private BGEditor editor = new BGEditor();

    /**
     * When true, links are saved and loaded with script id 0, and the combo selection is neither
     * read nor locked by the new and edit actions.
     */
    private boolean global = false;

    public EventFunctionsPanel(boolean global, EventScriptTabPanel parent)
    {
        super();
        this.global = global;
        this.parentPanel = parent;
        scriptCombo = parentPanel.getScriptCombo();
    }

    @Override
    protected void jbInit()
    {
        model = new EventScriptLinkTableModel( EventScriptLinkTableModel.class.getName() );
        table = new BGUTable( model );

        editor.addForm(BGSwingUtilites.wrapBorder(scriptEditor, "Редактор"));

        setLayout( new GridBagLayout() );
        // Three stacked rows: the toolbar keeps its natural size, the table takes all spare height
        // (weighty 1), and the editor stretches only horizontally.
        add( getToolBarPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add(editor, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Any action event from the shared combo, including one caused by a programmatic selection
        // change, reloads the table for the selected script.
        scriptCombo.addActionListener(e ->  performAction("script_selected"));
        // Routes the table's edit gesture, such as a double click, to this panel's "edit" action.
        BGSwingUtilites.handleEdit(table, this, "edit");

        editor.setVisible( false );
    }

    private JPanel getToolBarPanel()
    {
        return new JPanel( new GridBagLayout() );
    }


    @Override
    protected void initActions()
    {
        // Refresh takes the port first, because script_selected, delete and the editor's refresh
        // all call the service through this field.
        new BGActionRefresh( e -> {
            service = getContext().getPort( EventScriptService.class );

            if (eventTypeMap.isEmpty())
            {
                // The first argument depends only on global; the loaded list feeds both the lookup
                // map and the editor's selection list.
                List<EventType> events = service.getEventTypeList(global ? 0 : 1, true);
                events.forEach(a -> eventTypeMap.put(a.toKey(), a));
                scriptEditor.eventTypeList.setData( events );
            }
            // Runs the editor's own refresh, which reads interface and superclass names from the
            // service set just above.
            scriptEditor.performAction( "refresh" );
        } );

        new DefaultAction( "script_selected", "" )
        {
            public void actionPerformedImpl( ActionEvent ae ) throws Exception
            {
                // In global mode a dummy item with id 0 stands for the script, so the combo's
                // selection is ignored.
                IdTitle item = global ? new IdTitle(0, "") : scriptCombo.getSelectedItem();
                // the shared combo may fire before the first refresh has taken the service port
                if( service == null ) service = parentPanel.getContext().getPort( EventScriptService.class );
                // A null selection clears the table with an empty list rather than asking the
                // service.
                model.setData( item != null ? service.getEventLinksByScript(item.getId()) : new ArrayList<>() );
            }
        };

        // Deletes the selected table row after confirmation, then repeats refresh and
        // script_selected so the table reflects the removal; with no row selected nothing happens.
        new BGActionDelete( e -> {
            EventScriptLink scriptLink = model.getSelectedRow();
            if( scriptLink != null && BGSwingUtilites.confirmDelete( "", scriptLink ) )
            {
                service.deleteEventScriptLink( scriptLink.getId() );
                performAction( "refresh" );
                performAction( "script_selected" );
            }
        } );
    }

    /**
     * Form for one link: a title, one event type from the list and a handler class from the
     * chooser, with a field to create a new class by name. In new mode every part is unlocked; in
     * edit mode the event list and class chooser are locked until their "change" buttons unlock
     * them.
     */
    private class EventFunctionEditor extends BGUPanel
    {
        /** текущая привязка редактируемого скрипта к событию */
        private EventScriptLink current;

        /** название редактируемой привязки скрипта к событию */
        private BGTextField titleText;

        /**
         * Read-only display of the chosen event's id with a button that opens its javadoc page.
         */
        private EventPanel eventPanel;
        /**
         * Heading over the event list; its button unlocks the list in edit mode.
         */
        private TitlePanel eventTitlePanel;

        /**
         * Heading over the class chooser; its button unlocks the chooser and the new class field
         * in edit mode.
         */
        private TitlePanel classTitlePanel;
        private NewClassPanel newClassPanel;

        /** список событий, из которых выбираем одно */
        private BGUList<EventType> eventTypeList;
        /** панель выбора названия класса скрипта события */
        private DynamicClassChooser chooser;

        public EventFunctionEditor()
        {
            titleText = new BGTextField();
            eventPanel = new EventPanel();
            eventTitlePanel = new TitlePanel( "Событие: ", "Изменить событие..." );
            classTitlePanel = new TitlePanel( "Класс обработчика: ", "Изменить класс..." );
            newClassPanel = new NewClassPanel();
            eventTypeList = new BGUList<>();
            chooser = new DynamicClassChooser( false, 1 );
        }

        protected void jbInit()
        {
            chooser.setNewClass(false);
            // Copies each finished class selection into the new class field, skipping intermediate
            // adjusting events so one click writes once.
            chooser.getClassNamesList().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting())
                    newClassPanel.className.setText( chooser.getSelectedClass() );
            });

            // An empty name only shows an error; otherwise the chooser receives the name and runs
            // its own new_class action to create the class.
            newClassPanel.newButton.addActionListener(e -> {
                if (newClassPanel.className.getText().isEmpty())
                    ClientUtils.showErrorMessageDialog("Ведите название класса!");
                else
                {
                    chooser.setNewNameClass(newClassPanel.className.getText());
                    chooser.performAction("new_class");
                }
            });

            setLayout( new GridBagLayout() );
            add( getTitlePanel(), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            add( getEventAndClassPanel(), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        }

        private JPanel getTitlePanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Название: " ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( titleText, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
            return panel;
        }

        private JPanel getEventAndClassPanel()
        {
            JPanel panel = new JPanel( new GridLayout( 1, 2 ) );
            // The two halves of the 1x2 grid, events on the left and classes on the right, always
            // get equal width and a 300 pixel height.
            panel.setMinimumSize( new Dimension( 100, 300 ) );
            panel.setPreferredSize( new Dimension( 100, 300 ) );
            panel.add( getEventPanel() );
            panel.add( getClassPanel() );
            return panel;
        }

        private JPanel getEventPanel()
        {
            eventTypeList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            // Every selection change updates the event id field and docs command; clearing the
            // selection passes null, which blanks both.
            eventTypeList.addListSelectionListener( e -> eventPanel.setEventClassName(eventTypeList.getSelectedValue()) );

            // Unlocks the list only if it is locked, and hides the button so it cannot be pressed
            // twice; new mode hides it from the start.
            eventTitlePanel.getButton().addActionListener( e -> {
                if( !eventTypeList.isEnabled() )
                {
                    eventTypeList.setEnabled( true );
                    eventTitlePanel.getButton().setVisible( false );
                }
            } );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( eventTitlePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( new JScrollPane( eventTypeList ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( new JLabel( "Класс события: " ), new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( eventPanel, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            return panel;
        }

        private JPanel getClassPanel()
        {
            // Same unlocking as for the event list, also reopening the new class field and button.
            classTitlePanel.getButton().addActionListener( e -> {
                if( !chooser.isEnabled() )
                {
                    chooser.setEnabled( true );
                    classTitlePanel.getButton().setVisible( false );
                    newClassPanel.setEnabled( true );
                }
            } );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( classTitlePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( chooser, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( new JLabel( "Создать новый класс обработчика: " ), new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( newClassPanel, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            return panel;
        }

        @Override
        protected void initActions()
        {
            // The interface and superclass names must be set before the chooser's refresh runs, so
            // it refreshes with the names the service gives.
            new BGActionRefresh( e -> {
                chooser.setIfaceName( service.getInterfaceName() );
                chooser.setSuperclassName( service.getSuperclassName() );
                chooser.performAction( "refresh" );
            } );

            // New link: in script mode nothing happens without a selected script; otherwise the
            // combo is locked so the saved link keeps the script it was started for.
            new BGActionNew( e -> {
                if (!global)
                {
                    if (scriptCombo.getSelectedItem() == null) return;
                    scriptCombo.setEnabled( false );
                }
                // A fresh link object; ok later fills its fields and passes it to
                // updateEventScriptLink.
                current = new EventScriptLink();
                titleText.setText( "" );
                chooser.clearSelection();
                chooser.setEnabled( true );
                chooser.setToolTipText( "Используйте двойной клик для создания/редактирования класса\"" );
                // Clearing the selection fires the list listener, and the explicit null below also
                // blanks the event field when nothing was selected.
                eventTypeList.clearSelection();
                eventPanel.setEventClassName(null); // событие заранее неизвестно
                eventTypeList.setEnabled( true );
                // Removes any list filter so every event type can be chosen.
                eventTypeList.resetFilter();
                newClassPanel.setEnabled( true );
                eventTitlePanel.getButton().setVisible( false );
                classTitlePanel.getButton().setVisible( false );
                performActionOpen();
            } );

            // Edit link: takes the selected table row, locks chooser and event list and shows the
            // unlock buttons; with no row selected it throws a message and the editor does not
            // open.
            new BGActionEdit( e -> {
                if (!global && (scriptCombo.getSelectedItem() == null))
                    return;

                current = model.getSelectedRow();
                if( current != null )
                {
                    if (!global)
                        scriptCombo.setEnabled( false );
                    titleText.setText( current.getTitle() );
                    chooser.setSelectedItem( current.getClassName() );
                    chooser.setEnabled( false );
                    chooser.setToolTipText( "" );
                    // The stored key is resolved through eventTypeMap; if it is missing, the list
                    // keeps its earlier selection and enabled state while the event field is
                    // cleared.
                    EventType eventType = eventTypeMap.get(current.getEventKey());
                    if (eventType != null)
                    {
                        // The filter is reset before selecting so the stored event cannot be
                        // hidden by an earlier filter and the list can scroll to it.
                        eventTypeList.resetFilter();
                        eventTypeList.setSelectedValue(eventType, true);
                        eventTypeList.setEnabled(false);
                    }
                    eventPanel.setEventClassName( eventType );
                    newClassPanel.setEnabled( false );
                    eventTitlePanel.getButton().setVisible( true );
                    classTitlePanel.getButton().setVisible( true );
                }
                else
                    throw new BGMessageException( "Выберите скрипт!" );
                performActionOpen();
            } );

            // Deletes the link held in current, if any, reloads the outer table and closes the
            // editor in every case.
            new BGActionDelete( e -> {
                if( current != null )
                {
                    service.deleteEventScriptLink( current.getId() );
                    EventFunctionsPanel.this.performAction( "refresh" );
                    EventFunctionsPanel.this.performAction( "script_selected" );
                }
                performActionClose();
            } );

            // Checks run in order event, class, title; the first missing one throws a message and
            // leaves the editor open with current unchanged.
            new DefaultAction( "ok", "OK" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent ae ) throws Exception
                {
                    if( eventTypeList.getSelectedValue() == null )
                        throw new BGMessageException( "Не указано событие" );

                    if( Utils.isBlankString( chooser.getSelectedClass() ) )
                        throw new BGMessageException( "Не указан \"Класс обработчика\"" );

                    if( Utils.isBlankString( titleText.getText() ) )
                        throw new BGMessageException( "Не указано название скрипта" );

                    current.setTitle( titleText.getText() );
                    current.setClassName( chooser.getSelectedClass() );
                    current.setEventKey(eventTypeList.getSelectedValue().toKey());
                    // Global links get script id 0; otherwise the combo item is read, which cannot
                    // have changed because the combo stayed locked since new or edit.
                    current.setScriptId(global ? 0 : scriptCombo.getSelectedItem().getId());

                    // Save, then close, then refresh and script_selected, so the table shows the
                    // stored state before the combo is unlocked again.
                    service.updateEventScriptLink( current );
                    EventFunctionEditor.this.performActionClose();
                    EventFunctionsPanel.this.performAction( "refresh" );
                    EventFunctionsPanel.this.performAction( "script_selected" );
                    scriptCombo.setEnabled( true );
                }
            };

            // Cancel re-enables the shared combo and hides the editor without saving; current
            // keeps the last link.
            new DefaultAction( "close", "Отмена" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent ae ) throws Exception
                {
                    scriptCombo.setEnabled( true );
                    EventFunctionsPanel.this.editor.setVisible( false );
                }
            };
        }
    }

    /**
     * Text field for a new handler class name beside a button that asks the chooser to create that
     * class.
     */
    class NewClassPanel extends JPanel
    {
        private JTextField className;
        private BGButton newButton;

        NewClassPanel()
        {
            super( new GridBagLayout() );
            className = new JTextField( 30 );
            newButton = new BGButton( "Создать..." );
            add( className, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( newButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        }

        /**
         * Swing's container setEnabled does not reach child components, so the override also sets
         * the field's editable state and the button's enabled state.
         */
        @Override
        public void setEnabled( boolean b )
        {
            super.setEnabled( b );
            className.setEditable( b );
            newButton.setEnabled( b );
        }

        public JTextField getClassName()
        {
            return className;
        }

        public BGButton getNewButton()
        {
            return newButton;
        }
    }

    /**
     * A heading label with a button at its right, used above the event list and above the class
     * chooser.
     */
    class TitlePanel extends JPanel
    {
        private JLabel label;
        private JButton button;

        TitlePanel( String title, String buttonTitle )
        {
            super( new GridBagLayout() );
            label = new JLabel();
            button = new JButton();
            add( label, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
            add( button, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            label.setText( title );
            button.setText( buttonTitle );
        }

        public JButton getButton()
        {
            return button;
        }
    }

    /**
     * Shows the selected event's id and keeps the same id as the docs button's action command,
     * which the button turns into a page address.
     */
    class EventPanel extends JPanel
    {
        private JTextField eventClassName = new JTextField( 30 );
        private BGButton docsButton = new BGButton("javadocs");

        EventPanel()
        {
            super( new GridBagLayout() );
            add( eventClassName, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( docsButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            // The background is read before setEditable(false) and set back afterwards, so the
            // read-only field keeps the look it had while editable.
            Color bg = eventClassName.getBackground();
            eventClassName.setEditable( false );
            eventClassName.setBackground( bg );


            docsButton.addActionListener( actionEvent -> {
                // An empty command means no event is shown, so the click does nothing.
                if (actionEvent.getActionCommand() == null || actionEvent.getActionCommand().isEmpty()) return;

                // On platforms without desktop browsing support the click is ignored silently.
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop == null || !desktop.isSupported( Desktop.Action.BROWSE ))
                    return;

                tryCall(() -> {
                    // Dots become slashes to form a class path, for example "a.b.C" becomes
                    // "a/b/C" and then "a/b/C.html"; the path also contains the server version of
                    // the active database connection.
                    String uri = actionEvent.getActionCommand().replace('.', '/');
                    String version = DBInfoManager.getManager().getActiveDBInfo().getServerVersion();
                    desktop.browse(new URI("https://vendor-docs.example/v" + version + "/javadoc/" + uri + ".html"));
                });
            } );
        }

        /**
         * A null event type yields an empty name, which blanks the field and makes the docs button
         * do nothing.
         */
        public void setEventClassName( EventType eventType )
        {
            String name = eventType != null ? eventType.getEventId() : "";
            eventClassName.setText( name );
            docsButton.setActionCommand( name );
        }
    }

    /**
     * Table model with id, title, event and class columns over EventScriptLink rows.
     */
    class EventScriptLinkTableModel extends BGTableModel<EventScriptLink>
    {
        public EventScriptLinkTableModel( String name )
        {
            super( name );
        }

        protected void initColumns()
        {
            addColumn( "Код", 80, 80, 80, "id", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Событие", -1, -1, -1, "eventId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Класс", -1, -1, -1, "className", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue(EventScriptLink val, int column) throws Exception
        {
            // Column 2 is the event column; it shows the event type's title found through
            // eventTypeMap instead of the raw value, for example a link with an unknown key "k"
            // shows "??? (k)".
            if (column == 2)
            {
                String key = val.getEventKey();
                EventType eventType = eventTypeMap.get(key);
                return eventType != null ? eventType.getTitle() : "??? (" + key + ")";
            }
            // Other columns are read by the base model, using the property names given in
            // initColumns.
            return super.getValue(val, column);
        }
    }
}
