/*
 * A tariff tree node that ties one service from the "services" directory to a daily charging mode,
 * either in advance for the month or up to the current day. Its settings live in the node's data
 * hash under "type", "sid" and "mode". extractData reads them back for the tree label and the
 * editor, and serializeData writes the combo selections into the hash. The combos are built lazily
 * by getEditorPanel, so loadData and serializeData need the editor to have been built first. The
 * XML form keeps the whole data string in a single "data" attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class DayCalculateModeTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * One icon is shared by every node of this type.
     */
    private static Icon icon = ClientUtils.getIcon( "services" );

    private JLabel view;
    
    private String calcType;
    private int sid;
    
    private BGComboBox<IdTitle> serviceCombo;
    private BGComboBox<ComboBoxItem> calcTypeCombo;
    /**
     * Fetched in init and used both for the service combo items and for the service title in the
     * label.
     */
    private Directory dir;

    @Override
    public void init( int id, int mtree, String type, TariffTree tree,
                      ModuleTariffConfig config, TariffTreeNode parent,
                      Map<Integer, List<Element>> nodes )
    {
        super.init( id, mtree, type, tree, config, parent, nodes );
        // initEdit and getView read dir, so they only work after init has run.
        dir = getDirManager().getDirectory( "services" );
    }

    private void initEdit()
        throws Exception
    {
        // Only calcTypeCombo is checked, but serviceCombo is created in the same block, so the two
        // are either both null or both set.
        if( calcTypeCombo == null )
        {
            calcTypeCombo = new BGComboBox<>();
            // These ids "0" and "1" are what serializeData stores under "type" and what getView
            // tests for.
            calcTypeCombo.addItem( new ComboBoxItem( "0", "авансом за месяц" ) );
            calcTypeCombo.addItem( new ComboBoxItem( "1", "до текущего дня" ) );
            serviceCombo = new BGComboBox<IdTitle>( dir.getItems() );
        }
    }

    /**
     * Составляет правую панель для редактирования узла.
     */
    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        initEdit();
        JPanel edit = new JPanel();

        edit.add( new JLabel( "Услуга " ) );
        edit.add( serviceCombo );
        edit.add( new JLabel( " подневной режим снятия " ) );
        edit.add( calcTypeCombo );
        return edit;
    }

    @Override
    public Component getView()
        throws Exception
    {
        if( view == null )
        {
            view = new JLabel( icon, SwingConstants.LEFT );
        }
        
        // The data is re-read on every call, so the label always follows the latest hash rather
        // than cached fields.
        extractData();

        // The suffix is chosen by the last character of calcType: "0" appends " авансом за месяц",
        // "1" appends " до текущего дня", and a value ending in neither digit appends nothing.
        StringBuffer title = new StringBuffer().append( dir.getValue( sid ) ).
            append( " подневной режим снятия" ).
            append( calcType.endsWith( "0" ) ? " авансом за месяц" : "" ).
            append( calcType.endsWith( "1" ) ? " до текущего дня" : "" );
        view.setText( title.toString() );
        return view;
    }
    
    private void extractData()
    {
    	Map<String, String> data = getDataInHash();
    	calcType = Utils.maskNull( data.get( "type" ) );
    	// A missing or non-numeric "sid" yields 0.
    	sid = Utils.parseInt( data.get( "sid" ), 0 );
    }

    @Override
    protected void loadData()
    {
    	extractData();
        ClientUtils.setComboBoxSelection( calcTypeCombo, calcType );
        setDirectoryItemSelection( serviceCombo, sid );
    }
    
    @Override
    protected void serializeData()
    {
    	Map<String,String> data = new HashMap<String, String>();
    	data.put( "type", ClientUtils.getIdFromComboBox( calcTypeCombo) );
    	data.put( "sid", String.valueOf( getIdFromDirectoryCombo( serviceCombo ) ) );
    	// The "mode" key is fixed to "day", whereas the monthly node writes "month".
    	data.put( "mode", "day" );
    	
    	setDataInHash( data );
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
        // An empty or absent "data" attribute leaves the current data untouched, but the child
        // nodes are still loaded.
        if( data.length() > 0 )
        {
            setData( data );
            saveData();
        }
        loadChildsFromXML( el );
    }
}
