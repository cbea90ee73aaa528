package ru.seltevo.bgbilling.client.directory.address;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Редактор элемента адресного справочника (страна, город, улица, район, квартал):
 * наименование с префиксом и суффиксом и параметры элемента.
 */
public class AddressEntityEditor extends BGEditorDialog<AddressEntityData>
{
    private AddressService addressService;

    /**
     * Родитель нового элемента; -1 - не задан (при редактировании родитель берётся из записи).
     */
    private int parentId = -1;
    private final BGTextField parentTitle = new BGTextField( 50 );
    private final JTextField titlePrefix = new JTextField( 8 );
    private final JTextField entityTitle = new JTextField( 30 );
    private final JTextField titleSuffix = new JTextField( 8 );
    private final AddressParamTableModel paramTableModel = new AddressParamTableModel();
    private final BGUTable paramTable = new BGUTable( paramTableModel );

    public AddressEntityEditor( String winTitle, AddressEntityData data, ClientContext context )
    {
        super( winTitle, data, context );
    }

    private AddressService getAddressService()
    {
        if( addressService == null )
        {
            addressService = clientContext.getPort( AddressService.class, 0 );
        }
        return addressService;
    }

    @Override
    public void doDialogPanel()
    {
        panel.add( getTitlePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( getDataPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        panel.add( getParamPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        try
        {
            // для нового элемента сервер возвращает пустую запись с параметрами, заданными для типа
            data = getAddressService().addressEntityDataGet( data.getAddressEntityType(), data.getRecordId() );
            titlePrefix.setText( Utils.maskNull( data.getTitlePrefix() ) );
            entityTitle.setText( Utils.maskNull( data.getTitle() ) );
            titleSuffix.setText( Utils.maskNull( data.getTitleSuffix() ) );
            paramTableModel.setData( data.getConfigParams() );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public boolean doApply() throws Exception
    {
        if( entityTitle.getText().trim().length() == 0 )
        {
            ClientUtils.showErrorMessageDialog( "Введите наименование" );
            return false;
        }

        try
        {
            if( parentId >= 0 )
            {
                data.setParentId( parentId );
            }
            data.setTitle( entityTitle.getText() );
            data.setTitlePrefix( titlePrefix.isEnabled() ? titlePrefix.getText() : "" );
            data.setTitleSuffix( titleSuffix.isEnabled() ? titleSuffix.getText() : "" );
            data.setConfigParams( paramTableModel.getRows() );

            getAddressService().addressEntityDataUpdate( data );
            return true;
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }

    /**
     * Заголовок над формой (тип элемента и его родители).
     */
    public void setTitleLabelText( String text )
    {
        parentTitle.setText( text );
    }

    public void setTitlePrefixEnable( boolean enable )
    {
        titlePrefix.setEnabled( enable );
    }

    public void setTitleSuffixEnable( boolean enable )
    {
        titleSuffix.setEnabled( enable );
    }

    /**
     * Родитель нового элемента (страна для города, город для улицы, района и квартала).
     */
    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    private JPanel getTitlePanel()
    {
        Color bgColor = parentTitle.getBackground();
        Font font = parentTitle.getFont();
        parentTitle.setEditable( false );
        parentTitle.setBackground( bgColor );
        parentTitle.setFont( font.deriveFont( font.getSize2D() * 1.3f ).deriveFont( Font.BOLD ) );
        parentTitle.setHorizontalAlignment( SwingConstants.CENTER );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( parentTitle, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private JPanel getDataPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Префикс:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel( "Наименование:" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel( "Суффикс:" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );

        panel.add( titlePrefix, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( entityTitle, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
        panel.add( titleSuffix, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private JPanel getParamPanel()
    {
        paramTable.setRowHeight( 18 );
        paramTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleMouseClicked( paramTable, e -> paramTableMouseClicked( e ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Параметры:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( paramTable, 800, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Даты и логические значения параметров меняются двойным щелчком по колонке значения.
     */
    private void paramTableMouseClicked( MouseEvent event )
    {
        final AddressEntityParam entityParam = paramTableModel.getSelectedRow();
        final int col = paramTable.convertColumnIndexToModel( paramTable.columnAtPoint( event.getPoint() ) );
        if( entityParam == null || col != 3 || event.getClickCount() != 2 )
        {
            return;
        }

        if( AddressParamTableModel.PARAM_TYPE_DATE.equals( entityParam.getType() ) )
        {
            final JPopupMenu popupMenu = new JPopupMenu();
            final CalendarPanel calendarPanel = new CalendarPanel();
            calendarPanel.setCalendar( TimeUtils.parseCalendar( entityParam.getValue(), "dd.MM.yyyy" ) );
            calendarPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
            calendarPanel.addPropertyChangeListener( ce -> {
                if( "updateCalendar".equals( ce.getPropertyName() ) )
                {
                    entityParam.setValue( TimeUtils.format( calendarPanel.getCalendar(), "dd.MM.yyyy" ) );
                    popupMenu.setVisible( false );
                    paramTable.repaint();
                }
            } );
            popupMenu.add( calendarPanel );
            popupMenu.show( event.getComponent(), event.getX(), event.getY() );
        }
        else if( AddressParamTableModel.PARAM_TYPE_BOOLEAN.equals( entityParam.getType() ) )
        {
            entityParam.setValue( String.valueOf( !Boolean.valueOf( entityParam.getValue() ) ) );
            paramTableModel.fireTableCellUpdated( paramTable.convertRowIndexToModel( paramTable.rowAtPoint( event.getPoint() ) ), col );
        }
    }
}
