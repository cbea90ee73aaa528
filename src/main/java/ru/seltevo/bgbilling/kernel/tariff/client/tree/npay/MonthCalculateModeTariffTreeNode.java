/*
 * A tariff tree node that binds one service from the "services" directory to monthly charging. It
 * stores only "sid" and a fixed "mode" of "month" in the node's data hash, and reads them back
 * through extractData for both the label and the editor. The fields are protected and initEdit,
 * extractData and the two suffix methods are overridable, so a subclass can reuse the layout with
 * different wording or extra data. The service combo is created lazily on the first editor
 * request. The XML form keeps the whole data string in one "data" attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.npay;

import seltevo.billing.module.common.BGComboBox;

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

public class MonthCalculateModeTariffTreeNode
    extends DefaultTariffTreeNode
{
    protected static Icon icon = ClientUtils.getIcon( "services" );

    /**
     * Declared as Component, but getView creates it as a JLabel and casts it back before setting
     * the text.
     */
    protected Component view;

    protected int sid;
    
    protected BGComboBox<IdTitle> serviceCombo;
    protected Directory dir;

    protected void initEdit()
        throws Exception
    {
        // The combo is built once and reused, keeping its selection between calls to
        // getEditorPanel.
        if( serviceCombo == null )
        {
            serviceCombo = new BGComboBox<IdTitle>( dir.getItems() );
        }
    }

    @Override
    public void init( int id, int mtree, String type, TariffTree tree,
                      ModuleTariffConfig config, TariffTreeNode parent,
                      Map<Integer, List<Element>> nodes )
    {
    	super.init( id, mtree, type, tree, config, parent, nodes );
    	dir = getDirManager().getDirectory( "services" );
    }

    /**
     * Конструирует правую панель для редактирования узла.
     */
    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        initEdit();
        JPanel edit = new JPanel();

        edit.add( new JLabel( "Услуга " ) );
        edit.add( serviceCombo );
        edit.add( new JLabel( getEditorSuffix() ) );
        return edit;
    }

    @Override
    public Component getView()
        throws Exception
    {
    	extractData();

        // If the directory returns null for this sid, the label shows the "<УСЛУГА НЕ ЗАДАНА>"
        // placeholder instead.
        String value = dir.getValue( sid );
        StringBuffer title = new StringBuffer( 100 );
        title.append( value == null ? "<УСЛУГА НЕ ЗАДАНА>" : value );
        title.append( getLabelSuffix() );

        // Created lazily; the cast below depends on view still being a JLabel.
        if( view == null )
        {
            view = new JLabel( icon, SwingConstants.LEFT );
        }

        ( (JLabel)view ).setText( title.toString() );
        return view;
    }
    
    /**
     * This is the text placed after the service combo in the editor; overriding it changes only
     * the editor wording.
     */
    protected String getEditorSuffix()
    {
    	return " помесячное снятие  ";
    }
    
    /**
     * This is the text appended to the service title in the tree label.
     */
    protected String getLabelSuffix()
    {
    	return " помесячный режим снятия";
    }
    
    protected void extractData()
    {
    	Map<String, String> data = getDataInHash();
    	// A missing or non-numeric "sid" becomes 0.
    	sid = Utils.parseInt( data.get( "sid" ), 0 );
    }
    
    @Override
    protected void loadData()
    {
    	extractData();
        setDirectoryItemSelection( serviceCombo, sid );
    }

    @Override
    protected void serializeData()
    {
    	Map<String,String> data = new HashMap<String, String>();
    	data.put( "sid", String.valueOf( getIdFromDirectoryCombo( serviceCombo ) ) );
    	// The fixed "month" value sets this node apart from the daily node, which writes "day".
    	data.put( "mode", "month" );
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
        // An empty attribute keeps the existing data, but the children are still loaded.
        if( data.length() > 0 )
        {
            setData( data );
            saveData();
        }
        loadChildsFromXML( el );
    }
}
