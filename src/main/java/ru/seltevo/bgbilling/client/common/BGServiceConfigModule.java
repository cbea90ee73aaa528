/*
 * Shows a tab for listing, creating, editing, deleting and activating a module's configuration
 * texts through ConfigService. One card area switches between the config table, a pattern panel
 * and a plain text editor. The edited flag and the enabled state of the Save, Cancel, Set and
 * Pattern buttons move together between a browsing state and an editing state. New and Edit load a
 * ConfigData into the title field and editor, Save writes it back with moduleConfigUpdate and
 * reloads the list, and Cancel only returns to the table. The pattern toggle moves the text
 * between the editor and the pattern panel, and the last view used is kept in the user config
 * under "isPattern".
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGToggleButton;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigDataDto;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;

public class BGServiceConfigModule
    extends BGUTabPanel
    implements GroupParent
{
    /**
     * Action commands that are also the keys of buttonMap, because ConfigButton registers itself
     * under its command; they must match the switch cases in getMainPanel.
     */
    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CANCEL = "cancel";
    private static final String BUTTON_SET = "set";
    private static final String BUTTON_PATTERN = "pattern";

    /**
     * True while a config is open in the editor or pattern card; New, Edit and Delete do nothing
     * while it is set, and Save, Cancel and a list reload clear it.
     */
    private boolean             edited           = false;

    private String              module           = "service";
    /**
     * The config being edited; New or Edit replaces it, and Save fills it in and sends it. It is
     * null until the first New or Edit, and Save is only reachable through a button that those
     * actions enable.
     */
    private ConfigData          configData       = null;
    /**
     * Filled by the ConfigButton constructor and, for the pattern toggle, in getMainPanel; the
     * action lambdas look buttons up here by command.
     */
    private Map<String, AbstractButton> buttonMap = new HashMap<String, AbstractButton>();

    /**
     * Cards "table", "pattern" and "editor" in tablePanel.
     */
    private CardLayout            tableCardLayout       = new CardLayout();
    private BGConfigEditorPane     configEditorPane     = new BGConfigEditorPane();
    protected ConfigTableModel     configTableModel     = new ConfigTableModel();
    private JPanel                tablePanel            = new JPanel( tableCardLayout );
    private BGServiceConfigModulePatternPanel   patternPanel  = new BGServiceConfigModulePatternPanel();


    private JTextField           configTitle      = new JTextField();

    private ConfigService       configService     = null;

    /**
     * 0 means the plain editor view; it is the fallback for the "isPattern" lookup and decides
     * whether saveLastUsedView writes a number or "default".
     */
    private static int          defaultView       = 0;

    @Override
    protected void jbInit()
    {
        setLayout( new GridBagLayout() );

        add( getMainPanel(),
            new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * The "table" card is added first, so CardLayout shows it initially. Save, Cancel and Pattern
     * start disabled and Set enabled, which is the browsing state.
     */
    private JPanel getMainPanel()
    {
        tablePanel.add( getInfoPanel(), "table");
        tablePanel.add( patternPanel, "pattern");
        tablePanel.add( getNotePanel(), "editor");

        ActionListener actionListener = event ->
        {
            switch( event.getActionCommand() )
            {
                case BUTTON_SAVE:
                    saveConfigButton_actionPerformed();
                    break;
                case BUTTON_SET:
                    setConfigButton_actionPerformed();
                    break;
                case BUTTON_CANCEL:
                    cancelConfigButton_actionPerformed();
                    break;
                case BUTTON_PATTERN:
                    patternConfigButton_actionPerformed();
                    break;
                default:
                    break;
            }
        };

        // Each ConfigButton adds itself to buttonMap, so the lambdas in initActions can enable and
        // disable it by command.
        ConfigButton saveConfigButton = new ConfigButton("Сохранить", false, BUTTON_SAVE, actionListener );
        ConfigButton cancelConfigButton = new ConfigButton("Отменить",false, BUTTON_CANCEL, actionListener );
        ConfigButton setConfigButton = new ConfigButton("Установить", BUTTON_SET, actionListener );

        BGToggleButton patternConfigButton = new BGToggleButton();
        patternConfigButton.setMargin( new Insets( 2, 4, 2, 2 ) );
        patternConfigButton.setText( "Шаблон" );
        patternConfigButton.setEnabled( false );
        patternConfigButton.setActionCommand( BUTTON_PATTERN );
        patternConfigButton.addActionListener( actionListener );
        buttonMap.put( BUTTON_PATTERN, patternConfigButton );

        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        // gridx -1 is GridBagConstraints.RELATIVE, so the buttons are laid out left to right in
        // order of adding; the pattern button gets weightx 1 and WEST anchor, taking the spare
        // width so the row stays packed on the left.
        buttonPanel.add( saveConfigButton,
            new GridBagConstraints( -1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        buttonPanel.add( cancelConfigButton,
            new GridBagConstraints( -1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
        buttonPanel.add( setConfigButton,
            new GridBagConstraints( -1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 10, 0, 10 ), 0, 0 ) );
        buttonPanel.add( patternConfigButton,
             new GridBagConstraints( -1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Конфигурация " ) );
        // gridy -1 stacks the button row above the card area; only the card area has weighty, so
        // it takes the spare height.
        panel.add( buttonPanel,
            new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( tablePanel,
            new GridBagConstraints( 0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getInfoPanel()
    {
        BGUTable table = new BGUTable( configTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( table, this, "edit" );

        JScrollPane scrollPane = new JScrollPane( table );
        // Runs the "init" action, which reloads the list, whenever the scroll pane reports being
        // shown.
        scrollPane.addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentShown( ComponentEvent e )
            {
                performAction( "init" );
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ),
            0, 0 ) );

        return panel;
    }

    /**
     * Title label and field on row 0, the editor on row 1 across both columns, and the search bar
     * on row 2.
     */
    private JPanel getNotePanel()
    {
        configEditorPane.setText( "" );

        configTitle.setMinimumSize( new Dimension( 4, 24 ) );
        configTitle.setPreferredSize( new Dimension( 67, 24 ) );
        configTitle.setText( "" );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JScrollPane( configEditorPane ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( new JLabel( "Наименование: " ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( configTitle, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ),
            0, 0 ) );

        panel.add( getFindPanel(), new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 0, 3, 4, 3 ), 0, 0 ) );

        return panel;
    }

    /**
     * "Найти" always searches from the start, while "Найти далее" and Enter in the field search
     * from the end of the current selection, so repeated presses step forward through matches.
     */
    private JPanel getFindPanel()
    {
        JTextField findText = new JTextField();
        BGButton find = new BGButton( "Найти", "find", event ->
        {
            find( findText.getText(), 0 );
        } );

        ActionListener findListener = (event) -> find( findText.getText(), configEditorPane.getSelectionEnd() );

        BGButton findNext = new BGButton( "Найти далее", "findNext", findListener );

        findText.addActionListener( findListener );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Поиск по подстроке " ) );

        panel.add( findText, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0,
            0 ) );
        panel.add( find, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( findNext, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ),
            0, 0 ) );

        return panel;
    }

    /**
     * Matches case-insensitively by lowercasing both strings and wraps around. Example: text
     * "abcabc", search "bc": Find selects 1..3; next press starts at 3 and selects 4..6; the next
     * starts at 6, equal to the length, so it is reset to 0 and selects 1..3 again. No match
     * leaves the selection unchanged.
     */
    private void find( String str, int offset )
    {
        String data = configEditorPane.getText().toLowerCase();
        str = str.toLowerCase();
        // A selection ending at the very end would search past the text, so the search restarts
        // from the start.
        if( offset == data.length() )
        {
            offset = 0;
        }
        int index = data.indexOf( str, offset );
        if( index != -1 )
        {
            configEditorPane.select( index, index + str.length() );
            configEditorPane.getCaret().setSelectionVisible( true );
        }
        else if( offset > 0 )
        {
            // Second pass from the start only when the first pass began after 0, so a miss from 0
            // is not repeated.
            index = data.indexOf( str );
            if( index != -1 )
            {
                configEditorPane.select( index, index + str.length() );
                configEditorPane.getCaret().setSelectionVisible( true );
            }
        }
    }

    /**
     * new, edit and delete are matched by prefix, so any command starting with those words
     * triggers them; refresh must match exactly, and other commands are ignored.
     */
    public void actionPerformed( ActionEvent actionEvent )
    {
        String actionCommand = actionEvent.getActionCommand();
        if( actionCommand.startsWith( "new" ) )
        {
            performAction( "new" );
        }
        else if( actionCommand.startsWith( "edit" ) )
        {
            performAction( "edit" );
        }
        else if( actionCommand.startsWith( "delete" ) )
        {
            performAction( "delete" );
        }
        else if( "refresh".equals( actionCommand ) )
        {
            performAction( "refresh" );
        }
    }

    /**
     * A negative module id is treated as 0, the same clamp used by save, delete and set. The
     * pattern panel is initialised with the module name and id on every reload.
     */
    private void setConfigTableModelData()
    {
        int moduleId = getContext().getModuleId();
        if(moduleId < 0) {moduleId = 0;}

        // A separate variable is needed because moduleId is reassigned above, and the lambda may
        // only capture effectively final locals.
        int configModuleId = moduleId;

        Async.ofWithTry( () ->
        {
            configTableModel.setData( getConfigService().moduleConfigList( configModuleId ) );
            // Clearing edited here means a reload also leaves edit mode as far as the flag goes;
            // the buttons and the card are not changed.
            edited = false;
        } );

        patternPanel.init(module, moduleId );
    }

    @Override
    protected void initActions()
    {
        // Init and Refresh both only reload the list. New, Edit and Delete below are ignored while
        // edited is true, so an open edit cannot be replaced and no row is deleted during one.
        new AbstractBGUPanel.BGActionInit( actionEvent -> setConfigTableModelData() );
        new AbstractBGUPanel.BGActionRefresh( actionEvent -> setConfigTableModelData() );

        new AbstractBGUPanel.BGActionNew(actionEvent ->
        {
            if( !edited )
            {
                edited = true;

                buttonMap.get( BUTTON_SAVE ).setEnabled( true );
                buttonMap.get( BUTTON_CANCEL ).setEnabled( true );
                buttonMap.get( BUTTON_SET ).setEnabled( false );
                buttonMap.get( BUTTON_PATTERN ).setEnabled( true );

                // A fresh ConfigData with blank title and text; New always opens the plain editor
                // card whatever view was stored, with the pattern toggle left unselected.
                configData = new ConfigData();
                configTitle.setText( "" );
                configEditorPane.setText( "" );

                tableCardLayout.show( tablePanel, "editor" );
            }
        } );

        new AbstractBGUPanel.BGActionEdit(actionEvent ->
        {
            if( !edited )
            {
                ConfigDataDto configDataDto = configTableModel.getSelectedRow();
                if( configDataDto == null )
                {
                    ClientUtils.showErrorMessageDialog( "Выберите конфиг" );
                }
                else
                {
                    try
                    {
                        // The table row supplies only the id; title and text come from
                        // moduleConfigGet. On failure the error is shown and an empty ConfigData
                        // is edited instead, so the editor still opens.
                        configData = getConfigService().moduleConfigGet( configDataDto.getId() );
                    }
                    catch( BGException ex )
                    {
                        ClientUtils.showErrorMessageDialog( ex );
                        configData = new ConfigData();
                    }

                    configTitle.setText( configData.getTitle() );
                    configEditorPane.setText( configData.getConfig() );

                    edited = true;

                    buttonMap.get( BUTTON_SAVE ).setEnabled( true );
                    buttonMap.get( BUTTON_CANCEL ).setEnabled( true );
                    buttonMap.get( BUTTON_SET ).setEnabled( false );
                    buttonMap.get( BUTTON_PATTERN ).setEnabled( true );

                    // The pattern panel gets the loaded text before the card is chosen, so the
                    // pattern view shows this config.
                    patternPanel.setDataPatternTable( configEditorPane.getText() );

                    // Stored 1 opens the pattern card and selects the toggle, so Save and the
                    // toggle read text back from the pattern panel; 0, or no stored value, opens
                    // the editor; any other number leaves the current card showing.
                    switch( ClientSetup.getInstance().getUserConfig().getInt( "isPattern", defaultView ) )
                    {
                        case 0:
                                tableCardLayout.show( tablePanel, "editor" );
                            break;
                        case 1:
                                tableCardLayout.show( tablePanel, "pattern" );
                                buttonMap.get( BUTTON_PATTERN ).setSelected(true);
                            break;
                    }
                }
            }
        } );

        new AbstractBGUPanel.BGActionDelete(actionEvent ->
        {
            if( !edited )
            {
                ConfigDataDto configDataDto = configTableModel.getSelectedRow();
                if( configDataDto == null )
                {
                    ClientUtils.showErrorMessageDialog( "Выберите конфиг" );
                }
                else
                {
                    // The active flag comes from the table row, so an active config is refused
                    // without calling the service.
                    if( configDataDto.isActive() )
                    {
                        ClientUtils.showErrorMessageDialog( "Нельзя удалить активный конфиг" );
                    }
                    else
                    {
                        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить конфиг?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                        {
                            try
                            {
                                // The row is removed from the table only after the delete call
                                // returns without an exception; on failure the list stays as it
                                // was.
                                getConfigService().moduleConfigDelete( Math.max( getContext().getModuleId(), 0 ), configDataDto.getId());
                                configTableModel.deleteRow( configTableModel.getSelectedRow() );
                            }
                            catch( BGException ex )
                            {
                                ClientUtils.showErrorMessageDialog( ex );
                            }
                        }
                    }
                }
            }
        } );
    }

    /**
     * A title that is empty or whitespace only is refused. If the pattern toggle is selected, the
     * pattern panel's text is copied into the editor first, so the pattern view's text is what
     * gets saved; title and text are trimmed. If the update throws, the error is shown and the
     * panel stays in edit mode with buttons unchanged.
     */
    void saveConfigButton_actionPerformed()
    {
        if( configTitle.getText().trim().length() == 0 )
        {
            ClientUtils.showErrorMessageDialog( "Введите название" );
        }
        else
        {
            if(buttonMap.get( BUTTON_PATTERN ).isSelected())
            {
                configEditorPane.setText( patternPanel.getTextConfig() );
            }
            int moduleId = getContext().getModuleId();
            if(moduleId < 0) { moduleId = 0; }

            configData.setModuleId( moduleId );

            configData.setLastEdited( new Date() );
            configData.setTitle( configTitle.getText().trim() );
            configData.setConfig( configEditorPane.getText().trim() );

            try
            {
                getConfigService().moduleConfigUpdate( moduleId, configData );
                performAction( "refresh" );

                edited = false;

                buttonMap.get( BUTTON_SAVE ).setEnabled( false );
                buttonMap.get( BUTTON_CANCEL ).setEnabled( false );
                buttonMap.get( BUTTON_SET ).setEnabled( true );
                buttonMap.get( BUTTON_PATTERN ).setEnabled( false );

                // Must run before the toggle is needed again: it records the view and then
                // deselects the toggle.
                saveLastUsedView();

                tableCardLayout.show( tablePanel, "table" );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    /**
     * Discards the edit by leaving edit mode only; configData and the editor text stay as they are
     * until the next New or Edit overwrites them, and the list is not reloaded.
     */
    void cancelConfigButton_actionPerformed()
    {
        edited = false;
        buttonMap.get( BUTTON_SAVE ).setEnabled( false );
        buttonMap.get( BUTTON_CANCEL ).setEnabled( false );
        buttonMap.get( BUTTON_SET ).setEnabled( true );
        buttonMap.get( BUTTON_PATTERN ).setEnabled( false );

        tableCardLayout.show( tablePanel, "table" );

        saveLastUsedView();
    }

    /**
     * Makes the selected row the active config, then reloads so the "Активная" column reflects the
     * change; with no selection only an error is shown.
     */
    void setConfigButton_actionPerformed()
    {
        configTableModel.optSelectedRow().ifPresentOrElse( configDataDto -> {
            try
            {
                getConfigService().moduleConfigActiveSet( Math.max( getContext().getModuleId(), 0 ),  configDataDto.getId() );

                performAction( "refresh" );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }, () -> ClientUtils.showErrorMessageDialog( "Выберите конфиг" ));
    }

    /**
     * Selecting the toggle parses the editor text into the pattern table, and deselecting writes
     * the pattern panel's text back into the editor, so whichever card is visible holds the
     * current text.
     */
    void patternConfigButton_actionPerformed()
    {
        if( buttonMap.get( BUTTON_PATTERN ).isSelected() )
        {
            patternPanel.setDataPatternTable( configEditorPane.getText() );

            tableCardLayout.show( tablePanel, "pattern" );
        }
        else
        {
            configEditorPane.setText( patternPanel.getTextConfig() );

            tableCardLayout.show( tablePanel, "editor" );
        }
    }

    /**
     * Example with defaultView 0: toggle selected gives sel 1, which differs, so "1" is stored;
     * toggle unselected gives 0, equal to the default, so "default" is stored. The toggle is then
     * cleared so the next Edit starts from the stored choice.
     */
    private void saveLastUsedView( )
    {
        int sel = buttonMap.get( BUTTON_PATTERN ).isSelected() ? 1 : 0;

        if( sel != defaultView )
        {
            ClientSetup.getInstance().getUserConfig().set( "isPattern", String.valueOf( sel ) );
        }
        else
        {
            ClientSetup.getInstance().getUserConfig().set( "isPattern", "default" );
        }

        buttonMap.get( BUTTON_PATTERN ).setSelected( false );
    }

    /**
     * Fetched from the context on first use and reused afterwards.
     */
    private ConfigService getConfigService()
    {
        if( configService == null )
        {
            configService = getContext().getPort( ConfigService.class );
        }
        return configService;
    }

    /**
     * Rows are ConfigDataDto; Edit, Delete and Set read the selected row from this model.
     */
    class ConfigTableModel
        extends BGTableModel<ConfigDataDto>
    {
        public ConfigTableModel()
        {
            super( ConfigTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Активная", 80, 80, 80, "active", true );
            addColumn( "Дата", 150, 160, 170, "lastEdited", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пользователь", 200, 250, 300, "userName", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }
    }

    /**
     * Registers itself in buttonMap under its action command, so a second button with the same
     * command would replace the first there.
     */
    class ConfigButton
        extends BGButton
    {
        ConfigButton( String text, final String actionCommand, ActionListener actionListener )
        {
            this(text, true, actionCommand, actionListener);
        }

        ConfigButton( String text, boolean enabled,  final String actionCommand, ActionListener actionListener )
        {
            this.setText( text );
            this.setEnabled( enabled );
            this.setActionCommand( actionCommand );
            this.setMargin( new Insets( 2, 4, 2, 4 ) );

            addActionListener( actionListener );

            buttonMap.put( actionCommand, this );
        }
    }
}
