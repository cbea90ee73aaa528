/*
 * Swing panel that lists the NAS records of the "call" module and edits one at a time in an editor
 * area under the list. Each server exchange builds a Request with module "call", sends it with
 * getDocument, and acts on the reply only when ClientUtils.checkStatus passes. The editor holds
 * the NAS fields, a per-NAS configuration tab where one config is chosen by radio, a shared
 * common-configuration tab where several can be ticked, a preprocessing script and service port
 * links. The inherited id field names the NAS being edited and feeds editRow, the ok branch and
 * the per-NAS config save. Call order: the constructor builds the layout, setData fills the list
 * and vendors, then editRow or newItem opens the editor.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGRadio;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModelXML;

public class CallServiceConfigNAS
extends ServiceConfigTabbedPanel
{
    /**
     * True after Create in the per-NAS config tab and false after Open.
     * saveConfigButton_actionPerformed reads it to choose between inserting a new top row and
     * replacing the selected row, and to decide whether the radio state is carried over.
     */
    private boolean newConfig = false;
    /**
     * Id, as a string, of the per-NAS config open in the editor card. It is null for a new config,
     * so save leaves out the config_id attribute. After a successful save it holds the id from the
     * server's reply.
     */
    private String config_id = null;

    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    private BGButtonPanelRestoreOkCancelHelp editorButtonPanel = new BGButtonPanelRestoreOkCancelHelp();
    private JPasswordField secret = new JPasswordField();
    /**
     * Switches configViewAndEditPanel between its "table" card (config list) and its "editor" card
     * (title plus config text).
     */
    private CardLayout configCardLayout = new CardLayout();
    private JTextField ipaddr = new JTextField();
    private BGButton saveConfigButton = new BGButton();
    private BGButton newConfigButton = new BGButton();
    private BGButton openConfigButton = new BGButton();
    private BGButton setConfigButton = new BGButton();
    private BGButton deleteConfigButton = new BGButton();
    private BGButton cancelConfigButton = new BGButton();
    private JTextField title = new JTextField();
    private JTextArea comment = new JTextArea();
    /**
     * Built in the constructor over nasTableModel. Column 0 holds the NAS id as a string, which
     * editRow parses.
     */
    private BGUTable nasTable;
    /**
     * Per-NAS configs. The rows that save builds have id, BGRadio, date, title and user in that
     * order. Column 1's radio marks the one config assigned to the NAS.
     */
    private BGTable configTable = new BGTable();
    /**
     * Common configs. Column 1 holds a Boolean, several rows may be ticked, and the ok branch
     * sends the ids of all ticked rows.
     */
    private BGTable commonConfigTable = new BGTable();
    /**
     * Text pane and title field of the per-NAS editor card. getCommonConfigPanel declares locals
     * with the same names, so these fields are not the ones the common tab edits.
     */
    private BGConfigEditorPane configData = new BGConfigEditorPane();
    private BGTextField configTitle = new BGTextField();
    private JComboBox<ComboBoxItem> vendorList = new JComboBox<>();
    /**
     * Whole lower editing area. It stays hidden until editRow or newItem, and is hidden again
     * after a successful ok or on cancel.
     */
    private JPanel editor = new JPanel(new GridBagLayout());
    private JPanel configViewAndEditPanel = new JPanel(configCardLayout);
    /**
     * Preprocessing script text. editRow fills it from the script element and ok sends it as the
     * "script" attribute.
     */
    private BSHEditor scriptTA = new BSHEditor();
    private ServicePortLinkEditor servicePortLinkEditor = new ServicePortLinkEditor();

    /**
     * Filled by setDocument from the NASList reply. Its columns come from the "naslist" section of
     * the module document.
     */
    private BGTableModelXML nasTableModel;

    /**
     * Builds the common-configuration tab: the table in a scroll pane, a hidden editor panel under
     * it, and a button row. One anonymous listener handles all six buttons by action command. Its
     * config id and new-config flag are its own, so this tab and the per-NAS tab do not share
     * editing state.
     */
    private JPanel getCommonConfigPanel()
    {
        JPanel commonConfigPanel = new JPanel( new GridBagLayout() );
        JScrollPane tablePane = new JScrollPane( commonConfigTable );

        commonConfigPanel.add( tablePane,
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 10, 10, 10 ), 0, 0 ) );

        // Buttons are laid out as new, open, delete, then save, cancel, then set; the wider insets
        // visually group them in threes.
        JPanel commonConfigButtons = new JPanel( new GridBagLayout() );

        // Each action command set here must equal a branch string in commonConfigListener; a
        // command with no matching branch makes the button do nothing.
        BGButton saveCConfigButton = new BGButton( "Сохранить" );
        saveCConfigButton.setActionCommand( "save" );
        saveCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        BGButton newCConfigButton = new BGButton( "Создать" );
        newCConfigButton.setActionCommand( "new" );
        newCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        BGButton openCConfigButton = new BGButton( "Открыть" );
        openCConfigButton.setActionCommand( "open" );
        openCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        BGButton setCConfigButton = new BGButton( "Установить" );
        setCConfigButton.setActionCommand( "set" );
        setCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        BGButton deleteCConfigButton = new BGButton( "Удалить" );
        deleteCConfigButton.setActionCommand( "delete" );
        deleteCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        BGButton cancelCConfigButton = new BGButton( "Отменить" );
        cancelCConfigButton.setActionCommand( "cancel" );
        cancelCConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );

        commonConfigButtons.add( newCConfigButton,
            new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        commonConfigButtons.add( openCConfigButton,
            new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        commonConfigButtons.add( deleteCConfigButton,
            new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        commonConfigButtons.add( saveCConfigButton,
            new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        commonConfigButtons.add( cancelCConfigButton,
            new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 0, 5, 10 ), 0, 0 ) );
        commonConfigButtons.add( setCConfigButton,
            new GridBagConstraints( 5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 10, 5, 10 ), 0, 0 ) );

        JPanel commonConfigEditorPanel = new JPanel( new GridBagLayout() );
        // These locals shadow the fields configTitle and configData, so the common tab gets its
        // own title field and text pane. The listener below captures these locals.
        BGTextField configTitle = new BGTextField();
        BGConfigEditorPane configData = new BGConfigEditorPane();
        commonConfigEditorPanel.add( new JLabel( "Наименование" ),
            new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        commonConfigEditorPanel.add( configTitle,
            new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        commonConfigEditorPanel.add( new JScrollPane( configData ),
            new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Captures the effectively final local buttons, panels and table pane, and switches the
        // tab between browsing (table shown) and editing (editor shown).
        ActionListener commonConfigListener = new ActionListener()
        {
            // These shadow the outer fields of the same names, so the common tab's editing state
            // lives only in this listener instance.
            private boolean newConfig = false;
            private String config_id = null;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                String command = e.getActionCommand();
                if( "new".equals( command ) )
                {
                    // Editing mode leaves only save and cancel enabled, so open, delete and set
                    // cannot run while the editor is showing. Clearing config_id makes the next
                    // save send no config_id.
                    newConfig = true;

                    newCConfigButton.setEnabled( false );
                    openCConfigButton.setEnabled( false );
                    deleteCConfigButton.setEnabled( false );
                    saveCConfigButton.setEnabled( true );
                    cancelCConfigButton.setEnabled( true );
                    setCConfigButton.setEnabled( false );

                    config_id = null;
                    configTitle.setText( "" );
                    configData.setText( "" );

                    commonConfigEditorPanel.setVisible( true );

                    // The table pane and the editor panel both get weighty 1.0 in the grid. Hiding
                    // one gives the other the space.
                    tablePane.setVisible( false );
                }
                else if( "open".equals( command ) )
                {
                    // When this yields null nothing else happens. Otherwise the same GetNasConfig
                    // action as the per-NAS tab loads the config.
                    config_id = ClientUtils.getRowId( commonConfigTable, "Выберите конфигурацию", null );
                    if( config_id != null )
                    {
                        newConfig = false;

                        Request request = new Request();
                        request.setModule( "call" );
                        request.setAction( "GetNasConfig" );
                        request.setModuleId( getModuleId() );
                        request.setAttribute( "config_id", config_id );
                        Document doc = getDocument( request );

                        if( ClientUtils.checkStatus( doc ) )
                        {
                            // The buttons switch to editing only after the reply's config element
                            // has been read. Its title attribute fills the title field, and
                            // linesToString turns the element into the editor text.
                            tryCall( () -> {
                                Element config = XMLUtils.selectElement( doc, "//config" );

                                String title = config.getAttribute( "title" );
                                configTitle.setText( title );
                                configData.setText( ClientUtils.linesToString( config ) );

                                newCConfigButton.setEnabled( false );
                                openCConfigButton.setEnabled( false );
                                deleteCConfigButton.setEnabled( false );
                                saveCConfigButton.setEnabled( true );
                                cancelCConfigButton.setEnabled( true );
                                setCConfigButton.setEnabled( false );

                                commonConfigEditorPanel.setVisible( true );

                                tablePane.setVisible( false );
                            });
                        }
                    }
                }
                else if( "save".equals( command ) )
                {
                    // A blank or whitespace-only title is rejected before any request is sent.
                    if( configTitle.getText().trim().length() == 0 )
                    {
                        ClientUtils.showErrorMessageDialog( "Введите назнание" );
                        return;
                    }

                    Request request = new Request();
                    request.setModule( "call" );
                    request.setAction( "UpdateNasConfig" );
                    request.setModuleId( getModuleId() );
                    // Here id is sent as 0, while the per-NAS save sends the current NAS id.
                    // config_id is added only when an existing config is open.
                    request.setAttribute( "id", 0 );
                    if( config_id != null )
                    {
                        request.setAttribute( "config_id", config_id );
                    }
                    request.setAttribute( "title", configTitle.getText().trim() );
                    request.setAttribute( "config", configData.getText().trim() );

                    Document doc = getDocument( request );
                    if( ClientUtils.checkStatus( doc ) )
                    {
                        tryCall( () -> {
                            Element config = XMLUtils.selectElement( doc, "//config" );

                            // The reply's config element supplies id, user, dt and title. The
                            // listener's config_id is replaced with the returned id.
                            config_id = config.getAttribute( "id" );
                            String userName = config.getAttribute( "user" );
                            String dt = config.getAttribute( "dt" );
                            String title = config.getAttribute( "title" );

                            // All four attributes must be non-blank before the table is touched.
                            // Otherwise an error dialog shows and the rows stay as they were.
                            if( Utils.notBlankString( config_id ) && Utils.notBlankString( userName )
                                && Utils.notBlankString( dt ) && Utils.notBlankString( title ) )
                            {
                                boolean selected = false;

                                // The tick of the row being replaced carries over when an existing
                                // config is saved; a new config always starts unticked. Example:
                                // editing a ticked row 2 puts back a ticked row.
                                int rowIndex = commonConfigTable.getSelectedRow();
                                if( rowIndex > -1 )
                                {
                                    Object value = commonConfigTable.getValueAt( rowIndex, 1 );
                                    selected = !newConfig && value instanceof Boolean && (Boolean)value;
                                }
                                Vector<Object> rowData = new Vector<>();
                                rowData.addElement( config_id );
                                rowData.addElement( selected );
                                rowData.addElement( dt );
                                rowData.addElement( title );
                                rowData.addElement( userName );

                                if( newConfig )
                                {
                                    // A new config goes to the top; addRow is used when the table
                                    // has no rows yet.
                                    if( commonConfigTable.getRowCount() > 0 )
                                    {
                                        commonConfigTable.insertRow( 0, rowData );
                                    }
                                    else
                                    {
                                        commonConfigTable.addRow( rowData );
                                    }
                                }
                                else
                                {
                                    // The edited row is removed and the fresh row goes back at the
                                    // same index. Example with 3 rows: editing row 1 leaves 2
                                    // rows, 1 < 2, so insert at 1. Editing row 2 leaves 2 rows, 2
                                    // < 2 fails, so addRow appends it, again at index 2.
                                    commonConfigTable.removeRow( rowIndex );

                                    if( rowIndex > -1 && rowIndex < commonConfigTable.getRowCount() )
                                    {
                                        commonConfigTable.insertRow( rowIndex, rowData );
                                    }
                                    else
                                    {
                                        commonConfigTable.addRow( rowData );
                                    }
                                }

                                newCConfigButton.setEnabled( true );
                                openCConfigButton.setEnabled( true );
                                deleteCConfigButton.setEnabled( true );
                                saveCConfigButton.setEnabled( false );
                                cancelCConfigButton.setEnabled( false );
                                setCConfigButton.setEnabled( true );
                            }
                            else
                            {
                                ClientUtils.showErrorMessageDialog( "config_id = null!!!" );
                            }
                        });
                    }

                    // These run after the request whatever its status, so the editor closes even
                    // when the save failed.
                    commonConfigEditorPanel.setVisible( false );

                    tablePane.setVisible( true );
                }
                else if( "delete".equals( command ) )
                {
                    // The row is removed locally only after the server confirms DeleteNasConfig,
                    // and only after the user answers yes in the dialog.
                    config_id = ClientUtils.getRowId( commonConfigTable, "Выберите конфигурацию", null );
                    if( config_id != null )
                    {
                        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить конфигурацию?",
                                "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                        {
                            Request request = new Request();
                            request.setModule( "call" );
                            request.setAction( "DeleteNasConfig" );
                            request.setModuleId( getModuleId() );
                            request.setAttribute( "config_id", config_id );

                            if( ClientUtils.checkStatus( getDocument( request ) ) )
                            {
                                commonConfigTable.removeRow( commonConfigTable.getSelectedRow() );
                            }
                        }
                    }
                }
                else if( "set".equals( command ) )
                {
                    // Flips the Boolean in column 1 of the selected row and leaves other rows as
                    // they are, so any number of common configs can be ticked. The per-NAS set
                    // instead keeps one radio on.
                    int index = commonConfigTable.getSelectedRow();
                    if( index == -1 )
                    {
                        ClientUtils.showErrorMessageDialog( "Выберите конфигурацию" );
                        return;
                    }

                    Boolean selected = (Boolean)commonConfigTable.getValueAt( index, 1 );
                    commonConfigTable.setValueAt( !selected, index, 1 );
                    commonConfigTable.repaint();
                }
                else if( "cancel".equals( command ) )
                {
                    // Returns to browsing without a request. The editor text is left in place
                    // until the next new clears it or the next open overwrites it.
                    newCConfigButton.setEnabled( true );
                    openCConfigButton.setEnabled( true );
                    deleteCConfigButton.setEnabled( true );
                    saveCConfigButton.setEnabled( false );
                    cancelCConfigButton.setEnabled( false );
                    setCConfigButton.setEnabled( true );

                    commonConfigEditorPanel.setVisible( false );

                    tablePane.setVisible( true );
                }
            }
        };

        // All six buttons share one listener, which tells them apart by action command.
        saveCConfigButton.addActionListener( commonConfigListener );
        cancelCConfigButton.addActionListener( commonConfigListener );
        newCConfigButton.addActionListener( commonConfigListener );
        openCConfigButton.addActionListener( commonConfigListener );
        setCConfigButton.addActionListener( commonConfigListener );
        deleteCConfigButton.addActionListener( commonConfigListener );

        commonConfigPanel.add( commonConfigEditorPanel,
            new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        commonConfigPanel.add( commonConfigButtons,
            new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        // Starting state matches the cancel branch: editor hidden, browsing buttons enabled, save
        // and cancel disabled.
        commonConfigEditorPanel.setVisible( false );
        newCConfigButton.setEnabled( true );
        openCConfigButton.setEnabled( true );
        deleteCConfigButton.setEnabled( true );
        saveCConfigButton.setEnabled( false );
        cancelCConfigButton.setEnabled( false );
        setCConfigButton.setEnabled( true );

        return commonConfigPanel;
    }

    /**
     * Builds the table model and table before jbInit, because jbInit puts nasTable into a scroll
     * pane. An exception from this block is shown in a dialog and construction goes on.
     */
    public CallServiceConfigNAS()
    {
        // Set before getModuleDoc and before the table model, which reads this resource bundle
        // name; moduleDoc is used right after getModuleDoc.
        rb_name = "seltevo.billing.module.services.call.setup";
        getModuleDoc( CallServiceConfigNAS.class );
        try
        {
            nasTableModel = new BGTableModelXML( moduleDoc, ResourceBundle.getBundle( rb_name ), "naslist" );
            nasTable = new BGUTable( nasTableModel );
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }

        // Column headers of the two config tables come from the "nasconfig" and "nasconfig_common"
        // sections of the module document.
        configTable.setHeader( rb_name, moduleDoc, "nasconfig" );
        commonConfigTable.setHeader( rb_name, moduleDoc, "nasconfig_common" );
        // The editor area starts hidden; editRow and newItem make it visible.
        editor.setVisible( false );
    }

    /**
     * Lays out the panel: the NAS table on top, and the editor below it. The editor has NAS fields
     * on the left, a tabbed pane on the right, and editorButtonPanel at the bottom. It also wires
     * every button and mouse handler.
     */
    private void jbInit()
        throws Exception
    {
        JLabel configNameLabel = new JLabel();

        JPanel topEditorPanel = new JPanel( new GridBagLayout() );

        JPanel nasParamsPanel = new JPanel( new GridBagLayout() );

        JPanel ipaddrPanel = new JPanel( new GridBagLayout() );
        JPanel commentPanel = new JPanel( new GridBagLayout() );
        JPanel titlePanel = new JPanel( new GridBagLayout() );
        JPanel configEditorPanel = new JPanel( new GridBagLayout() );

        JPanel configPanel = new JPanel( new GridBagLayout() );
        JPanel secretPanel = new JPanel( new GridBagLayout() );
        JPanel configButtonsPanel = new JPanel( new GridBagLayout() );
        JPanel configTablePanel = new JPanel( new GridBagLayout() );
        JScrollPane nasTableScroll = new JScrollPane();
        JScrollPane commentScroll = new JScrollPane();
        JScrollPane configTableScroll = new JScrollPane();
        JScrollPane configScroll = new JScrollPane();

        JPanel vendorsPanel = new JPanel( new GridBagLayout() );

        // The common-configuration tab arrives fully built, with its own listener, from
        // getCommonConfigPanel.
        JPanel commonConfigPanel = getCommonConfigPanel();

        // Tabs in order: per-NAS configuration, common configuration, preprocessing script,
        // services.
        JTabbedPane configAndScriptPanel = new JTabbedPane();
        configAndScriptPanel.add( configPanel, "Конфигурация" );
        configAndScriptPanel.add( commonConfigPanel, "Общая конфигурация" );

        JPanel scriptPanel = new JPanel( new GridBagLayout() );
        scriptPanel.add( scriptTA,
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        configAndScriptPanel.add( scriptPanel, "Скрипт предобработки" );
        configAndScriptPanel.add( servicePortLinkEditor, "Услуги" );

        topEditorPanel.setVisible( true );
        topEditorPanel.setBorder( new BGTitleBorder( " Редактор NAS " ) );
        // Its reset, ok, cancel and help commands are all dispatched in
        // editorButtonPanel_actionPerformed.
        editorButtonPanel.addActionListener( e -> editorButtonPanel_actionPerformed( e ) );

        secretPanel.setBorder( new BGTitleBorder( " Секрет " ) );
        title.setMinimumSize( new Dimension( 4, 24 ) );
        title.setPreferredSize( new Dimension( 275, 24 ) );
        title.setRequestFocusEnabled( true );
        title.setColumns( 25 );
        title.setHorizontalAlignment( JTextField.CENTER );
        ipaddrPanel.setBorder( new BGTitleBorder( " Адрес ( X.X.X.X ) " ) );
        commentPanel.setBorder( new BGTitleBorder( " Комментарий " ) );
        comment.setPreferredSize( new Dimension( 220, 51 ) );
        comment.setColumns( 20 );
        comment.setRows( 2 );
        commentScroll.setMinimumSize( new Dimension( 223, 51 ) );
        titlePanel.setBorder( new BGTitleBorder( " Идентификатор " ) );
        secret.setMinimumSize( new Dimension( 110, 24 ) );
        secret.setPreferredSize( new Dimension( 110, 24 ) );
        secret.setColumns( 10 );
        secret.setHorizontalAlignment( JTextField.CENTER );
        ipaddr.setMinimumSize( new Dimension( 114, 24 ) );
        ipaddr.setPreferredSize( new Dimension( 4, 24 ) );
        ipaddr.setColumns( 10 );
        ipaddr.setHorizontalAlignment( JTextField.CENTER );
        editor.setVerifyInputWhenFocusTarget( true );
        openConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        openConfigButton.setText( "Открыть" );
        openConfigButton.addActionListener( e -> openConfigButton_actionPerformed( e ) );
        setConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        setConfigButton.setText( "Установить" );
        setConfigButton.addActionListener( e -> setConfigButton_actionPerformed( e ) );
        deleteConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        deleteConfigButton.setText( "Удалить" );
        deleteConfigButton.addActionListener( e -> deleteConfigButton_actionPerformed( e ) );
        // Save and cancel start disabled, the same browsing state that cancelConfig restores.
        cancelConfigButton.setEnabled( false );
        cancelConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        cancelConfigButton.setText( "Отменить" );
        cancelConfigButton.addActionListener( e -> cancelConfigButton_actionPerformed( e ) );
        saveConfigButton.setEnabled( false );
        saveConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        saveConfigButton.setText( "Сохранить" );
        saveConfigButton.addActionListener( e -> saveConfigButton_actionPerformed( e ) );
        newConfigButton.setMargin( new Insets( 2, 4, 2, 4 ) );
        newConfigButton.setText( "Создать" );
        newConfigButton.addActionListener( e -> newConfigButton_actionPerformed( e ) );
        configButtonsPanel.setLocale( Locale.getDefault() );
        configNameLabel.setText( "Наименование: " );
        vendorsPanel.setBorder( new BGTitleBorder( " Вендор " ) );
        editor.add( topEditorPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        topEditorPanel.add( nasParamsPanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // nasParamsPanel grid: row 0 has title and vendor, row 1 has address and secret, row 2
        // holds the period across both columns, and row 3 holds the comment, which takes the extra
        // height.
        nasParamsPanel.add( ipaddrPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        ipaddrPanel.add( ipaddr, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        nasParamsPanel.add( titlePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        titlePanel.add( title,
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        nasParamsPanel.add( periodPanel, new GridBagConstraints( 0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        nasParamsPanel.add( commentPanel, new GridBagConstraints( 0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        commentPanel.add( commentScroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        nasParamsPanel.add( secretPanel, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        secretPanel.add( secret, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        nasParamsPanel.add( vendorsPanel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        vendorsPanel.add( vendorList, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        commentScroll.setViewportView( comment );

        // Editor card layout: row 0 is the label and configTitle, and row 1 is the config text
        // spanning both columns.
        configEditorPanel.add( configScroll, new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        configEditorPanel.add( configNameLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        configEditorPanel.add( configTitle, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        topEditorPanel.add( configAndScriptPanel, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        configPanel.add( configViewAndEditPanel,
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // The card names "table" and "editor" must match the strings passed to configCardLayout.show
        // elsewhere in this class.
        configViewAndEditPanel.add( configTablePanel, "table" );
        configTablePanel.add( configTableScroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        configTableScroll.setViewportView( configTable );

        configViewAndEditPanel.add( configEditorPanel, "editor" );

        configPanel.add( configButtonsPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Same button order and grouping as the common tab's button row.
        configButtonsPanel.add( newConfigButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        configButtonsPanel.add( openConfigButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        configButtonsPanel.add( deleteConfigButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        configButtonsPanel.add( saveConfigButton, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        configButtonsPanel.add( cancelConfigButton, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 0, 5, 10 ), 0, 0 ) );
        configButtonsPanel.add( setConfigButton, new GridBagConstraints( 5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 10, 5, 10 ), 0, 0 ) );

        configScroll.setViewportView( configData );

        editor.add( editorButtonPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 10, 5, 5, 5 ), 0, 0 ) );
        nasTableScroll.setViewportView( nasTable );

        this.setLayout( new GridBagLayout() );
        this.setSize( new Dimension( 600, 400 ) );
        // The NAS table has weighty 1.0 and the editor 0.0, so spare height goes to the table.
        this.add( nasTableScroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        this.add( editor,  new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        
        // The nasTable handler calls editRow. The configTable handler runs the Open button's
        // action with a null event, which openConfigButton_actionPerformed never reads.
        BGSwingUtilites.handleLDMouseClicked( nasTable, e -> editRow() );
        BGSwingUtilites.handleLDMouseClicked( configTable, e -> openConfigButton_actionPerformed( null ) );
    }

    /**
     * Sends NASList, passes the reply through trySetDocument to setDocument, then reloads vendors.
     * Every trySetData (after ok, delete or reset) therefore refreshes both lists.
     */
    @Override
    public void setData()
        throws Exception
    {
        Request request = new Request().setModule( "call" ).setModuleId( getModuleId() ).setAction( "NASList" );
        trySetDocument( getDocument( request ) );
        // The vendor combo box gets a new model here, so its selection is reset; editRow selects
        // the NAS's vendor again afterwards.
        buildVendorsList();
    }

    @Override
    public void setDocument( Document doc )
        throws Exception
    {
        // When the status check fails the model is not updated and the table keeps its previous
        // rows.
        if( ClientUtils.checkStatus( doc ) )
        {
            nasTableModel.setData( doc );
        }
    }
    
    /**
     * Opens the selected NAS in the editor from a NasInfo reply. The reply fills both config
     * tables, the NAS fields, the vendor, the script and the service links. cancelConfig then
     * turns the config tab back to its table card, dropping any config left half edited.
     */
    protected void editRow()
    {
        int row = nasTable.getSelectedRow();
        if( row < 0 )
        {
            ClientUtils.showErrorMessageDialog( "Выберите строку для редактирования" );
            return;
        }

        // The id field is set before the request, and the ok branch and per-NAS config save later
        // use it. A parsed id of 0 stops here without a request.
        id = Utils.parseInt( (String)nasTable.getValueAt( row, 0 ) );
        if( id == 0 )
        {
            return;
        }
        Request request = new Request().setModule( "call" ).setAction( "NasInfo" ).setAttribute( "id", id )
            .setModuleId( getModuleId() );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            tryCall( () -> {
                // The reply's table and commonTable nodes replace the rows of the per-NAS and
                // common config tables.
                configTable.updateData( XMLUtils.selectNode( doc, "//table" ) );
                commonConfigTable.updateData( XMLUtils.selectNode( doc, "//commonTable" ) );

                Element nas = XMLUtils.selectElement( doc, "//nas" );
                // Defaults when an attribute is absent: a fixed placeholder title, an empty
                // address, a row of asterisks as the secret, null dates and an empty comment.
                title.setText( XMLUtils.getAttribute( nas, "title", "без названия" ) );
                ipaddr.setText( XMLUtils.getAttribute( nas, "addr", "" ) );
                secret.setText( XMLUtils.getAttribute( nas, "secret", "***********" ) );
                periodPanel.setDateString1( XMLUtils.getAttribute( nas, "date1", null ) );
                periodPanel.setDateString2( XMLUtils.getAttribute( nas, "date2", null ) );
                comment.setText( XMLUtils.getAttribute( nas, "comment", "" ) );
                // The NAS's assigned config id goes to setRadioValue on column 1, with 0 as the
                // fallback when the attribute is absent.
                String config = XMLUtils.getAttribute( nas, "config_id", null );
                configTable.setRadioValue( 1, Utils.parseInt( config, 0 ) );
                // Selects the first combo item whose object equals the vendor string ("0" when
                // absent). If no item matches, the selection stays as it was.
                String vendor = XMLUtils.getAttribute( nas, "vendor", "0" );
                int size = vendorList.getItemCount();
                for( int i = 0; i < size; i++ )
                {
                    ComboBoxItem item = vendorList.getItemAt( i );
                    if( item.getObject().equals( vendor ) )
                    {
                        vendorList.setSelectedIndex( i );
                        break;
                    }
                }

                // newItem disables this button, so it is turned back on for a NAS that already
                // exists.
                newConfigButton.setEnabled( true );
                editor.setVisible( true );

                Element script = XMLUtils.selectElement( doc, "//script" );
                scriptTA.setText( ClientUtils.linesToString( script ) );
                showServicePortLinks();

                // Runs last, so the config tab shows the freshly loaded table card.
                cancelConfig();
            });
        }
    }

    /**
     * Handles the editor's bottom buttons. ok gathers every editor field into one UpdateNasInfo
     * request, and reset reloads the list.
     */
    public void editorButtonPanel_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if( "reset".equals( actionCommand ) )
        {
            // Reloads the NAS list and vendors; the editor fields themselves are not re-read here.
            trySetData();
        }
        else if( "ok".equals( actionCommand ) )
        {
            Request request = new Request();
            request.setModule( "call" );
            request.setAction( "UpdateNasInfo" );
            request.setModuleId( getModuleId() );
            // The id attribute is left out when id is 0, as for a NAS started with newItem.
            if( id != 0 )
            {
                request.setAttribute( "id", id );
            }
            request.setAttribute( "title", title.getText() );
            request.setAttribute( "secret", new String( secret.getPassword() ) );
            request.setAttribute( "addr", ipaddr.getText() );
            request.setAttribute( "date1", periodPanel.getDateString1() );
            request.setAttribute( "date2", periodPanel.getDateString2() );
            request.setAttribute( "comment", comment.getText().trim() );
            // The assigned config is read with getRadioValue on columns 0 and 1, which are the id
            // and radio columns of configTable.
            request.setAttribute( "config", configTable.getRadioValue( 0, 1 ) );
            // Builds a comma-separated list of the ids of ticked common configs, with a comma
            // added only once the string is non-empty. Example: ids 3 ticked, 5 not, 7 ticked
            // gives "3,7"; with none ticked an empty string is sent.
            String commonConfigs = "";
            for( int i = 0; i < commonConfigTable.getRowCount(); i++ )
            {
                if( ( (Boolean)commonConfigTable.getValueAt( i, 1 ) ) )
                {
                    if( Utils.notBlankString( commonConfigs ) )
                    {
                        commonConfigs += ",";
                    }
                    commonConfigs += (String)commonConfigTable.getValueAt( i, 0 );
                }
            }
            request.setAttribute( "common_config", commonConfigs );
            request.setAttribute( "script", scriptTA.getText() );

            // "0" is sent when no vendor item is selected.
            String vendor = "0";
            ComboBoxItem item = (ComboBoxItem)vendorList.getSelectedItem();
            if( item != null )
            {
                vendor = (String)item.getObject();
            }
            request.setAttribute( "vendor", vendor );

            // On success the editor closes and the list reloads. On failure the editor stays open
            // with the user's input. Either way the config tab goes back to its table card.
            if( ClientUtils.checkStatus( getDocument( request ) ) )
            {
                editor.setVisible( false );
                trySetData();
            }

            cancelConfigButton_actionPerformed( null );
        }
        else if( "cancel".equals( actionCommand ) )
        {
            // Closes the editor without a request; its fields keep their values until the next
            // editRow or newItem.
            editor.setVisible( false );
            cancelConfigButton_actionPerformed( null );
        }
        else if( "help".equals(actionCommand) )
        {
            openHelp( CallServiceConfigNAS.class.getName() );
        }
    }

    /**
     * Opens the row selected in nasTable, the same path as the table's mouse handler.
     */
    @Override
    public void editItem()
    {
        editRow();
    }

    /**
     * Prepares the editor for a new NAS. An id of 0 makes ok send no id and gives the service link
     * editor id 0.
     */
    @Override
    public void newItem( )
    {
        id = 0;
        title.setText( "New NAS" );
        secret.setText( "" );
        comment.setText( "" );
        ipaddr.setText( "" );
        scriptTA.setText( "" );
        periodPanel.setDateString1( null );
        periodPanel.setDateString2( null );
        // Only the per-NAS config table is emptied. With Create disabled, no per-NAS config can be
        // saved under NAS id 0.
        configTable.removeRows();
        newConfigButton.setEnabled( false );
        // Loads service port links for id 0 before the editor is shown.
        showServicePortLinks();
        editor.setVisible( true );
    }

    /**
     * Port range to service links of the NAS in the editor (none for a new one, id 0).
     */
    private void showServicePortLinks()
    {
        // Runs on each editRow and newItem, so the link editor always follows the id set just
        // before the call.
        servicePortLinkEditor.init( "call", getModuleId() );
        servicePortLinkEditor.setId( id );
        servicePortLinkEditor.trySetData();
    }

    /**
     * Deletes the NAS in the selected row after a yes in the dialog, then reloads the list on
     * success. The parsed row id is also stored in the id field.
     */
    @Override
    public void deleteItem()
    {
        int row = nasTable.getSelectedRow();
        if( row < 0 )
        {
            ClientUtils.showErrorMessageDialog( "Выберите строку для удаления" );
            return;
        }

        // The id is read from nasTableModel at the selected row index; an id of 0 ends the method
        // without asking.
        id = Utils.parseInt( (String)nasTableModel.getValueAt( row, 0 ) );
        if( id != 0 )
        {
            if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить NAS?", "Удаление",
                JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
                Request request = new Request().setModule( "call" ).setAction( "DeleteNas" ).setAttribute( "id", id )
                    .setModuleId( getModuleId() );
                if( ClientUtils.checkStatus( getDocument( request ) ) )
                {
                    trySetData();
                }
            }
        }
    }

    /**
     * Same button states as Create in the common tab. Clearing config_id makes save send no
     * config_id, and the editor card is shown.
     */
    private void newConfigButton_actionPerformed( ActionEvent e )
    {
        newConfig = true;

        newConfigButton.setEnabled( false );
        openConfigButton.setEnabled( false );
        deleteConfigButton.setEnabled( false );
        saveConfigButton.setEnabled( true );
        cancelConfigButton.setEnabled( true );
        setConfigButton.setEnabled( false );

        config_id = null;
        configTitle.setText( "" );
        configData.setText( "" );

        configCardLayout.show( configViewAndEditPanel, "editor" );
    }

    /**
     * Runs from the Open button and from the configTable mouse handler. It loads the chosen config
     * with GetNasConfig and shows the editor card only after the reply has been read.
     */
    private void openConfigButton_actionPerformed( ActionEvent e )
    {
        // config_id is replaced by the selected row's id, or by null, in which case nothing else
        // happens.
        config_id = ClientUtils.getRowId( configTable, "Выберите конфигурацию", null );
        if( config_id != null )
        {
            newConfig = false;

            Request request = new Request().setModule( "call" ).setAction( "GetNasConfig" ).setModuleId( getModuleId() )
                .setAttribute( "config_id", config_id );
            Document doc = getDocument( request );
            if( ClientUtils.checkStatus( doc ) )
            {
                tryCall( () -> {
                    Element config = XMLUtils.selectElement( doc, "//config" );

                    // A missing title attribute shows as "-" in the title field.
                    configTitle.setText( XMLUtils.getAttribute( config, "title", "-" ) );
                    configData.setText( ClientUtils.linesToString( config ) );

                    newConfigButton.setEnabled( false );
                    openConfigButton.setEnabled( false );
                    deleteConfigButton.setEnabled( false );
                    saveConfigButton.setEnabled( true );
                    cancelConfigButton.setEnabled( true );
                    setConfigButton.setEnabled( false );

                    configCardLayout.show( configViewAndEditPanel, "editor" );
                });
            }
        }
    }

    /**
     * Deletes the selected per-NAS config with DeleteNasConfig after the user answers yes in the
     * dialog.
     */
    private void deleteConfigButton_actionPerformed( ActionEvent e )
    {
        config_id = ClientUtils.getRowId( configTable, "Выберите конфигурацию", null );
        if( config_id != null )
        {
            if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить конфиг?", "Удаление",
                JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
                Request request = new Request().setModule( "call" ).setAction( "DeleteNasConfig" )
                    .setModuleId( getModuleId() ).setAttribute( "config_id", config_id );
                if( ClientUtils.checkStatus( getDocument( request ) ) )
                {
                    // The row is removed locally only when the server reports success.
                    configTable.removeRow( configTable.getSelectedRow() );
                }
            }
        }
    }

    /**
     * Saves the per-NAS config in the editor card and updates configTable in place from the reply,
     * without reloading the whole table.
     */
    private void saveConfigButton_actionPerformed( ActionEvent e )
    {
        if( configTitle.getText().trim().length() == 0 )
        {
            ClientUtils.showErrorMessageDialog( "Введите назнание" );
            return;
        }

        Request request = new Request();
        request.setModule( "call" );
        request.setAction( "UpdateNasConfig" );
        request.setModuleId( getModuleId() );
        // The current NAS id is sent, so the config is saved against the NAS open in the editor.
        request.setAttribute( "id", id );
        if( config_id != null )
        {
            request.setAttribute( "config_id", config_id );
        }
        request.setAttribute( "title", configTitle.getText().trim() );
        request.setAttribute( "config", configData.getText().trim() );

        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            tryCall( () -> {
                Element config = XMLUtils.selectElement( doc, "//config" );

                // Missing reply attributes become null here and are checked against null; the
                // common tab's save checks for blank strings instead.
                config_id = XMLUtils.getAttribute( config, "id", null );
                String userName = XMLUtils.getAttribute( config, "user", null );
                String dt = XMLUtils.getAttribute( config, "dt", null );
                String title = XMLUtils.getAttribute( config, "title", null );

                // If any attribute is missing an error dialog shows, the editor card stays open
                // and the table is unchanged.
                if( config_id != null && userName != null && dt != null && title != null )
                {
                    boolean selected = false;

                    int rowIndex = configTable.getSelectedRow();
                    if( rowIndex > -1 )
                    {
                        Object value = configTable.getValueAt( rowIndex, 1 );
                        // Editing the assigned config keeps its radio on. A new config always gets
                        // an unselected BGRadio, so saving it never changes the assignment.
                        selected = !newConfig && value instanceof BGRadio && ( (BGRadio)value ).isSelected();
                    }
                    Vector<Object> rowData = new Vector<>();
                    rowData.addElement( config_id );
                    rowData.addElement( new BGRadio( selected ) );
                    rowData.addElement( dt );
                    rowData.addElement( title );
                    rowData.addElement( userName );

                    if( newConfig )
                    {
                        if( configTable.getRowCount() > 0 )
                        {
                            configTable.insertRow( 0, rowData );
                        }
                        else
                        {
                            configTable.addRow( rowData );
                        }
                    }
                    else
                    {
                        // Same reposition rule as the common tab: remove the selected row and
                        // insert at its old index, or append when that index is now past the last
                        // row.
                        configTable.removeRow( rowIndex );

                        if( rowIndex > -1 && rowIndex < configTable.getRowCount() )
                        {
                            configTable.insertRow( rowIndex, rowData );
                        }
                        else
                        {
                            configTable.addRow( rowData );
                        }
                    }

                    newConfigButton.setEnabled( true );
                    openConfigButton.setEnabled( true );
                    deleteConfigButton.setEnabled( true );
                    saveConfigButton.setEnabled( false );
                    cancelConfigButton.setEnabled( false );
                    setConfigButton.setEnabled( true );

                    // The table card returns only after a successful save; after an error the
                    // editor card stays for another try.
                    configCardLayout.show( configViewAndEditPanel, "table" );
                }
                else
                {
                    ClientUtils.showErrorMessageDialog( "config_id = null!!!" );
                }
            });
        }
    }

    /**
     * Also called with a null event from editorButtonPanel_actionPerformed, which this method does
     * not read.
     */
    private void cancelConfigButton_actionPerformed( ActionEvent e )
    {
        cancelConfig();
    }

    /**
     * Restores the per-NAS tab's browsing state. It leaves config_id, configTitle and configData
     * as they are; the next new or open resets them.
     */
    private void cancelConfig()
    {
        newConfigButton.setEnabled( true );
        openConfigButton.setEnabled( true );
        deleteConfigButton.setEnabled( true );
        saveConfigButton.setEnabled( false );
        cancelConfigButton.setEnabled( false );
        setConfigButton.setEnabled( true );

        configCardLayout.show( configViewAndEditPanel, "table" );
    }

    /**
     * Makes the selected config the only assigned one. It turns its radio on and every other row's
     * off, and shows an error when no row is selected.
     */
    private void setConfigButton_actionPerformed( ActionEvent e )
    {
        int index = configTable.getSelectedRow();
        if( index == -1 )
        {
            ClientUtils.showErrorMessageDialog( "Выберите конфигурацию" );
            return;
        }

        // Example: with 3 rows and index 1, rows 0 and 2 are deselected and row 1 is selected.
        // Cells that are not BGRadio are skipped.
        for( int i = 0; i < configTable.getRowCount(); i++ )
        {
            Object value = configTable.getValueAt( i, 1 );
            if( value instanceof BGRadio)
            {
                ((BGRadio)value).setSelected( i == index );
            }
        }
        // The radios were changed in place on the cell objects rather than through setValueAt, so
        // repaint redraws the table to show them.
        configTable.repaint();
    }

    /**
     * Fetches VendorsList and replaces the combo box model. Each item's object is later compared
     * with the NAS's vendor string and cast to String by the ok branch.
     */
    protected void buildVendorsList()
    {
        Request request = new Request().setModule( "call" ).setModuleId( getModuleId() ).setAction( "VendorsList" );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            tryCall( () -> {
                Element vendors = XMLUtils.selectElement( doc, "//vendors" );
                // The model is replaced only when the reply passes the status check; otherwise the
                // earlier vendor list stays.
                vendorList.setModel( ClientUtils.buildComboBox( vendors, "" ) );
            });
        }
    }
}
