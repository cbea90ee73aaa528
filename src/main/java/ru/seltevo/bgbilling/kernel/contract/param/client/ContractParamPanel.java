/*
 * Shows a contract's parameters in a table and lets the user filter, edit, copy and audit them.
 * setData asks the server for the parameter document and setDocument fills the group combo and the
 * table from it, filtering by the toggle states that getButtonPanel restores from and saves to the
 * user config. A CardLayout swaps the table for a history view or a copy-from-contract view, each
 * built on first use. Text and flag values are saved from the table model listener, and other
 * types through editor dialogs opened by openEditor. Saves publish an UpdateContractTreeEvent, and
 * the fl flag keeps the listeners quiet while setDocument refills the table and combo.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.contract.ContractParameterTableRow;
import seltevo.billing.module.contract.TableContractParameters;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPanel;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Builds on BGPanel, taking the module name, context, module id and contract id from it and
 * overriding its setData, setDocument and init entry points.
 */
public class ContractParamPanel extends BGPanel {

    /**
     * User config keys for the mode ("all" or "group"), the filled-only toggle and the type filter
     * code; getButtonPanel reads them once and the button listeners write them back.
     */
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_MODE = "contract.parameters.mode";
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILLED = "contract.parameters.filled";
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILTER = "contract.parameters.filter";

    /**
     * False until the first successful setDocument; while false, setData adds list=1 to the
     * request and setDocument rebuilds the group combo, after which the combo items are kept.
     */
    private boolean isGet = false;
    /**
     * Set by initCopyPanel once the "copy" card exists, so the copy button builds it only on its
     * first press.
     */
    private boolean initCopyPanle = false;
    /**
     * Set by initHistoryPanel once the "history" card exists, so a later history click only
     * switches cards.
     */
    private boolean initHistoryPanel = false;

    /**
     * Holds the cards "param", "history" and "copy", which tableLayout switches between; jbInit
     * creates it with only the "param" card.
     */
    private JPanel tablePanel = null;
    private CardLayout tableLayout = new CardLayout();

    /**
     * Parameter groups as id/title pairs; setDocument fills and selects it, and a user selection
     * is sent to the server by groups_itemStateChanged.
     */
    private BGUComboBox<KeyValue> groups = new BGUComboBox<>();
    /**
     * Rows of the history card, refilled by renewHistoryTable for one parameter at a time.
     */
    private HistoryTableModel historyTableModel = new HistoryTableModel();

    /**
     * Checkable parameter list of the copy view; it stays null until initCopyPanel runs, like
     * contractPanel, patternPanel and buttonGroupParam.
     */
    private BGControlPanelListSelect paramList = null;
    private TableContractParameters tableContractParameters = new TableContractParameters(this);
    private TitleJList contractPanel = null;
    private TitleJList patternPanel = null;

    /**
     * Both toggles are created in getButtonPanel and read by setDocument, so jbInit must have
     * built the button panel before any document is applied.
     */
    private JToggleButton filledButton = null;
    private JToggleButton typesButton = null;
    /**
     * Exclusive group of the type buttons; setDocument reads the action command of its selection
     * as the type code to filter by.
     */
    private ButtonGroup typeButtonGroup = new ButtonGroup();
    /**
     * Holds the "all" and "from group" toggles; setData reads its selection to decide whether to
     * request every parameter.
     */
    private ButtonGroup modeButtonGroup = new ButtonGroup();
    private ButtonGroup buttonGroupParam = null;
    /**
     * Row of type buttons below the main buttons, visible only while typesButton is selected.
     */
    private JPanel extPanel = new JPanel( new GridBagLayout() );

    /**
     * Parameter id and type whose history is on screen; clearContractHistory sends these two
     * values, and renewHistoryTable sets them once the history has loaded.
     */
    private int selectedPid = 0;
    private int selectedPt = 0;

    /**
     * Last document fetched by setData; filled and type filter changes reapply it through
     * setDocument instead of asking the server again.
     */
    private Document parametersDocument = null;

    private ClientSetup clientSetup = ClientSetup.getInstance();
    /**
     * Customer parameters shown above the buttons; setData asks it to refresh on every reload.
     */
    private CustomerParamPanel customerParamPanel = new CustomerParamPanel();

    /**
     * Builds the layout first and then attaches the click, Enter and model listeners to the
     * already constructed table; a layout failure is shown in a dialog instead of being thrown.
     */
    public ContractParamPanel()
    {
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }

        // Single left clicks on the third column open the history view, double clicks open the
        // editor; tableContract_mouseClicked tells them apart.
        tableContractParameters.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                tableContract_mouseClicked( e );
            }
        } );
        // A binding in the table's focused input map, so while the table has focus Enter opens the
        // editor for the selected row rather than running the table's own Enter action.
        tableContractParameters.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "doEnterEditing" );
        tableContractParameters.getActionMap().put( "doEnterEditing", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                tableContract_enterPressed();
            }
        } );
        // Saves in-place edits: editing a text cell or flipping a flag changes column 1 of the
        // model, and this listener sends the new value to the server.
        tableContractParameters.getModel().addTableModelListener( new TableModelListener()
        {
            @Override
            public void tableChanged( TableModelEvent e )
            {
                // setDocument clears fl while it loads rows, so filling the table does not send
                // every value back; the row count check keeps getValueAt away from an empty table.
                // Example: editing the text cell of row 3 fires an event whose first row is 3, and
                // row 3, column 0 supplies the parameter id and type.
                if( fl && tableContractParameters.getRowCount() > 0 )
                {
                    int n = e.getFirstRow();

                    ContractParameterTableRow row = (ContractParameterTableRow) tableContractParameters.getValueAt( n, 0 );
                    String pt = String.valueOf( row.getParameterType() );

                    try
                    {
                        // Only type 1 (text) and type 5 (flag) are changed inside the table; other
                        // types are saved by the dialogs that openEditor opens.
                        if( "1".equals( pt ) || "5".equals( pt ) )
                        {
                            ContractService contractService =
                                    getContext().getWebService( ContractService.class, 0 );
                            Object value = tableContractParameters.getValueAt( n, 1 );
                            if( "1".equals( pt ) )
                            {
                                // An empty cell is sent as a null text rather than the string
                                // "null".
                                contractService.contractParameterTextUpdate( getContractId(), new EntityAttrText(
                                        getContractId(), row.getParameterId(), value != null ? value.toString() : null ) );
                            }
                            else
                            {
                                // Flag rows hold a Boolean in column 1, which openEditor toggles
                                // with setValueAt.
                                contractService.contractParameterBooleanUpdate( getContractId(), new EntityAttrBoolean(
                                        getContractId(), row.getParameterId(), (Boolean) value ) );
                            }

                            // Tells the contract tree that this contract changed, the same event
                            // openEditor publishes after its editors.
                            EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
                        }
                    }
                    catch( Exception ex )
                    {
                        // On failure the dialog shows the error and the cell keeps the value the
                        // user entered.
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                }
            }
        } );
    }

    /**
     * Stacks three rows: customer parameters, the button panel and the card panel; only the card
     * row has a vertical weight of 1.0, so it takes all extra height. The "param" card is added
     * first, which makes it the card CardLayout shows at start.
     */
    private void jbInit() throws Exception
    {
        // panel with complete layout
        tablePanel = new JPanel( tableLayout );
        tablePanel.add( getParamPanel(), "param" );
        int gridy = 0;

        // Init main panel
        setLayout( new GridBagLayout() );
        add( customerParamPanel, new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( getButtonPanel(), new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( tablePanel, new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    /**
     * Wraps the parameter table in a scroll pane that fills the whole card.
     */
    private JPanel getParamPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JScrollPane( tableContractParameters ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Builds the "history" card the first time a history cell is clicked: the history table over a
     * row with the clear button on the left and a return button on the right, separated by glue.
     */
    private void initHistoryPanel()
    {
        BGButton deleteHistory = new BGButton( "Очистить историю" );
        deleteHistory.addActionListener( e -> clearContractHistory() );
        JButton returnButton = new JButton( " К списку параметров " );
        returnButton.addActionListener( e -> tableLayout.show( tablePanel, "param" ) );
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JScrollPane( new BGUTable( historyTableModel ) ), new GridBagConstraints( 0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( deleteHistory, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 15, 5, 0 ), 0, 0 ) );
        panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( returnButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        tablePanel.add( panel, "history" );

        initHistoryPanel = true;
    }

    /**
     * Restores the toggles from the user config, with "group" mode, filled off and an empty type
     * filter as defaults. The shared listener below serves the mode toggles, the filled toggle and
     * every type button, told apart by action command.
     */
    private JPanel getButtonPanel()
    {
        String contractParametersMode = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_MODE, "group" );
        boolean contractParametersFilled = clientSetup.getUserConfig().getBoolean( PARAM_KEY_CONTRACT_PARAMETERS_FILLED, false );
        String contractParametersFilter = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );

        ActionListener buttonActionListener = e -> {
            String actionCommand = e.getActionCommand();
            // Mode commands are saved as they are; any other command that is not "filled" comes
            // from a type button.
            if( "all".equals( actionCommand ) || "group".equals( actionCommand ) )
            {
                clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_MODE, actionCommand );
            }
            else if( "filled".equals( actionCommand ) )
            {
                clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILLED, String.valueOf( filledButton.isSelected() ) );
            }
            else
            {
                // A type code is saved only while type filtering is on, since the type buttons sit
                // in extPanel, which is hidden otherwise.
                if( typesButton.isSelected() )
                {
                    clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, actionCommand );
                }
            }
            // The config is written to storage on every click, not only on close.
            clientSetup.saveUserConfig();

            // Mode changes need a new request because setData adds all=1 for "all"; filled and
            // type changes only refilter the cached document. Example: with a document cached,
            // clicking "filled" reruns setDocument, while clicking "all" goes through trySetData
            // and fetches again.
            if( parametersDocument != null && !( "all".equals( actionCommand ) || "group".equals( actionCommand ) ) )
            {
                trySetDocument( parametersDocument );
            }
            else
            {
                trySetData();
            }
        };

        JToggleButton allParamsButton = new JToggleButton( "все" );
        allParamsButton.setActionCommand( "all" );
        allParamsButton.addActionListener( buttonActionListener );
        // Selection follows the stored mode; the "from group" toggle is created selected but then
        // gets the same check, so with the default mode "group" it ends up selected.
        allParamsButton.setSelected( allParamsButton.getActionCommand().equals( contractParametersMode ) );
        modeButtonGroup.add( allParamsButton );

        JToggleButton groupParamsButton = new JToggleButton( "из группы", true );
        groupParamsButton.setActionCommand( "group" );
        groupParamsButton.addActionListener( buttonActionListener );
        groupParamsButton.setSelected( groupParamsButton.getActionCommand().equals( contractParametersMode ) );
        modeButtonGroup.add( groupParamsButton );

        filledButton = new JToggleButton( "только заполненные" );
        filledButton.setActionCommand( "filled" );
        filledButton.addActionListener( buttonActionListener );
        filledButton.setSelected( contractParametersFilled );

        // Toggling type filtering on or off clears the stored type code, shows or hides the type
        // row and reapplies the cached document; setDocument filters by type only while this
        // button is selected.
        typesButton = new JToggleButton( "фильтр по типам" );
        typesButton.addActionListener( e -> {
            clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );
            clientSetup.saveUserConfig();

            extPanel.setVisible( ( (JToggleButton) e.getSource() ).isSelected() );

            trySetDocument( parametersDocument );
        } );
        // Type filtering starts on exactly when a non-empty filter code was stored.
        typesButton.setSelected( !contractParametersFilter.isEmpty() );
        extPanel.setVisible( !contractParametersFilter.isEmpty() );

        // init combo list
        groups.addItemListener( e -> groups_itemStateChanged( e ) );

        // init buttons panel
        TypeToggleButton textButton = new TypeToggleButton( "текст", "Папаметр типа текст", "1", contractParametersFilter, buttonActionListener );
        // Text is selected first, and every later TypeToggleButton constructor calls setSelected
        // with its own match against the stored filter. A button whose code equals the filter
        // therefore ends up selected, and typeButtonGroup always has a selection for setDocument to
        // read.
        textButton.setSelected( true );
        // The action command of each type button is the parameter type code that openEditor also
        // switches on, e.g. "9" for phone and "11" for multi-list; it is what setDocument passes
        // to setRowsData as the filter.
        TypeToggleButton phoneButton = new TypeToggleButton( "телефон", "Параметр типа телефон", "9", contractParametersFilter, buttonActionListener );
        TypeToggleButton addressButton = new TypeToggleButton( "адрес", "Параметр типа адрес", "2", contractParametersFilter, buttonActionListener );
        TypeToggleButton emailButton = new TypeToggleButton( "e-mail", "Параметр типа e-mail", "3", contractParametersFilter, buttonActionListener );
        TypeToggleButton dateButton = new TypeToggleButton( "дата", "Параметр типа дата", "6", contractParametersFilter, buttonActionListener );
        TypeToggleButton flagButton = new TypeToggleButton( "флаг", "Параметр типа флаг", "5", contractParametersFilter, buttonActionListener );
        TypeToggleButton servContractButton = new TypeToggleButton( "обсл. договора", "Параметр типа обслуживание договора", "4", contractParametersFilter, buttonActionListener );
        TypeToggleButton listButton = new TypeToggleButton( "список", "Параметр типа список", "7", contractParametersFilter, buttonActionListener );
        TypeToggleButton multiListButton = new TypeToggleButton( "мультисписок", "Параметр типа мультисписок", "11", contractParametersFilter, buttonActionListener );
        TypeToggleButton contractButton = new TypeToggleButton( "договор", "Параметр типа договор", "8", contractParametersFilter, buttonActionListener );

        // Grid columns 1 to 10 give the on-screen order, which differs from the order the buttons
        // are created; only the last button has a right inset.
        extPanel.add( new JLabel( "Тип: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
        extPanel.add( textButton, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( addressButton, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( phoneButton, new GridBagConstraints( 3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( emailButton, new GridBagConstraints( 4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( flagButton, new GridBagConstraints( 5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( dateButton, new GridBagConstraints( 6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( listButton, new GridBagConstraints( 7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( multiListButton, new GridBagConstraints( 8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( contractButton, new GridBagConstraints( 9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( servContractButton, new GridBagConstraints( 10, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );

        // Opens the copy view, building it on first use, and offers as sources the contracts open
        // in other tabs of the main frame.
        BGButton copyButton = new BGButton( "копировать из..." );
        copyButton.addActionListener( e -> {
            if( !initCopyPanle )
            {
                initCopyPanel();
            }
            tableLayout.show( tablePanel, "copy" );

            List<BGUListItem> model = new ArrayList<>();
            ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
            // Tabs that are not BGTabPanel instances are skipped; the instanceof test already
            // rejects null components.
            for( int index = 0; index < pane.getTabCount(); index++ )
            {
                Component comp = pane.getComponentAt( index );
                if( comp == null || !( comp instanceof BGTabPanel ) )
                    continue;

                BGTabPanel panel = (BGTabPanel) comp;
                String panelId = panel.getTabId();
                // The list text is the tab title followed by the tab's contractComment attribute
                // in brackets.
                String title = panel.getTabTitle() + " [ " + panel.getAttribute( "contractComment" ) + " ]";

                if( panelId.startsWith( "contract_" ) )
                {
                    // Removes the 9-character "contract_" prefix: a tab id "contract_1234" gives
                    // "1234", which is listed unless it equals the current contract's id, so a
                    // contract is never offered as its own source.
                    String id = panelId.substring( 9 );
                    if( !id.equals( String.valueOf( getContractId() ) ) )
                    {
                        model.add( new BGUListItem( id, title ) );
                    }
                }
            }
            // Any previous parameter list is emptied; it is filled again only when a source
            // contract is selected.
            contractPanel.getList().setData( model );
            paramList.getList().setModel( new DefaultListModel<BGUListItem>() );
        } );

        // Top row holds the mode, filled, types and copy buttons and the group combo, whose weight
        // of 1.0 gives it the spare width; extPanel spans all seven columns on the second row.
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Параметры" ) );
        panel.add( groupParamsButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( allParamsButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( filledButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
        panel.add( typesButton, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
        panel.add( copyButton, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
        panel.add( new JLabel( "Группа: " ), new GridBagConstraints( 5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 25, 5, 5 ), 0, 0 ) );
        panel.add( groups, new GridBagConstraints( 6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( extPanel, new GridBagConstraints( 0, 1, 7, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Builds the "copy" card: source contracts above templates on the left, the checkable
     * parameter list on the right and the copy buttons underneath. The two copy buttons differ
     * only in the mode string, "replace" or "add", passed through copyParameters to the server.
     */
    private void initCopyPanel()
    {
        JButton returnButton = new JButton( " К списку параметров " );
        returnButton.addActionListener( e -> tableLayout.show( tablePanel, "param" ) );
        JButton copyReplaceButton = new JButton( " Копировать (с заменой) " );
        copyReplaceButton.addActionListener( e -> copyParameters( "replace" ) );
        JButton copyAddButton = new JButton( " Копировать (добавить не заполненые) " );
        copyAddButton.addActionListener( e -> copyParameters( "add" ) );

        contractPanel = new TitleJList( "Договоры" );
        // Adjusting events are skipped, so each selected contract triggers one parameter load.
        contractPanel.getList().addListSelectionListener( event -> {
            if( !event.getValueIsAdjusting() )
            {
                getParameterList();
            }
        } );
        patternPanel = new TitleJList( "Шаблоны" );

        // Reads the selected template's "pids" attribute, turns it into a set of ids with
        // Utils.toIntegerSet and passes it on to check the matching parameters.
        patternPanel.getList().addListSelectionListener( event -> {
            if( event.getValueIsAdjusting() )
            {
                BGUListItem listItem = patternPanel.getList().getSelectedValue();
                setSelectedParameterList( Utils.toIntegerSet( (String) listItem.getAttribute( "pids" ) ) );
            }
        } );

        // Either radio button reloads the parameter list for the selected contract with the new
        // filter.
        ActionListener filterActionListener = e -> getParameterList();
        JRadioButton allButton = new ParamRadioButton( "все", "all", false, filterActionListener );
        // This local radio button starts selected, so the list shows only filled parameters at
        // first; it is separate from the filledButton field of the main toolbar.
        JRadioButton filledButton = new ParamRadioButton( "только заполненные", "filled", true, filterActionListener );
        buttonGroupParam = new ButtonGroup();
        buttonGroupParam.add( allButton );
        buttonGroupParam.add( filledButton );

        JPanel filterPanel = new JPanel( new GridBagLayout() );
        filterPanel.add( allButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        filterPanel.add( filledButton, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        paramList = new BGControlPanelListSelect( false );

        JPanel paramPanel = new JPanel( new GridBagLayout() );
        paramPanel.setBorder( new BGTitleBorder( "Параметры" ) );
        paramPanel.add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        paramPanel.add( paramList, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        buttonPanel.add( copyReplaceButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        buttonPanel.add( copyAddButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        buttonPanel.add( returnButton, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        // The left column splits its height evenly between contracts and templates, while the
        // parameter panel spans both rows and takes all extra width.
        panel.add( contractPanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( paramPanel, new GridBagConstraints( 1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( patternPanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( buttonPanel, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        tablePanel.add( panel, "copy" );

        // Templates are fetched once, when the copy card is built.
        getContractParameterCopyPatternList();
        initCopyPanle = true;
    }

    /**
     * Copies the checked parameters from the contract selected in the list into the contract this
     * panel shows.
     */
    protected void copyParameters( String mode )
    {
        BGUListItem item = contractPanel.getList().getSelectedValue();
        // nothing to copy from until a contract is selected
        if( item == null )
        {
            return;
        }
        // Source is the selected list item and target is getContractId(); the order of the two ids
        // in the call below matters.
        int contractId = item.getId();

        Set<Integer> pids = new HashSet<>();
        // The cast holds because the list model is set to a DefaultListModel by the copy button
        // and read through getListModel in getParameterList.
        @SuppressWarnings( "unchecked" )
        DefaultListModel<BGUListItem> model = (DefaultListModel<BGUListItem>) paramList.getList().getModel();
        // Collects the ids of all checked items; if none are checked the service still receives an
        // empty set.
        for( int index = 0; index < model.getSize(); index++ )
        {
            item = model.get( index );
            if( item.isSelected() )
            {
                pids.add( item.getId() );
            }
        }
        try
        {
            getContext().getWebService( ContractService.class, 0 )
                    .contractParametersCopy( contractId, getContractId(), pids, mode );
            // After a successful copy the view returns to the parameter table and reloads it; on
            // failure the copy view stays open with the error shown.
            tableLayout.show( tablePanel, "param" );
            trySetData();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Clears the stored history of the parameter last loaded into the history card, using the
     * older XML Request channel, and reloads the history table on success. With OK_CANCEL_OPTION,
     * pressing OK returns OK_OPTION, which has the same value, 0, as YES_OPTION.
     */
    protected void clearContractHistory()
    {
        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Вы уверены, что хотите очистить историю данного параметра?", "Подтверждение", JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.YES_OPTION )
        {
            Request request = new Request().setModule( "contract" ).setAction( "ClearParameterHistory" ).setAttribute( "cid", getContractId() ).setAttribute( "pid", selectedPid ).setAttribute( "pt", selectedPt );
            Document doc = TransferManager.getDocument( request );
            if( ClientUtils.checkStatus( doc ) )
            {
                renewHistoryTable( selectedPid, selectedPt );
            }
        }
    }

    /**
     * Loads copy templates over the XML Request channel and lists them after a leading "no
     * template" entry whose pids are "0".
     */
    protected void getContractParameterCopyPatternList()
    {
        Request request = new Request().setModule( "contract" ).setAction( "GetContractParameterCopyPatternList" );
        Document doc = TransferManager.getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            tryCall( () -> {

                List<BGUListItem> items = new ArrayList<>();
                items.add( new BGUListItem( 0, "Без шаблона" ).setAttribute( "pids", "0" ) );

                // Each item element supplies a title and a "pids" attribute; every entry gets id
                // 0, so templates are told apart only by their list position and their pids.
                XMLUtils.selectElements( doc, "//data/list/item" ).forEach( itemElement -> {
                    String value = itemElement.getAttribute( "value" );
                    if( Utils.isBlankString( value ) )
                    {
                        value = "н/з";
                    }
                    items.add( new BGUListItem( 0, itemElement.getAttribute( "title" ) ).setAttribute( "pids", itemElement.getAttribute( "pids" ) ) );
                } );
                patternPanel.getList().setData( items );
            } );
        }
    }

    /**
     * Lists the selected source contract's parameters, each labelled in HTML with its title and
     * its value in italics.
     */
    protected void getParameterList()
    {
        BGUListItem listItem = contractPanel.getList().getSelectedValue();
        if( listItem != null )
        {
            int contractId = listItem.getId();
            try
            {
                DefaultListModel<BGUListItem> model = paramList.getListModel();
                model.removeAllElements();

                String actionCommand = buttonGroupParam.getSelection().getActionCommand();
                getContext().getWebService( ContractService.class, 0 )
                        .contractParameterList( contractId )
                        .forEach( a -> {
                            // A blank value is replaced by a placeholder text, which the "filled"
                            // filter then compares against: a parameter with an empty value is
                            // shown only when "all" is chosen.
                            String value = a.getValue();
                            if( Utils.isBlankString( value ) )
                            {
                                value = "н/з";
                            }
                            if( actionCommand.equals( "all" ) || !value.equals( "н/з" ) )
                            {
                                model.addElement( new BGUListItem( a.getId(), "<html>" + a.getTitle() + ":  <i>" + value + "</i></html>" ) );
                            }
                        } );
                // Resets the template list to its first entry after each parameter load.
                patternPanel.getList().setSelectedIndex( 0 );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    /**
     * Checks each listed parameter whose id is in the given set and unchecks the rest; it does
     * nothing when no template is selected.
     */
    protected void setSelectedParameterList( Set<Integer> pids )
    {
        BGUListItem patternItem = patternPanel.getList().getSelectedValue();
        if( patternItem != null )
        {
            DefaultListModel<BGUListItem> model = paramList.getListModel();
            for( int index = 0; index < model.getSize(); index++ )
            {
                BGUListItem item = model.get( index );
                item.setSelected( pids.contains( item.getId() ) );
            }
            // Item flags change without a list model event, so the list is repainted by hand.
            paramList.getList().repaint();
        }
    }

    /**
     * Refreshes the customer panel, then fetches this contract's parameters and applies them. The
     * document is kept in parametersDocument so filter changes can reuse it.
     */
    @Override
    public void setData() throws Exception
    {
        customerParamPanel.performAction( "refresh" );

        Request request = new Request().setModule( module ).setAction( "ContractParameters" ).setContractId( getContractId() );
        if( "all".equals( modeButtonGroup.getSelection().getActionCommand() ) )
        {
            request.setAttribute( "all", "1" );
        }
        if( !isGet )
        {
            // Until the groups have been loaded once, the request asks for the group list too.
            request.setAttribute( "list", "1" );
        }

        parametersDocument = TransferManager.getDocument( request );
        setDocument( parametersDocument );
    }

    /**
     * Fills the group combo on the first document only, selects the contract's current group and
     * loads the table rows with the active filters. fl stays false throughout, so the combo and
     * table listeners ignore the changes made here.
     */
    @Override
    public void setDocument( Document doc ) throws Exception
    {
        if( ClientUtils.checkStatus( doc ) )
        {
            fl = false;
            Element condel = XMLUtils.selectElement( doc, "//condel" );
            // The contract's group id comes from the condel element, "0" when the attribute is
            // absent.
            String pgid = XMLUtils.getAttribute( condel, "pgid", "0" );
            if( !isGet )
            {
                List<KeyValue> groupItems = new ArrayList<>();
                for( Element itemElement : XMLUtils.selectElements( doc, "//groups/item" ) )
                {
                    groupItems.add( new KeyValue( itemElement.getAttribute( "id" ), itemElement.getAttribute( "title" ) ) );
                }
                groups.setData( groupItems );
                isGet = true;
            }

            // Selects the group whose key equals pgid, or the first group when no key matches.
            groups.setSelectedItem( groups.getData()
                    .stream()
                    .filter( a -> a.getKey().equals( pgid ) )
                    .findFirst()
                    .orElse( groups.getData().get( 0 ) ) );

            // A null type code tells setRowsData not to filter by type; otherwise it gets the code
            // of the selected type button.
            String button = null;
            if( typesButton.isSelected() )
            {
                button = typeButtonGroup.getSelection().getActionCommand();
            }
            tableContractParameters.setRowsData( XMLUtils.selectNode( doc, "//parameters" ), button, filledButton.isSelected() );
            fl = true;
        }
    }

    /**
     * Assigns the chosen group to the contract on the server and reloads, which refetches the
     * parameters for the new group. The combo fires a DESELECTED event for the old item as well,
     * and only the SELECTED one is acted on.
     */
    private void groups_itemStateChanged( ItemEvent e )
    {
        if( fl && e.getStateChange() == ItemEvent.SELECTED )
        {
            KeyValue item = groups.getSelectedItem();

            try
            {
                getContext().getWebService( ContractService.class, 0 )
                        .contractParameterGroupSet( getContractId(), Utils.parseInt( item.getKey() ) );
                setData();
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    /**
     * Loads a parameter's history in the background; selectedPid and selectedPt are updated inside
     * the same block, after the table data has been set.
     */
    private void renewHistoryTable( int parameterId, int parameterType )
    {
        Async.ofWithTry( () -> {
            historyTableModel.setData( getContext().getWebService( ContractService.class, 0 )
                    .contractParameterHistoryList( getContractId(), parameterId, parameterType ) );
            selectedPid = parameterId;
            selectedPt = parameterType;
        } );
    }

    /**
     * Opens the editor for the selected row; with no selection getSelectedRow returns -1 and
     * nothing happens.
     */
    private void tableContract_enterPressed()
    {
        int row = tableContractParameters.getSelectedRow();
        if( row > -1 )
        {
            openEditor( row );
        }
    }

    /**
     * Right and middle clicks are ignored. A double click also delivers a click with count 1
     * first, so double-clicking the third column switches to the history view and then opens the
     * editor.
     */
    private void tableContract_mouseClicked( MouseEvent e )
    {
        if( !SwingUtilities.isLeftMouseButton( e ) )
        {
            return;
        }

        int row = tableContractParameters.getSelectedRow();
        if( e.getClickCount() == 1 && row > -1 )
        {
            ContractParameterTableRow tr = (ContractParameterTableRow) tableContractParameters.getValueAt( row, 0 );

            int col = tableContractParameters.getSelectedColumn();
            // Rows of type 10 have no history view; for every other type a click in the third
            // column opens it.
            if( col == 2 && tr.getParameterType() != 10 )
            {
                if( !initHistoryPanel )
                {
                    initHistoryPanel();
                }
                tableLayout.show( tablePanel, "history" );
                renewHistoryTable( tr.getParameterId(), tr.getParameterType() );
            }
        }
        else if( e.getClickCount() == 2 && row > -1 )
        {
            openEditor( row );
        }
    }

    /**
     * Opens the editor that matches the row's type code; text and flag values are changed inside
     * the table, while other types open a dialog that receives the contract, parameter id and
     * title.
     */
    private void openEditor( int row )
    {
        ContractParameterTableRow tableRow = (ContractParameterTableRow) tableContractParameters.getValueAt( row, 0 );
        int parameterId = tableRow.getParameterId();
        ContractParamEditorData data = new ContractParamEditorData()
                .setClientContext( getContext() )
                .setContractId( getContractId() )
                .setParameterId( tableRow.getParameterId() )
                .setParameterTitle( tableRow.getTitle() )
                .setEntityType( EntityType.CONTRACT_PARAMETER );

        switch( tableRow.getParameterType() )
        {
            case 1:
                // Starts in-cell editing of the value column; the model listener saves the text
                // once editing stops.
                tableContractParameters.editCellAt( row, 1 );
                break;
            case 5:
                // Flips the flag: true becomes FALSE and false becomes TRUE, and the resulting
                // model event makes the listener send the new value.
                tableContractParameters.setValueAt( ( (Boolean) tableContractParameters.getValueAt( row, 1 ) ).booleanValue() ? Boolean.FALSE : Boolean.TRUE, row, 1 );
                break;
            case 2:
                new ContractParamAddressEditorDialog( "Редактор параметра типа \"Адрес\"", data ).open();
                break;
            case 3:
                new ContractParamEmailEditorDialog( "Редактор параметра типа \"E-mail\"", data ).open();
                break;
            case 4:
                new ContractParamServiceEditorDialog( "Редактор параметра типа \"Обслуживание договора\"", data ).open();
                break;
            case 6:
                // Date rows hold their value as dd.MM.yyyy text, parsed here so the dialog opens
                // with the current date.
                data.value = new EntityAttrDate( getContractId(), tableRow.getParameterId(), TimeUtils.parseDate( (String) tableRow.getValue(), "dd.MM.yyyy" ) );
                new ContractParamDateEditorDialog( "Редактор параметра типа \"Дата\"", data ).open();
                break;
            case 9:
                try
                {
                    // Phone formats are fetched before the dialog opens; if the request fails, the
                    // error is shown and no dialog appears.
                    String formats = getContext().getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();
                    new ContractParamPhoneEditorDialog( "Редактор параметра типа \"Телефон\"", data, formats ).open();
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;
            case 7:
                new ContractParamListEditorDialog( "Редактор параметра типа \"Список\"", data ).open();
                break;
            case 11:
                new ContractParamMultiListEditorDialog( "Редактор параметра типа \"Мультисписок\"", data ).open();
                break;
            case 8:
                DialogContractSelect dialog = new DialogContractSelect( true, true, 0 );
                // Only an "ok" result with at least one selection is saved, and only the first
                // selected contract id is used; the table is then reloaded.
                if( "ok".equals( dialog.showDialog() ) )
                {
                    String[] selected = dialog.getSelected();
                    if( selected != null && selected.length > 0 )
                    {
                        try
                        {
                            getContext().getWebService( ContractService.class, 0 )
                                    .contractParameterContractUpdate(
                                            getContractId(),
                                            new EntityAttrContract( getContractId(), parameterId, Utils.parseInt( selected[ 0 ] ), "" ) );
                            setData();
                        }
                        catch( Exception e )
                        {
                            ClientUtils.showErrorMessageDialog( e );
                        }
                    }
                }
                // release dialog resources
                dialog.dispose();
                break;
        }

        // Runs after every case, including cancelled dialogs and type codes not handled above.
        EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
    }

    @Override
    @Deprecated
    public void init( final String module, final int mid )
    {
        // This two-argument init always throws; the panel has to be set up through the
        // three-argument init, which sets the contract id too.
        throw new UnsupportedOperationException( "Use init( JFrame frame, final String module, final int mid, final int cid )" );
    }

    public void init( final String module, final int moduleId, final int contractId )
    {
        // Sets the module name and id through the base class before the contract id.
        super.init( module, moduleId );
        super.setContractId( contractId );
    }

    @Override
    public void setContractId( int id )
    {
        // Only delegates to the base class.
        super.setContractId( id );
    }

    /**
     * A type filter button; it joins typeButtonGroup, so only one type can be chosen at a time, and
     * it starts selected when its code equals the stored filter.
     */
    private class TypeToggleButton extends JToggleButton
    {

        public TypeToggleButton( String text, String toolTipText, String actionCommand, String contractParametersFilter, ActionListener actionListener )
        {
            super( text );
            setToolTipText( toolTipText );
            setActionCommand( actionCommand );
            addActionListener( actionListener );
            typeButtonGroup.add( this );
            setSelected( actionCommand.equals( contractParametersFilter ) );
        }
    }

    /**
     * Titled, scrollable single-selection list used for both the contracts and the templates of
     * the copy view, with a minimum size of 200 by 100.
     */
    private class TitleJList extends JPanel
    {

        private BGUList<BGUListItem> list = new BGUList<>();

        public TitleJList( String title )
        {
            setBorder( new BGTitleBorder( title ) );
            setLayout( new GridBagLayout() );
            setMinimumSize( new Dimension( 200, 100 ) );
            setPreferredSize( new Dimension( 350, 200 ) );
            add( new JScrollPane( list ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            list.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        }

        public BGUList<BGUListItem> getList()
        {
            return list;
        }
    }

    /**
     * Radio button with its initial state, action command and listener set at creation; adding it
     * to a ButtonGroup is left to the caller.
     */
    private class ParamRadioButton extends JRadioButton
    {
        public ParamRadioButton( String text, String actionCommand, boolean selected, ActionListener actionListener )
        {
            super( text );
            setSelected( selected );
            setActionCommand( actionCommand );
            addActionListener( actionListener );
        }
    }

    /**
     * History rows of one parameter, with columns bound to the "when", "value" and "who"
     * properties of ContractParameterHistoryData.
     */
    class HistoryTableModel extends BGTableModel<ContractParameterHistoryData>
    {

        public HistoryTableModel()
        {
            super( HistoryTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // Change time shown as date and seconds in a fixed 180-pixel column; the value column
            // gets -1 for its widths, and the author column is fixed at 200.
            addColumn( "Дата изменения", 180, 180, 180, "when", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Установленное значение", -1, -1, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Кто изменил", 200, 200, 200, "who", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }
    }
}
