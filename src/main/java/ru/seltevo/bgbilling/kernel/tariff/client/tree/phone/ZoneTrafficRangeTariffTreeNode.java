/*
 * A tariff tree node for a phone traffic range within one zone. It holds the zone, an optional
 * call direction, a from/to amount in minutes per month, and a mode that is either proportional to
 * the period or unconditional. These values sit in the node's data hash under "zone", "from",
 * "to", "mode" and "type". extractData copies them into fields, and serializeData copies the
 * editor's values into both the fields and the hash. Unlike the npay nodes, the XML form writes
 * each value as its own attribute after super.serializeToXML, and loadFromXML rebuilds the hash
 * from those attributes. The TYPE_COMBO flag switches the call direction on or off in every one of
 * these paths.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.phone;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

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

public class ZoneTrafficRangeTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Matches the typeCombo id "1"; getTypeTitle maps it to "исходящий".
     */
    public static final int OUTGOING_CALL = 1;
    
    /**
     * Matches the typeCombo id "2"; any other value, including 0, is shown as "общий".
     */
    public static final int INCOMING_CALL = 2;

    private static Icon icon = ClientUtils.getIcon( "service_range" );

    private Directory zonesDir;

    // Графические элементы интерфейса
    private JPanel editor;

    private BGComboBox<IdTitle> zoneCombo;

    private IntTextField fromTf;

    private IntTextField toTf;

    private BGComboBox<ComboBoxItem> modeCb;
    
    private BGComboBox<ComboBoxItem> typeCombo;

    private JLabel view;

    private int zoneId;
    
    private String from;
    
    private String to;
    
    private int modeId;
    
    private int type;
    
    /**
     * This flag is read while the editor is built and again in every data method, so it must hold
     * the same value from before the first getEditorPanel call; otherwise typeCombo stays null
     * while the other methods try to use it.
     */
    protected boolean TYPE_COMBO = true; 

    @Override
    public void init( int id, int mtree, String type, TariffTree tree,
                      ModuleTariffConfig config, TariffTreeNode parent,
                      Map<Integer, List<Element>> childsArray )
    {
        super.init( id, mtree, type, tree, config, parent, childsArray );
        zonesDir = getDirManager().getDirectory( "zones" );
    }

    /**
     * Конструирует правую панель для редактирования узла.
     */
    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        // The whole editor is built once, and later calls return the same panel with its current
        // field values.
        if( editor == null )
        {
            editor = new JPanel();
            editor.add( new JLabel( "Трафик " ) );

            zoneCombo = new BGComboBox<>();
            // The zone items are filled from zonesDir, which init looked up.
            buildDirectoryCombo( zonesDir, zoneCombo );
            editor.add( zoneCombo );
            
            if( TYPE_COMBO )
            {
	            typeCombo = new BGComboBox<>();
	            // serializeData parses these ids back into type, and their titles come from
	            // getTypeTitle, so id 0 is labelled "общий".
	            typeCombo.addItem( new ComboBoxItem( "0", getTypeTitle( 0 ) ) );
	            typeCombo.addItem( new ComboBoxItem( "1", getTypeTitle( 1 ) ) );
	            typeCombo.addItem( new ComboBoxItem( "2", getTypeTitle( 2 ) ) );
	            editor.add( typeCombo );
            }

            editor.add( new JLabel( " от " ) );

            fromTf = new IntTextField();
            fromTf.setColumns( 5 );
            // Both bounds reject negative minutes.
            fromTf.setMinValue( 0L );

            toTf = new IntTextField();
            toTf.setColumns( 5 );
            toTf.setMinValue( 0L );

            editor.add( fromTf );
            editor.add( new JLabel( " до " ) );
            editor.add( toTf );
            editor.add( new JLabel( " мин./месяц " ) );

            modeCb = new BGComboBox<>();
            // Id 0 shows "проп. периоду" and id 1 shows "безусловно", which matches getModeTitle.
            modeCb.addItem( new ComboBoxItem( "0", getModeTitle( 0 ) ) );
            modeCb.addItem( new ComboBoxItem( "1", getModeTitle( 1 ) ) );

            editor.add( modeCb );
        }

        return editor;
    }

    @Override
    public Component getView()
        throws Exception
    {
        if( view == null ) 
        {
            view = new JLabel( icon, SwingConstants.LEFT );
        }
        
        // The label is refreshed from the hash on every call, so it reflects the last
        // serializeData or loadFromXML.
        extractData();
        StringBuilder sb = new StringBuilder( 100 );
        sb.append( "Трафик " );
        sb.append( zonesDir.getValue( zoneId ) );
        
        if( TYPE_COMBO )
        {
        	sb.append( "(" );
        	sb.append( getTypeTitle( type ) );
        	sb.append( ")" );
        }

        sb.append( " от " );
        // The bounds are shown exactly as stored, as text rather than parsed numbers.
        sb.append( from );
        sb.append( " до " );
        sb.append( to );
        sb.append( " мин./месяц " );
        sb.append( getModeTitle( modeId ) );

        view.setText( sb.toString() );

        return view;
    }

    private void extractData()
    {
    	Map<String, String> data = getDataInHash();
    	zoneId = Utils.parseInt( data.get( "zone" ) );
    	from = Utils.maskNull( data.get( "from" ) );
    	to = Utils.maskNull( data.get( "to" )  );
    	modeId = Utils.parseInt( data.get( "mode" ) );
    	// When the flag is off, type is not re-read and keeps whatever value it had before.
    	if( TYPE_COMBO ) type = Utils.parseInt( data.get( "type" ) );
    }
    
    @Override
    protected void loadData()
    {
    	extractData();
        setDirectoryItemSelection( zoneCombo, zoneId );
        // The numeric mode is turned back into the "0"/"1" text ids used by modeCb.
        ClientUtils.setComboBoxSelection( modeCb, String.valueOf( modeId ) );
        if( TYPE_COMBO ) ClientUtils.setComboBoxSelection( typeCombo, String.valueOf( type ) );
        fromTf.setText( from );
        toTf.setText( to );
    }

    @Override
    protected void serializeData()
    {
        // The fields are updated here as well as the hash, because serializeToXML writes these
        // fields directly.
        from = fromTf.getText();
        to = toTf.getText();

        zoneId = getIdFromDirectoryCombo( zoneCombo );
        modeId = Utils.parseInt( ClientUtils.getIdFromComboBox( modeCb ) );
        if( TYPE_COMBO ) type = Utils.parseInt( ClientUtils.getIdFromComboBox( typeCombo ) );

        Map<String, String> data = new HashMap<String, String>();
        data.put( "from", from );
        data.put( "to", to );
        data.put( "zone", String.valueOf( zoneId ) );
        data.put( "mode", String.valueOf( modeId ) );
        if( TYPE_COMBO ) data.put( "type", String.valueOf( type ) );
        setDataInHash( data );
    }

    @Override
    public void serializeToXML( Element el )
        throws Exception
    {
        // The base class writes first, and then each value is added as a separate attribute on the
        // same element.
        super.serializeToXML( el );
        el.setAttribute( "from", from );
        el.setAttribute( "to", to );
        el.setAttribute( "zone", String.valueOf( zoneId ) );
        el.setAttribute( "mode", String.valueOf( modeId ) );
        if( TYPE_COMBO ) el.setAttribute( "type", String.valueOf( type ) );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el )
        throws Exception
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put( "from", el.getAttribute( "from" ) );
        data.put( "to", el.getAttribute( "to" ) );
        data.put( "zone", el.getAttribute( "zone" ) );
        data.put( "mode", el.getAttribute( "mode" ) );
        // "type" is copied even when the flag is off; an absent DOM attribute yields an empty
        // string, so the hash gets "" for it.
        data.put( "type", el.getAttribute( "type" ) );

        setDataInHash( data );
        saveData();
        loadChildsFromXML( el );
    }

    /**
     * Only mode 0 gives "проп. периоду"; every other value, such as 1 or 7, gives "безусловно".
     */
    private static final String getModeTitle( int mode )
    {
        String result = "безусловно";
        if( mode == 0 ) result = "проп. периоду";

        return result;
    }
    
    /**
     * Only 1 and 2 have their own titles; 0 or any unknown code falls through to "общий".
     */
    private static final String getTypeTitle( int type )
    {
    	if( type == OUTGOING_CALL ) return "исходящий";
    	if( type == INCOMING_CALL ) return "входящий";
    	return "общий";
    }
}
