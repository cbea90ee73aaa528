package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Добавление нового дома в справочник адресов прямо из редактора адресного параметра:
 * улица (поиск по началу названия), номер дома с дробью, индекс. Добавленный дом сразу
 * выбирается в редакторе адреса.
 */
public class AddressHouseAddNewDialog
    extends BGEditorDialog<House>
{
    private final ContractParamAddressEditorDialog parent;
    private final ClientContext context;

    private BGComboBoxWithSearch street = new BGComboBoxWithSearch( 2 );
    private BGTextField house = new BGTextField( 10 );
    private BGTextField postIndex = new BGTextField( 10 );
    private BGTextField comment = new BGTextField( 30 );

    /**
     * Найденные улицы по коду (нужен город улицы).
     */
    private Map<Integer, Street> streets = new HashMap<>();

    public AddressHouseAddNewDialog( String title, ContractParamAddressEditorDialog parent, ClientContext context )
    {
        super( title, new House() );
        this.parent = parent;
        this.context = context;
    }

    @Override
    public void doDialogPanel()
    {
        street.setEditable( true );
        street.addPropertyChangeListener( evt -> {
            if( "fillText".equals( evt.getPropertyName() ) )
            {
                fillStreetList( String.valueOf( evt.getNewValue() ) );
            }
        } );
        house.setHorizontalAlignment( SwingConstants.CENTER );
        postIndex.setHorizontalAlignment( SwingConstants.CENTER );

        panel.add( new JLabel( "Улица:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        panel.add( street, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 5 ), 150, 0 ) );
        panel.add( new JLabel( "Дом [дробь]:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        panel.add( house, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Индекс:" ), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        panel.add( postIndex, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        panel.add( comment, new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
    }

    // в список загружается часть улиц, начиная с введённого названия; после "(" - фильтр города
    private void fillStreetList( String streetTitle )
    {
        String streetMask = streetTitle.trim();
        String cityMask = null;
        int pos = streetTitle.indexOf( '(' );
        if( pos >= 0 )
        {
            streetMask = streetTitle.substring( 0, pos ).trim();
            if( pos < streetTitle.length() - 1 )
            {
                cityMask = streetTitle.substring( pos + 1 ).trim();
            }
        }

        street.initPopup( streetTitle );
        try
        {
            for( Street s : context.getWebService( AddressService.class, 0 ).streetSearch( 0, streetMask, cityMask, new Page( 1, 25 ) ) )
            {
                streets.put( s.getId(), s );
                street.addItem( new ComboBoxItem( s.getId(), s.getTitle() + ( s.getCity() != null ? " (" + s.getCity().getTitle() + ")" : "" ) ) );
            }
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        ComboBoxItem item = street.getSelectedItem();
        Street selectedStreet = item != null ? streets.get( Utils.parseInt( String.valueOf( item.getObject() ), -1 ) ) : null;
        if( selectedStreet == null )
        {
            ClientUtils.showErrorMessageDialog( "Выберите улицу" );
            return false;
        }
        if( Utils.isBlankString( house.getText() ) )
        {
            ClientUtils.showErrorMessageDialog( "Укажите номер дома" );
            return false;
        }

        data.setHouseAndFrac( house.getText().trim() );
        if( data.getHouse() <= 0 && Utils.isBlankString( data.getFrac() ) )
        {
            ClientUtils.showErrorMessageDialog( "Неверный номер дома" );
            return false;
        }
        data.setId( -1 );
        data.setStreetId( selectedStreet.getId() );
        data.setCityId( selectedStreet.getCityId() );
        data.setPostIndex( postIndex.getText().trim() );
        data.setComment( comment.getText().trim() );

        int houseId = context.getWebService( AddressService.class, 0 ).houseUpdate( data );
        data.setId( houseId );

        // новый дом сразу выбирается в редакторе адреса
        parent.setSelectedHouse( houseId );
        return true;
    }
}
