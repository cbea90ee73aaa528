/*
 * Builds and runs a Swing dialog that edits one address-valued parameter of a contract, a contract
 * object, a new contract or an attribute. doDialogPanel loads the current EntityAttrAddress into
 * attrAddress, either through ContractService or ContractObjectService or from data.getValue(). It
 * then fills the fields and opens one of two tabs: a directory address (a chosen house plus flat,
 * room, entrance and floor, with a table of formatted variants from AddressService) or a free-text
 * address. While a house is chosen, document listeners copy the field values into attrAddress and
 * reload the format variants; needUpdateFormatTable pauses this while fields are filled by code.
 * On apply, the delete checkbox, the directory tab or the custom tab decides what is saved, and
 * new-contract and attribute cases only hand the object back through data.value. doDialogPanel has
 * to run before any other method, because it creates attrAddress.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * The inherited data carries entityType, the ids, clientContext and value; entityType picks, in
 * the load and save methods, which service is called or whether the result only goes back into
 * data.value.
 */
public class ContractParamAddressEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * The one address object this dialog edits: set in doDialogPanel, changed by validation,
     * listeners and house selection, then sent to a service or stored in data.value on apply; the
     * methods dereference it without null checks.
     */
    private EntityAttrAddress attrAddress;

    private BGButton newHouseButton = new BGButton( "+" );
    private JTabbedPane directoryOrCustomPanel = new JTabbedPane();
    /**
     * When ticked, doApply skips both tabs and deletes the parameter instead.
     */
    private JCheckBox addressNone = new JCheckBox( "удалить адресный параметр" );
    private BGTextField flat = new BGTextField();
    private BGTextField room = new BGTextField();
    /**
     * Entrance number; onFlatChanged can overwrite it from entranceRange when the flat field loses
     * focus.
     */
    private IntTextField pod = new IntTextField();
    private BGTextField floor = new BGTextField();
    /**
     * Free-text address of the second tab; its text becomes the title when the value is saved with
     * house id 0.
     */
    private BGTextArea addressCustom = new BGTextArea( 10, 70 );
    private BGTextArea addressComment = new BGTextArea( 2, 70 );
    private JButton houseButton = new JButton();
    private BGTable additionalInfoTable;
    /**
     * Rows of formatted address variants for the chosen house; clicking a row leaves only that row
     * selected, and the first selected row's key and text become formatKey and title when the
     * directory address is saved.
     */
    private AddressFormatTableModel addressFormatTableModel = new AddressFormatTableModel();
    private BGUTable addressFormatTable = new BGUTable( addressFormatTableModel );

    /**
     * Range descriptions for the chosen house's entrances and floors, filled by setSelectedHouse
     * or addExtraParamsToMap; while a range is null, onFlatChanged does not derive that value.
     */
    private String entranceRange = null, floorRange = null;

    // подавляет обновление таблицы форматов, пока поля заполняются программно
    private boolean needUpdateFormatTable = true;

    /**
     * Set from the server document in setDocument and copied onto the enabled state of
     * newHouseButton.
     */
    private boolean canCreateHouse = false;
    /**
     * Decides whether setDocument copies the custom address string into the title; it starts as
     * true.
     */
    private boolean addressCustomFlag = true;

    /**
     * конструктор диалогового окна
     * 
     * @param title заголовок диалогового окна
     * @param data аргумент
     */
    public ContractParamAddressEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data );
    }

    /**
     * доформировать элементы диалогового окна
     */
    @Override
    public void doDialogPanel()
    {
        // Directory tab: house picker, flat fields, then the format and info tabs, each placed
        // with gridy -1 (RELATIVE), so each sits below the previous one.
        JPanel directoryPanel = new JPanel( new GridBagLayout() );
        directoryPanel.add( getHousePanel(), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        directoryPanel.add( getFlatPanel(), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        directoryPanel.add( getTabPanel(), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel customPanel = new JPanel( new GridBagLayout() );
        customPanel.add( BGSwingUtilites.wrapScrollPane( addressCustom, 100, 300 ), new GridBagConstraints( 0, -1, 1,
            1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        directoryOrCustomPanel.add( directoryPanel, "адрес из справочника" );
        directoryOrCustomPanel.add( customPanel, "пользовательское значение адреса" );

        // Comment edits also reload the formats, because the listener copies the comment into
        // attrAddress before the format request.
        addressComment.getDocument().addDocumentListener( new AddressDocumentListener() );

        // Tab navigation is limited to the input fields listed in getFocus and cycles from the
        // comment back to the house button.
        panel.setFocusTraversalPolicy( getFocus() );
        panel.setFocusCycleRoot( true );
        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, -1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( directoryOrCustomPanel, new GridBagConstraints( 0, -1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel( "Комментарий" ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( addressComment ), new GridBagConstraints( 0, -1, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
        panel.add( addressNone, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // Stays 0 for the new-contract and attribute cases; its only use is the default builder
        // below.
        int entityId = 0;
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                entityId = data.contractId;
                // A failed load shows the error and leaves attrAddress null, so the default
                // address below is used and the dialog still opens.
                try
                {
                    attrAddress = (EntityAttrAddress)data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet(
                        data.contractId, data.parameterId );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;
            case OBJECT_PARAMETER:
                entityId = data.objectId;
                try
                {
                    attrAddress = (EntityAttrAddress)data.clientContext.getWebService( ContractObjectService.class, 0 ).objectParameterGet( data.contractId,
                        data.objectId, data.parameterId );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;
            case ATTRIBUTE_PARAMETER:
            case NEW_CONTRACT_PARAMETER:
                // These cases edit a value held in memory by the caller instead of reading from a
                // service; a null value falls through to the default below.
                attrAddress = (EntityAttrAddress)data.getValue();
                break;
        }

        // Default for an absent address: empty format key, house -1 (directory tab, nothing
        // chosen) and floor -100, which this dialog treats as no floor.
        if( attrAddress == null )
        {
            attrAddress = EntityAttrAddress.builder( entityId, data.parameterId ).setFormatKey( "" ).setHouseId( -1 ).setFloor(
                -100 ).build();
        }
        // A positive house id loads the house data, ranges and button caption through
        // setSelectedHouse, which also refreshes the format table.
        if( attrAddress.getHouseId() > 0 )
        {
            setSelectedHouse( attrAddress.getHouseId() );
        }
        else
        {
            // Only reached for house ids of zero or below, so the ternary yields the not-chosen
            // caption.
            houseButton.setText( attrAddress.getHouseId() > 0 ? "<html><div style=\"text-align: center;\">"
                            + attrAddress.getTitle() + "</div></html>" : "не выбран" );
        }
        // Without this pause, every setText below would queue its own copy of the fields into
        // attrAddress and its own format request; instead the table is loaded once after the flag
        // is restored.
        needUpdateFormatTable = false;
        flat.setText( attrAddress.getFlat() );
        room.setText( attrAddress.getRoom() );
        // Floors above -100 are shown as numbers, negative ones such as -1 included; -100 leaves
        // the field empty.
        floor.setText( attrAddress.getFloor() > -100 ? String.valueOf( attrAddress.getFloor() ) : "" );
        pod.setText( String.valueOf( attrAddress.getPod() ) );
        addressComment.setText( attrAddress.getComment() );
        needUpdateFormatTable = true;

        // House id 0 marks a free-text address, so that value opens on the custom tab with its
        // title; any other id, -1 included, opens the directory tab with empty custom text.
        directoryOrCustomPanel.setSelectedIndex( attrAddress.getHouseId() == 0 ? 1 : 0 );
        addressCustom.setText( attrAddress.getHouseId() == 0 ? attrAddress.getTitle() : "" );
        try
        {
            // For house ids of zero or below this clears the table instead of requesting formats.
            setAddressFormatTableData( attrAddress );
        }
        catch( Exception e )
        {
            ClientUtils.showErrorMessageDialog( e );
        }
        
    }

    /**
     * обновление данных диалоговогоно окна с одновременным определением успешности изменения
     * 
     * @return успешность <code>true</code> или <code>false</code>
     */
    @Override
    public boolean doApply()
        throws Exception
    {
        // Deletion takes precedence over whichever tab is open; true is returned once
        // deleteAddress completes without throwing.
        if( addressNone.isSelected() )
        {
            deleteAddress();
            return true;
        }
        // The open tab decides how the value is saved: index 0 is the directory address and index
        // 1 is the free-text one.
        int tabIndex = directoryOrCustomPanel.getSelectedIndex();
        if( tabIndex == 0 ) // directory
        {
            // Validation copies flat, room, entrance and floor into attrAddress, so updateAddress
            // has to run after it; a false result returns before anything is saved.
            if( !checkAddresParameter() )
            {
                return false;
            }
            updateAddress();
        }
        else if( tabIndex == 1 ) // custom value
        {
            updateAddressCustom();
        }
        return true;
    }

    private BGTabbedPane getTabPanel()
    {
        // Only one row can be selected, and the click handler below turns that selection into a
        // radio choice kept in the rows' select flags.
        addressFormatTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        addressFormatTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent mouseEvent )
            {
                // A single click gives the select flag to the row the model reports as selected
                // and clears it on all other rows; updateUI and repaint make the radio renderer
                // draw the changed flags.
                if( mouseEvent.getClickCount() == 1 )
                {
                    AddressFormatRow row = addressFormatTableModel.getSelectedRow();
                    if( row != null )
                    {
                        addressFormatTableModel.getRows().forEach( a -> a.setSelect( false ) );
                        row.setSelect( true );
                        addressFormatTable.updateUI();
                        addressFormatTable.repaint();
                    }
                }
            }
        } );

        // Filled either by setSelectedHouse from house data or by setDocument from the XML
        // response; both remove the old rows first.
        additionalInfoTable = new BGTable();
        additionalInfoTable.addColumn( "paramName", "Параметр", new int[] { 100, 150, 200 }, false );
        additionalInfoTable.setAutoResizeMode( JTable.AUTO_RESIZE_NEXT_COLUMN );
        additionalInfoTable.addColumn( "paramValue", "Значение", new int[] { -1, -1, -1 }, false );

        JPanel infoPanel = new JPanel( new BorderLayout() );
        infoPanel.add( new JScrollPane( additionalInfoTable ), BorderLayout.CENTER );

        BGTabbedPane additionalHouseInfoPanel = new BGTabbedPane();
        additionalHouseInfoPanel.add( new JScrollPane( addressFormatTable ), "Формат адреса" );
        additionalHouseInfoPanel.add( infoPanel, "Дополнительная информация" );
        BGSwingUtilites.setDimension( additionalHouseInfoPanel, 500, 150 );

        return additionalHouseInfoPanel;
    }

    /**
     * блок параметров квартиры (номер, комнат, подьезд, этаж)
     * 
     * @return готовая панель
     */
    private JPanel getFlatPanel()
    {
        // One listener instance serves all four fields; each change schedules a format reload
        // while a house is chosen.
        AddressDocumentListener addressDocumentListener = new AddressDocumentListener();
        room.setHorizontalAlignment( JTextField.CENTER );
        room.getDocument().addDocumentListener( addressDocumentListener );

        floor.setColumns( 3 );
        floor.setHorizontalAlignment( JTextField.CENTER );
        floor.getDocument().addDocumentListener( addressDocumentListener );

        pod.setColumns( 3 );
        pod.getDocument().addDocumentListener( addressDocumentListener );

        flat.setColumns( 10 );
        flat.setHorizontalAlignment( JTextField.CENTER );
        flat.setMinimumSize( new Dimension( 80, 10 ) );
        flat.getDocument().addDocumentListener( addressDocumentListener );

        // Entrance and floor are derived only when the flat field loses focus, so leaving that
        // field can overwrite values typed into them.
        flat.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                onFlatChanged();
            }
        } );

        // Four columns (flat, room, entrance, floor), each with its label in row 0 and its field
        // in row 1.
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Помещение ( квартира, офис и т.д.)" ) );
        panel.add( new JLabel( "Номер: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( flat, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Комната: " ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( room, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( new JLabel( "Подъезд: " ), new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( pod, new GridBagConstraints( 2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( new JLabel( "Этаж: " ), new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( floor, new GridBagConstraints( 3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * получить панель с кнопкой выбора дома из домашнего справочника и кнопка добавления новго дома
     * 
     * @return готовая панель
     */
    private JPanel getHousePanel()
    {
        newHouseButton.setToolTipText( "Добавить новый дом" );
        // Opens the add-house dialog; whether this button is enabled is set by setDocument through
        // canCreateHouse.
        newHouseButton.addActionListener( e -> {
            new AddressHouseAddNewDialog( "Добавить новый дом", ContractParamAddressEditorDialog.this, data.clientContext ).open();
        } );

        Dimension dimension = new Dimension( 400, 60 );
        houseButton.setMinimumSize( dimension );
        houseButton.setPreferredSize( dimension );

        houseButton.requestFocusInWindow();
        houseButton.addActionListener( e -> {
            // An empty House is passed to the search dialog and read after setVisible returns;
            // only a positive id counts as a choice, so an id of zero or below leaves the current
            // house as it is.
            House house = new House();
            new AddressHouseSearchDialog( "Выбор дома из справочника", house, data.clientContext ).getDialog().setVisible(
                true );
            if( house.getId() > 0 )
            {
                setSelectedHouse( house.getId() );
            }
        } );
        // Takes the look-and-feel's text field background colour.
        houseButton.setBackground( UIManager.getColor( "TextField.background" ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Дом " ) );
        // The house button spans two rows and grows horizontally, while the add button stays in
        // column 1 at the top.
        panel.add( houseButton, new GridBagConstraints( -1, 0, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( newHouseButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
            GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * выполнить обновление адреса
     * 
     */
    private boolean updateAddress()
        throws Exception
    {
        // Stays true unless the duplicate prompt is declined or the entity is a new contract; in
        // those cases the service save below is skipped.
        boolean result = true;

        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                // Contract parameters are first checked on the server for the same address in
                // other contracts, through a CheckAddressInfo request that carries the parameter
                // id, the contract id and the address fields.
                Request request = new Request().setModule( "contract" ).setAction( "CheckAddressInfo" ).setAttribute( "pid",
                    data.parameterId ).setContractId( data.contractId );
                setAddressDataToRequest( request );
                final Document doc = TransferManager.getDocument( request );
                final String status = doc.getDocumentElement().getAttribute( "status" );
                // Any status other than ok is treated as a duplicate: the prompt shows the count
                // attribute, the contract list in parentheses when it is non-empty, and asks
                // whether to continue.
                if( !status.equals( "ok" ) )
                {
                    StringBuilder message = new StringBuilder();
                    message.append( "Аналогичный адрес есть в " );
                    message.append( doc.getDocumentElement().getAttribute( "count" ) );
                    message.append( " договорах" );

                    final String contracts = doc.getDocumentElement().getAttribute( "contract" );
                    if( contracts != null && contracts.length() > 0 )
                    {
                        message.append( "\n( " ).append( contracts ).append( " )" );
                    }

                    message.append( "\n" ).append( "Продолжить?" );
                    final int ret = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), message.toString(),
                        "Дублируется адрес", JOptionPane.YES_NO_OPTION );
                    // Only an explicit Yes keeps result true; No or closing the prompt returns a
                    // different option, and the save is skipped.
                    result = ret == JOptionPane.YES_OPTION;
                }
                break;
            case NEW_CONTRACT_PARAMETER:
                // The stored reference is the same object that the comment and format are written
                // into below, so the caller sees those values too; result false means
                // updateAddressParameter is not called.
                data.value = attrAddress;
                result = false;
                break;
            case ATTRIBUTE_PARAMETER:
                // Result stays true, but updateAddressParameter only returns true for this type,
                // with no service call.
                data.value = attrAddress;
                break;
        }
        // The comment is trimmed here, while the free-text path stores it as typed.
        attrAddress.setComment( addressComment.getText().trim() );

        // Title and format key are taken from the format table only when a house is chosen and a
        // row is selected; otherwise the existing title and key stay.
        if( attrAddress.getHouseId() > 0 )
        {
            AddressFormatRow formatRow = addressFormatTableModel.getRows().stream().filter( a -> a.select ).findFirst().orElse(
                null );
            if( formatRow != null )
            {
                // устанавливаем индекс формата для сохранения в БД
                attrAddress.setTitle( formatRow.getAddress() );
                attrAddress.setFormatKey( formatRow.getKey() );
            }
        }

        if( result )
        {
            // After the checks above, only the service save can still change the result.
            result = updateAddressParameter();
        }

        return result;
    }

    /**
     * редактировани текна значения адреса. Диалоговое окно передает данные в
     * конретизированный сервис
     * 
     * @return успешность операции
     */
    protected boolean updateAddressParameter()
        throws Exception
    {
        boolean result = true;
        // Only contract and object parameters reach a service and publish the tree event; every
        // other type returns true with no side effect.
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterAddressUpdate( data.contractId,
                    attrAddress );
                break;
            case OBJECT_PARAMETER:
                data.clientContext.getWebService( ContractObjectService.class ).objectParameterAddressUpdate( data.contractId,
                    attrAddress );
                break;
            default:
                return result;
        }

        // Published only after the service call returns without throwing, so listeners can refresh
        // the tree for this contract.
        EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );

        return result;
    }

    /**
     * установить данные по адресу
     * 
     * @param request запрос
     */
    protected void setAddressDataToRequest( Request request )
    {
        // Uses the flat, room, entrance and floor that checkAddresParameter copied into
        // attrAddress, trimming flat and room again; the comment is whatever attrAddress holds at
        // call time, because updateAddress copies the text area in only after this check.
        request.setAttribute( "hid", attrAddress.getHouseId() ).setAttribute( "flat", attrAddress.getFlat().trim() ).setAttribute(
            "room", attrAddress.getRoom().trim() ).setAttribute( "pod", attrAddress.getPod() ).setAttribute( "floor",
            attrAddress.getFloor() ).setAttribute( "comment", attrAddress.getComment() );
    }

    /* обновить пользовательское значение параметра */
    protected void updateAddressCustom()
        throws Exception
    {
        // House id 0 marks the value as free text, which makes doDialogPanel open the custom tab
        // next time; flat and room become empty, and floor and entrance become 0.
        attrAddress.setHouseId( 0 );
        attrAddress.setFlat( "" );
        attrAddress.setRoom( "" );
        attrAddress.setFloor( 0 );
        attrAddress.setPod( 0 );
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                // Contracts use contractParameterUpdate here, while object parameters use the same
                // objectParameterAddressUpdate as the directory path.
                attrAddress.setTitle( addressCustom.getText() );
                attrAddress.setComment( addressComment.getText() );
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterUpdate( data.contractId, attrAddress );
                break;
            case OBJECT_PARAMETER:
                attrAddress.setTitle( addressCustom.getText() );
                attrAddress.setComment( addressComment.getText() );
                data.clientContext.getWebService( ContractObjectService.class, 0 ).objectParameterAddressUpdate( data.contractId,
                    attrAddress );

                break;
            case NEW_CONTRACT_PARAMETER:
            case ATTRIBUTE_PARAMETER:
                attrAddress.setTitle( addressCustom.getText() );
                attrAddress.setComment( addressComment.getText() );
                // No service call is made; the caller reads the edited object from data.value.
                data.value = attrAddress;
                
                break;
        }
    }

    protected void deleteAddress()
        throws Exception
    {
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                // For contracts, deletion is an address update with house id -1, the same id a
                // default address gets; object parameters use a separate delete call keyed by
                // contract, object and parameter id.
                attrAddress.setHouseId( -1 );
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterAddressUpdate( data.contractId,
                    attrAddress );
                break;
            case OBJECT_PARAMETER:
                data.clientContext.getWebService( ContractObjectService.class, 0 ).objectParameterAddressDelete(
                    data.contractId, data.objectId, data.parameterId );

                break;
            case NEW_CONTRACT_PARAMETER:
            case ATTRIBUTE_PARAMETER:
                // Clears the value held in memory for these cases.
                data.value = null;
                break;
        }
    }

    /**
     * проверить введенный адрес
     * 
     * @return результат проверки
     */
    private boolean checkAddresParameter()
    {
        // Each value is checked and, if it passes, copied into attrAddress at once, so a failure
        // partway leaves the earlier fields already updated; flat may have at most 10 characters
        // after trimming and room at most 5.
        String value = flat.getText().trim();
        if( value.length() > 10 )
        {
            ClientUtils.showMessageDialog( "Номер квартиры может содержать только 10 символов" );
            return false;
        }
        attrAddress.setFlat( value );

        value = room.getText().trim();
        if( value.length() > 5 )
        {
            ClientUtils.showMessageDialog( "Номер комнаты может содержать только 5 символов" );
            return false;
        }
        attrAddress.setRoom( value );

        String pd = pod.getText().trim();
        // A non-empty entrance is rejected when Utils.parseInt, given -1 as fallback, yields a
        // negative number; the value stored afterwards comes from the same call.
        if( !pd.isEmpty() && Utils.parseInt( pd, -1 ) < 0 )
        {
            ClientUtils.showMessageDialog( "\"Подъезд\" слишком большое число" );
            return false;
        }
        attrAddress.setPod( Utils.parseInt( pd, -1 ) );

        // Floor text is not trimmed and must be an optional minus sign followed only by digits:
        // "-2" and "7" pass, " 7" and "2a" fail; an empty floor is allowed and goes to parseInt
        // with the -100 fallback, which the dialog shows as an empty field.
        String fl = floor.getText();
        if( !fl.isEmpty() && !fl.matches( "^-?\\d+$" ) )
        {
            ClientUtils.showMessageDialog( "Укажите \"Этаж\"" );
            return false;
        }
        attrAddress.setFloor( Utils.parseInt( fl, -100 ) );
        return true;
    }

    /**
     * обработчик изменения данных квартиры
     */
    private void onFlatChanged()
    {
        // The flat number is parsed to look up entrance and floor in the house ranges; a result of
        // -1 for the entrance or -100 for the floor keeps the current field text.
        String flt = flat.getText();
        if( Utils.notBlankString( flt ) )
        {
            if( entranceRange != null )
            {
                int val = AddressUtil.getEntrance( entranceRange, Utils.parseInt( flt ) );
                pod.setText( val == -1 ? pod.getText() : String.valueOf( val ) );
            }
            if( floorRange != null )
            {
                int val = AddressUtil.getFloor( floorRange, Utils.parseInt( flt ) );
                floor.setText( val == -100 ? floor.getText() : String.valueOf( val ) );
            }
        }
    }

    /**
     * получить политику смены фокуса на компонентах ввода
     * 
     * @return готовая политика
     */
    private FocusTraversalPolicy getFocus()
    {
        // Navigation order: house button, flat, room, entrance, floor, comment; the tabs, tables
        // and checkbox are not part of it.
        Vector<Component> focusOrder = new Vector<>();
        focusOrder.add( houseButton );
        focusOrder.add( flat );
        focusOrder.add( room );
        focusOrder.add( pod );
        focusOrder.add( floor );
        focusOrder.add( addressComment );
        return new AddressEditorFocusTraversalPolicy( focusOrder );
    }

    /**
     * заполнить список дополнительной нформацией
     * 
     * @param info информация
     */
    private void setAdditionalInfo( Map<String, String> info )
    {
        // Rows are cleared first; setDocument passes a HashMap, so the row order follows that
        // map's iteration order, not the order in which entries were added.
        additionalInfoTable.removeRows();
        for( String paramName : info.keySet() )
        {
            addAdditionalParameter( paramName, info.get( paramName ) );
        }
    }

    /**
     * добавить пораметр в список адресных параметров
     * 
     * @param name наменование кода
     * @param value значение параметра
     */
    private void addAdditionalParameter( String name, String value )
    {
        // A two-cell row that matches the name and value columns created in getTabPanel.
        Vector<String> paramRow = new Vector<>();
        paramRow.add( name );
        paramRow.add( value );
        additionalInfoTable.addRow( paramRow );
    }

    private void setAddressFormatTableData( EntityAttrAddress attrAddress )
        throws Exception
    {
        // Starts empty, so a house id of zero or below clears the table.
        List<AddressFormatRow> addressFormatData = new ArrayList<>();

        if( attrAddress.getHouseId() > 0 )
        {

            // The service returns key and value pairs for the current address and entity type; the
            // pair whose key equals attrAddress's formatKey is marked selected, so a saved choice
            // shows up again as the ticked radio. Each call is a service round trip.
            data.clientContext.getWebService( AddressService.class, 0 ).addressFormat( attrAddress, data.entityType ).forEach(
                i -> {
                    AddressFormatRow formatRow = new AddressFormatRow();
                    formatRow.setKey( i.getKey() );
                    formatRow.setSelect( i.getKey().equals( attrAddress.getFormatKey() ) );
                    formatRow.setAddress( i.getValue() );
                    addressFormatData.add( formatRow );

                } );
        }
        addressFormatTableModel.setData( addressFormatData );
    }

    /*** установить данные в форму */

    public void setDocument( Document doc )
        throws Exception
    {
        // Nothing changes unless ClientUtils.checkStatus accepts the document.
        if( ClientUtils.checkStatus( doc ) )
        {
            Element address = XMLUtils.selectElement( doc, "data/address" );
            // The custom address attribute sets the title only when it is present and
            // addressCustomFlag is true; for a chosen house the title is then replaced with city,
            // street and house.
            final String addressCustomValue = XMLUtils.getAttribute( address, "address", (String)null );
            if( addressCustomValue != null && addressCustomFlag )
            {
                attrAddress.setTitle( addressCustomValue );
            }
            if( attrAddress.getHouseId() > 0 )
            {
                // House number and fraction are joined with no separator: house 12 and frac A give
                // 12A, so the title reads city, street, 12A.
                final String houseAndFrac = XMLUtils.getAttribute( address, "house", "" )
                                + XMLUtils.getAttribute( address, "frac", "" );
                attrAddress.setTitle( XMLUtils.getAttribute( address, "city", "" ) + ", "
                                + XMLUtils.getAttribute( address, "street", "" ) + ", " + houseAndFrac );
            }

            // The format key comes from the first selected element anywhere in the document, and
            // is "0" when there is none.
            Element selectRadio = XMLUtils.selectElement( doc, "//selected" );
            attrAddress.setFormatKey( selectRadio != null ? selectRadio.getAttribute( "selected_id" ) : "0" );

            {
                // доп информаця о доме
                Map<String, String> additionalHouseInfo = new HashMap<>();
                // Index, area and quarter are always added under fixed labels, with empty strings
                // when the attributes are missing; extra parameters are merged afterwards and
                // overwrite one of these if a parameter title is the same.
                additionalHouseInfo.put( "индекс", XMLUtils.getAttribute( address, "index", "" ) );
                additionalHouseInfo.put( "район", XMLUtils.getAttribute( address, "area", "" ) );
                additionalHouseInfo.put( "квартал", XMLUtils.getAttribute( address, "quarter", "" ) );
                addExtraParamsToMap( XMLUtils.selectElement( doc, "data/extraParams" ), additionalHouseInfo );
                setAdditionalInfo( additionalHouseInfo );
            }

            {
                // The add-house button is enabled only when the create value parses to true; a
                // null parse result counts as false.
                Boolean b = Utils.parseBoolean( XMLUtils.selectText( doc, "data/address/create/@value" ) );
                canCreateHouse = b == null ? false : b;
                newHouseButton.setEnabled( canCreateHouse );
            }
        }
    }

    /**
     * установка дома, указанного пользователем
     * 
     * @param houseId идентификатор дома
     */
    protected void setSelectedHouse( int houseId )
    {
        // House details, ranges, info rows and the button caption are filled inside the lambda
        // given to Async.ofWithTry; the house id and format table set below do not use its
        // results, because the format request only needs attrAddress.
        Async.ofWithTry( () -> {
            // получение информации о доме
            HouseData houseInfo = data.clientContext.getWebService( AddressService.class, 0 ).houseDataGet( houseId );

            // These ranges replace any set by setDocument and are what onFlatChanged reads.
            floorRange = houseInfo.getFloorRange();
            entranceRange = houseInfo.getEntranceRange();

            additionalInfoTable.removeRows();
            additionalInfoTable.addRow( new Vector<String>( Arrays.asList( new String[] { "Квартир",
                            String.valueOf( houseInfo.getFlatCount() ) } ) ) );
            additionalInfoTable.addRow( new Vector<String>( Arrays.asList( new String[] { "Индекс",
                            houseInfo.getPostIndex() } ) ) );
            additionalInfoTable.addRow( new Vector<String>( Arrays.asList( new String[] { "Район",
                            houseInfo.getAreaTitle() } ) ) );
            additionalInfoTable.addRow( new Vector<String>( Arrays.asList( new String[] { "Квартал",
                            houseInfo.getQuarterTitle() } ) ) );

            // Extra house parameters follow the four fixed rows, in the order getParams returns
            // them.
            for( KeyValue keyValue : houseInfo.getParams() )
            {
                additionalInfoTable.addRow( new Vector<String>( Arrays.asList( new String[] { keyValue.getKey(),
                                keyValue.getValue() } ) ) );
            }

            houseButton.setText( "<html><div style=\"text-align: center;\">" + houseInfo.getCityTitle() + ", "
                            + houseInfo.getStreetTitle() + ", " + houseInfo.getHouse() + "</div></html>" );

        } );

        // Set here rather than in the lambda, so the format request below already uses the new
        // house.
        attrAddress.setHouseId( houseId );

        try
        {
            // A null format key is replaced with "0", and an existing key is kept, so the previous
            // choice stays ticked if the new house offers the same key.
            attrAddress.setFormatKey( attrAddress.getFormatKey() == null ? "0" : attrAddress.getFormatKey() );
            setAddressFormatTableData( attrAddress );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Shared by the flat, room, floor, entrance and comment fields; inserts, removals and
     * attribute changes all go through updateTable.
     */
    class AddressDocumentListener
        implements DocumentListener
    {

        @Override
        public void insertUpdate( DocumentEvent e )
        {
            updateTable( e );
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
            updateTable( e );
        }

        @Override
        public void changedUpdate( DocumentEvent e )
        {
            updateTable( e );
        }

        private void updateTable( DocumentEvent e )
        {
            // Does nothing while needUpdateFormatTable is false or no house is chosen; otherwise
            // the work is queued on the event thread with invokeLater, so it runs after the
            // current document change and reads the fields' final text.
            if( needUpdateFormatTable && attrAddress.getHouseId() > 0 )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // All five fields are copied into attrAddress without validation,
                            // floor falling back to -100 and entrance parsed with the one-argument
                            // Utils.parseInt, and then the formats are requested again.
                            attrAddress.setFlat( flat.getText().trim() );
                            attrAddress.setRoom( room.getText().trim() );
                            attrAddress.setFloor( Utils.parseInt( floor.getText(), -100 ) );
                            attrAddress.setPod( Utils.parseInt( pod.getText() ) );
                            attrAddress.setComment( addressComment.getText() );

                            setAddressFormatTableData( attrAddress );
                        }
                        catch( Exception ex )
                        {
                            ClientUtils.showErrorMessageDialog( ex );
                        }
                    }
                } );
            }
        }
    }

    /**
     * добавление запжнных парметров в карту
     * 
     * @param extraParams эдемент с параметрами
     * @param map куда положить параметры
     */
    private void addExtraParamsToMap( Element extraParams, Map<String, String> map )
    {
        // Without an extraParams element the ranges keep their earlier values; with one they are
        // reset and set again only by items whose param_id names them.
        if( extraParams != null )
        { // этажность и количество подъездов
            entranceRange = null;
            floorRange = null;
            for( Element item : XMLUtils.elements( extraParams.getChildNodes() ) )
            {
                // Every item, the two ranges included, is also added to the map under its title,
                // so a later item with the same title overwrites an earlier one.
                String key = item.getAttribute( "param_title" );
                String value = item.getAttribute( "param_value" );
                String id = item.getAttribute( "param_id" );

                if( id.equals( "floorRange" ) )
                { // диапазон этажей
                    floorRange = value;
                }
                else if( id.equals( "entranceRange" ) )
                { // диапазон подьездов
                    entranceRange = value;
                }

                map.put( key, value );
            }
        }
    }

    class AddressFormatTableModel
        extends BGTableModel<AddressFormatRow>
    {

        public AddressFormatTableModel()
        {
            super( AddressFormatTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // The property names select, address and key match AddressFormatRow's fields; the
            // first column draws the select flag as a radio button.
            addColumn( "X", 30, 30, 30, "select", true, new RadioTableCellRenderer( SwingConstants.CENTER ) );
            addColumn( "Адрес", -1, -1, -1, "address", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "ID", 50, 50, 50, "key", true, HorizontalAlignmentTableCellRenderer.CENTER() );

        }

    }

    /**
     * One format variant: key is what gets saved as formatKey, address is the text saved as title,
     * and select is the radio state.
     */
    public static class AddressFormatRow
    {
        private String key;
        private boolean select;
        private String address;

        public String getKey()
        {
            return key;
        }

        public boolean isSelect()
        {
            return select;
        }

        public String getAddress()
        {
            return address;
        }

        public void setKey( String key )
        {
            this.key = key;
        }

        public void setSelect( boolean select )
        {
            this.select = select;
        }

        public void setAddress( String address )
        {
            this.address = address;
        }
    }

    /**
     * класс смены фокуса на элементах пол
     */
    class AddressEditorFocusTraversalPolicy
        extends FocusTraversalPolicy
    {
        // список последовательности фокусировки
        Vector<Component> order = null;

        public AddressEditorFocusTraversalPolicy( Vector<Component> order )
        {
            super();
            // Copies the list, so later changes to the caller's vector do not change the focus
            // order.
            this.order = new Vector<Component>( order.size() );
            this.order.addAll( order );
        }

        /**
         * Returns the Component that should receive the focus after aComponent.
         * 
         * @param focusCycleRoot
         * @param aComponent
         * @return компонент с фокусом
         * @see java.awt.FocusTraversalPolicy#getComponentAfter(java.awt.Container, java.awt.Component)
         */
        @Override
        public Component getComponentAfter( Container focusCycleRoot, Component aComponent )
        {
            // Wraps from the last entry to the first, and a component not in the list gives index
            // -1, so focus goes to the first entry; with six entries, after the comment at index 5
            // comes (5 + 1) % 6 = 0, the house button.
            int idx = (order.indexOf( aComponent ) + 1) % order.size();
            return order.get( idx );
        }

        /**
         * Returns the Component that should receive the focus before aComponent.
         * 
         * @param focusCycleRoot
         * @param aComponent
         * @return компонент с фокусом
         * @see java.awt.FocusTraversalPolicy#getComponentBefore(java.awt.Container, java.awt.Component)
         */
        @Override
        public Component getComponentBefore( Container focusCycleRoot, Component aComponent )
        {
            // Going back from the first entry, or from a component not in the list (index -1 gives
            // -2), wraps to the last entry, the comment.
            int idx = order.indexOf( aComponent ) - 1;
            if( idx < 0 )
            {
                idx = order.size() - 1;
            }
            return order.get( idx );
        }

        /**
         * Returns the default Component to focus.
         * 
         * @param focusCycleRoot
         * @return компонент
         * @see java.awt.FocusTraversalPolicy#getDefaultComponent(java.awt.Container)
         */
        @Override
        public Component getDefaultComponent( Container focusCycleRoot )
        {
            // The house button, the first entry, gets focus by default.
            return order.get( 0 );
        }

        /**
         * Returns the last Component in the traversal cycle.
         * 
         * @param focusCycleRoot
         * @return компонент
         * @see java.awt.FocusTraversalPolicy#getLastComponent(java.awt.Container)
         */
        @Override
        public Component getLastComponent( Container focusCycleRoot )
        {
            return order.lastElement();
        }

        /**
         * Returns the first Component in the traversal cycle.
         * 
         * @param focusCycleRoot
         * @return компонент
         * @see java.awt.FocusTraversalPolicy#getFirstComponent(java.awt.Container)
         */
        @Override
        public Component getFirstComponent( Container focusCycleRoot )
        {
            return order.get( 0 );
        }
    }
}
