/*
 * Shows and edits a voice tariff-tree node that holds a prefix range string, a branch title
 * ("comment") and optional destination and zone directory ids. The data lives in the node's string
 * map under "prefix", "comment", "dest" and "zone". extractData resolves that map into display
 * fields for updateView and serializeToXML. loadData copies the map into the editor, which
 * createPropsPanel builds lazily, and serializeData writes the editor back into the map. OK
 * validates the prefix text with RangeParser before saving and refreshing the tree, while Cancel
 * reloads the stored values. XML import maps destination and zone titles back to directory codes
 * and adds any unknown titles.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.voice;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.RangeParser;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class NPrefixTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "prefix_range" );

    private JPanel yesNoPanel;
    private JPanel propsPanel;

    /**
     * Created eagerly so getView can return a label before any data is set; updateView rebuilds
     * its text.
     */
    private JLabel view = new JLabel();

    private BGComboBox<IdTitle> destCombo;
    private BGComboBox<IdTitle> zoneCombo;
    private JTextField prefixPart_TF;
    private JTextField comment_TF;

    /**
     * destDir is used without null checks in createPropsPanel and loadFromXML. zoneDir may be
     * null, and in that case the zone row, the "zone" key and the zone attribute are all skipped.
     */
    private Directory destDir;
    private Directory zoneDir;

    /**
     * Display copies filled by extractData; prefix and comment fall back to an empty string when
     * their key is missing.
     */
    private String prefix;
    private String comment;
    private String destTitle;
    private String zoneTitle;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
            Map<Integer, List<Element>> nodes)
    {
        super.init( id, mtree, type, tree, config, parent, nodes );
        view.setIcon( icon );

        destDir = getDirManager().getDirectory( "destinations" );
        zoneDir = getDirManager().getDirectory( "zones" );
    }

    /**
     * Builds the editor once, because loadData calls it only while propsPanel is null. The grid
     * has rows for prefix ranges, branch title, destination and, only when zoneDir exists, zone,
     * followed by the OK/Cancel row at grid row 4, which spans four columns.
     */
    private void createPropsPanel() throws Exception
    {
        propsPanel = new JPanel();
        yesNoPanel = new JPanel();

        propsPanel.setLayout( new GridBagLayout() );

        prefixPart_TF = new JTextField();
        comment_TF = new JTextField();

        prefixPart_TF.setPreferredSize( new Dimension( 100, 24 ) );
        prefixPart_TF.setMinimumSize( new Dimension( 100, 24 ) );
        comment_TF.setPreferredSize( new Dimension( 100, 24 ) );
        comment_TF.setMinimumSize( new Dimension( 100, 24 ) );

        propsPanel.add( new JLabel( "Диапазоны префиксов:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        propsPanel.add( prefixPart_TF, new GridBagConstraints( 1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        propsPanel.add( new JLabel( "Название ветки:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        propsPanel.add( comment_TF, new GridBagConstraints( 1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        destCombo = new BGComboBox<IdTitle>();
        buildDirectoryCombo( destDir, destCombo );
        // A leading entry with id 0 stands for "no destination". extractData treats "0" as having
        // no title, so this choice round-trips to an empty destination line.
        IdTitle di = new IdTitle();
        di.setId( 0 );
        di.setTitle( "-- нет --" );
        destCombo.insertItemAt( di, 0 );
        destCombo.setSelectedIndex( 0 );

        propsPanel.add( new JLabel( "Направление:" ), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        propsPanel.add( destCombo, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        propsPanel.add( getDirectoryAddPanel( destDir, destCombo, true ), new GridBagConstraints( 2, 2, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        // Without a zone directory, zoneCombo stays null, which is why loadData and serializeData
        // test zoneDir before touching it.
        if( zoneDir != null )
        {
            zoneCombo = new BGComboBox<IdTitle>();
            buildDirectoryCombo( zoneDir, zoneCombo );
            di = new IdTitle();
            di.setId( 0 );
            di.setTitle( "-- нет --" );
            zoneCombo.insertItemAt( di, 0 );
            zoneCombo.setSelectedIndex( 0 );

            propsPanel.add( new JLabel( "Зона:" ), new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            propsPanel.add( zoneCombo, new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            propsPanel.add( getDirectoryAddPanel( zoneDir, zoneCombo, true ), new GridBagConstraints( 2, 3, 1, 1, 1.0,
                            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0,
                            0 ) );
        }

        yesNoPanel.setLayout( new GridBagLayout() );

        JButton okButton = new JButton( "\u041e\u041a" );
        okButton.addActionListener( e -> okPressed() );
        JButton canceButton = new JButton( "Отмена" );
        canceButton.addActionListener( e -> cancelPressed() );

        yesNoPanel.add( Box.createHorizontalStrut( 4 ),
                        new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        yesNoPanel.add( okButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        yesNoPanel.add( canceButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        propsPanel.add( yesNoPanel, new GridBagConstraints( 0, 4, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
    }

    /**
     * Returns null until loadData has built the panel through createPropsPanel.
     */
    @Override
    public Component getEditor()
    {
        return propsPanel;
    }

    @Override
    public Component getView()
    {
        return view;
    }

    /**
     * Each new data string refreshes the label at once, so the tree view follows the stored data.
     */
    @Override
    public void setData(String data)
    {
        super.setData( data );
        updateView();
    }

    /**
     * Example: prefix "495", comment "Main" and destination title "City" give "<html>495
     * Main<br>Направление: City". The zone line is added only for a non-blank zone title. Errors
     * go to a dialog because this method declares no checked exception.
     */
    private void updateView()
    {
        try
        {
            StringBuffer str = new StringBuffer();
            extractData();
            str.append( "<html>" );
            str.append( prefix );
            str.append( " " );
            str.append( comment );
            if( Utils.notEmptyString( destTitle ) )
            {
                str.append( "<br>Направление: " );
                str.append( destTitle );
            }
            if( Utils.notBlankString( zoneTitle ) )
            {
                str.append( "<br>Зона: " );
                str.append( zoneTitle );
            }

            view.setText( str.toString() );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    protected void loadData() throws Exception
    {
        if( propsPanel == null )
        {
            createPropsPanel();
        }

        // These locals shadow the prefix and comment fields; only extractData sets the fields.
        Map<String, String> data = getDataInHash();
        String prefix = data.get( "prefix" );
        if( prefix == null )
        {
            prefix = "";
        }
        String comment = data.get( "comment" );
        if( comment == null )
        {
            comment = "";
        }

        // With the default 0, a missing dest selects the leading "-- нет --" entry, whose id is 0.
        setDirectoryItemSelection( destCombo, Utils.parseInt( data.get( "dest" ), 0 ) );
        if( zoneDir != null )
        {
            setDirectoryItemSelection( zoneCombo, Utils.parseInt( data.get( "zone" ), 0 ) );
        }

        prefixPart_TF.setText( prefix );
        comment_TF.setText( comment );
    }

    protected void serializeData()
    {
        // dest and zone are written only when a combo item is selected. Choosing "-- нет --"
        // stores "0", which extractData reads as no title. Prefix and comment are trimmed before
        // storing.
        Map<String, String> data = new HashMap<String, String>();

        IdTitle di = destCombo.getSelectedItem();
        if( di != null )
        {
            data.put( "dest", String.valueOf( di.getId() ) );
        }
        if( zoneDir != null )
        {
            di = zoneCombo.getSelectedItem();
            if( di != null )
            {
                data.put( "zone", String.valueOf( di.getId() ) );
            }
        }
        data.put( "prefix", prefixPart_TF.getText().trim() );
        data.put( "comment", comment_TF.getText().trim() );

        setDataInHash( data );
    }

    /**
     * A missing dest or zone is treated as "0", and an id of "0" or a missing directory leaves the
     * title empty. For example, dest "12" resolves to destDir's title for code 12.
     */
    public void extractData() throws Exception
    {
        Map<String, String> data = getDataInHash();
        String dest = data.get( "dest" );
        String zone = data.get( "zone" );

        if( dest == null )
        {
            dest = "0";
        }
        if( zone == null )
        {
            zone = "0";
        }

        zoneTitle = "";
        destTitle = "";

        if( destDir != null && !dest.equals( "0" ) )
        {
            destTitle = destDir.getValue( Utils.parseInt( dest, 0 ) );
        }
        if( zoneDir != null && !zone.equals( "0" ) )
        {
            zoneTitle = zoneDir.getValue( Utils.parseInt( zone, 0 ) );
        }

        prefix = data.get( "prefix" );
        if( prefix == null )
        {
            prefix = "";
        }

        comment = data.get( "comment" );
        if( comment == null )
        {
            comment = "";
        }
    }

    /**
     * The prefix text is parsed only to validate it. If RangeParser throws, its message is shown
     * and nothing is saved. Otherwise the steps run in order: serialize to the map, save, refresh
     * the label, refresh the tree, then end editing.
     */
    private void okPressed()
    {
        try
        {
            new RangeParser( prefixPart_TF.getText() );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex.getLocalizedMessage() );
            return;
        }
        serializeData();
        saveData();
        updateView();
        tree.updateTree();
        tree.getViewableTree().stopEditing();
    }

    /**
     * Discards unsaved edits by reloading the editor fields from the stored data before editing
     * ends.
     */
    private void cancelPressed()
    {
        try
        {
            loadData();
            tree.getViewableTree().stopEditing();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Returns an empty panel; the editor actually shown for this node is propsPanel, which
     * getEditor returns.
     */
    @Override
    protected JPanel getEditorPanel()
    {
        return new JPanel();
    }

    // Сериализация в XML
    public void serializeToXML(Element el) throws Exception
    {
        // Writes resolved titles rather than ids, and loadFromXML maps them back to codes. The
        // dest and zone attributes are omitted when their title is empty, and child nodes are
        // written after this element's own attributes.
        super.serializeToXML( el );
        extractData();
        el.setAttribute( "prefix", prefix );
        if( Utils.notEmptyString( destTitle ) )
        {
            el.setAttribute( "dest", destTitle );
        }
        if( Utils.notEmptyString( zoneTitle ) )
        {
            el.setAttribute( "zone", zoneTitle );
        }

        el.setAttribute( "comment", comment );
        serializeChildsToXML( el );
    }

    /**
     * Works in reverse of serializeToXML: each title is looked up in its directory, added if not
     * found, and the resulting code is stored. After that, the data is saved, the label is
     * refreshed and child nodes are loaded after this node.
     */
    public void loadFromXML(Element el) throws Exception
    {
        HashMap<String, String> data = new HashMap<String, String>( 3 );

        String destTitle = el.getAttribute( "dest" );
        // DOM getAttribute returns an empty string for an absent attribute, so this check skips a
        // missing dest.
        if( destTitle.length() > 0 )
        {
            int destCode = destDir.getCode( destTitle );
            if( destCode < 0 )
            {
                destCode = destDir.addValue( destTitle );
            }
            data.put( "dest", String.valueOf( destCode ) );
        }
        if( zoneDir != null )
        {
            String zoneTitle = el.getAttribute( "zone" );
            if( Utils.notBlankString( zoneTitle ) )
            {
                int zoneCode = zoneDir.getCode( zoneTitle );
                if( zoneCode <= 0 )
                {
                    zoneCode = zoneDir.addValue( zoneTitle );
                }
                data.put( "zone", String.valueOf( zoneCode ) );
            }
        }
        data.put( "prefix", el.getAttribute( "prefix" ) );
        data.put( "comment", el.getAttribute( "comment" ) );
        setDataInHash( data );
        saveData();
        updateView();
        loadChildsFromXML( el );
    }
}
