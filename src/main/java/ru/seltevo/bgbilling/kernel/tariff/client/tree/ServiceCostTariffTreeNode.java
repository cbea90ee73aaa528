/*
 * Tariff node for a cost per amount of units: a cost, a quantity, a unit (bytes to GB or seconds
 * to hours) and an optional cost type from a directory. init fills the unit list according to the
 * config's "mode" attribute and creates the cost-type combo when "costTypes" is "1". The editor
 * panel is built lazily after that. loadData moves the data hash into the fields, serializeData
 * writes the fields back and refreshes the label text, and setData does both so the view matches
 * new data. XML keeps the whole data string in one attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ServiceCostTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "coin" );

    private JLabel _view = new JLabel();

    /**
     * Item keys "0" to "6" are the values stored under "type".
     */
    private BGComboBox<ComboBoxItem> _type = new BGComboBox<>();
    private JPanel _edit;
    private FloatTextField _cost = new FloatTextField();
    private IntTextField _col = new IntTextField();

    /**
     * Set only when the config enables cost types; otherwise both stay null, and every use checks
     * costTypeCB for null.
     */
    private Directory costTypeDir;
    private BGComboBox<IdTitle> costTypeCB;

    public ServiceCostTariffTreeNode()
    {
        _view.setIcon( icon );
    }

    @Override
    protected JPanel getEditorPanel()
    {
        // Built once on first call. costTypeCB is made in init, so init must run before the first
        // call or the cost-type row is never added.
        if( _edit == null )
        {
            _edit = new JPanel();
            _edit.setLayout( new GridBagLayout() );

            _col.setColumns( 4 );
            _cost.setColumns( 10 );

            _edit.add( _cost, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            _edit.add( new JLabel( " за " ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            _edit.add( _col, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            _edit.add( new JLabel( " " ), new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            _edit.add( _type, new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

            if (this.costTypeCB != null) {
                // The cost-type combo spans all five columns on a second row.
                _edit.add( this.costTypeCB, new GridBagConstraints( 0, 1, 5, 1, 1., 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
            }
        }
        return _edit;
    }

    @Override
    public Component getView()
    {
        return _view;
    }

    /**
     * Загрузка данных из хранилища в известные компоненты редактора.
     */
    @Override
    protected void loadData()
    {
        Map<String, String> data = getDataInHash();

        String cost = data.get( "cost" );
        if( cost != null )
        {
            _cost.setText( cost );
        }

        String col = data.get( "col" );
        if( col != null )
        {
            _col.setText( col );
        }

        ClientUtils.setComboBoxSelection( _type, data.get( "type" ) );

        if (this.costTypeCB != null) {
            // A missing or unparsable costType becomes 0.
            setDirectoryItemSelection( this.costTypeCB, Utils.parseInt( data.get( "costType" ), 0 ) );
        }
    }

    /**
     * Сохранение данных в хранилище из известных компонентов в редакторе
     */
    @Override
    protected void serializeData()
    {
        Map<String, String> data = new HashMap<>( 3 );
        data.put( "cost", _cost.getText() );
        data.put( "col", _col.getText() );
        ComboBoxItem typeItem = _type.getSelectedItem();
        // The stored unit is the selected item's key string, e.g. "2" for MB.
        data.put( "type", (String) typeItem.getObject() );

        if (this.costTypeCB != null) {
            IdTitle costTypeItem = this.costTypeCB.getSelectedItem();
            if (costTypeItem != null) {
                // costType is written only when an item is selected in the combo.
                data.put( "costType", String.valueOf( costTypeItem.getId() ) );
            }
        }

        setDataInHash( data );

        updateView();
    }

    private void updateView()
    {
        // Builds text such as "1.5 за 1 MB" from the current field values.
        StringBuffer sb = new StringBuffer();
        sb.append( _cost.getText() );
        sb.append( " за " );
        sb.append( _col.getText() );
        sb.append( " " );
        ComboBoxItem item = _type.getSelectedItem();
        sb.append( item.toString() );

        if (this.costTypeCB != null) {
            IdTitle costTypeItem = this.costTypeCB.getSelectedItem();
            // Only a positive cost-type id adds its title in parentheses, e.g. "1.5 за 1 MB
            // (title)".
            if (costTypeItem.getId() > 0) {
                sb.append( " (" ).append( costTypeItem.getTitle() ).append( ')' );
            }
        }

        _view.setText( sb.toString() );
    }

    @Override
    public void setData( String data )
    {
        // The parent stores the string, then the fields and the label are refreshed from it.
        super.setData( data );

        loadData();
        updateView();
    }

    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray )
    {
        super.init( id, mtree, type, tree, config, parent, childsArray );

        Element ref = config.getTypeElement( getType() );
        String mode;
        boolean costTypes;
        if( ref != null )
        {
            mode = ref.getAttribute( "mode" );
            costTypes = "1".equals( ref.getAttribute( "costTypes" ) );
        }
        else
        {
            mode = null;
            costTypes = false;
        }

        // mode "2" leaves only time units, mode "1" only traffic units, and any other value,
        // including a missing type element, gives all seven.
        if( !"2".equals( mode ) )
        {
            _type.addItem( new ComboBoxItem( "0", "байт" ) );
            _type.addItem( new ComboBoxItem( "1", "KB" ) );
            _type.addItem( new ComboBoxItem( "2", "MB" ) );
            _type.addItem( new ComboBoxItem( "3", "GB" ) );
        }
        
        if( !"1".equals( mode ) )
        {
            _type.addItem( new ComboBoxItem( "4", "секунд" ) );
            _type.addItem( new ComboBoxItem( "5", "минут" ) );
            _type.addItem( new ComboBoxItem( "6", "часов" ) );
        }

        if( costTypes )
        {
            // Cost types come from the "tariff_detail_cost_type" directory.
            costTypeDir = getDirManager().getDirectory( "tariff_detail_cost_type" );
            costTypeCB = new BGComboBox<>();
            try
            {
                buildDirectoryCombo( this.costTypeDir, this.costTypeCB );
                // IdTitle.NO_SELECT is put first and selected, so a new node starts with no cost
                // type chosen.
                this.costTypeCB.insertItemAt( IdTitle.NO_SELECT, 0 );
                this.costTypeCB.setSelectedIndex( 0 );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    @Override
    public void serializeToXML( Element el ) throws Exception
    {
        el.setAttribute( "data", getData() );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el ) throws Exception
    {
        String data = el.getAttribute( "data" );
        // An absent or empty "data" attribute keeps the current data unsaved; children are still
        // loaded.
        if( data.length() > 0 )
        {
            setData( data );
            saveData();
        }
        loadChildsFromXML( el );
    }
}
