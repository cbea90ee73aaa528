/*
 * Tariff tree node that holds one setting, the id of the cost map to use, in the node's string
 * hash data. It shows that choice as an icon label with the map title looked up in the "costMap"
 * directory, and edits it through a combo box filled from the same directory. init must run first,
 * since it sets the directory that every other step reads. serializeData reads the combo box,
 * which exists only after getEditorPanel has run.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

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
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Элемент дерева "Выбор активной карты цен".
 * 
 */
public class CostMapTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "world" );

    /**
     * Cost map directory set in init; it turns the stored id into a title and supplies the combo
     * items.
     */
    private Directory dir;

    private int costMapId;
    private String costMapTitle;

    private JLabel view;

    private JPanel editor;
    private BGUComboBox<IdTitle> costMapCombo;

    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray )
    {
        super.init( id, mtree, type, tree, config, parent, childsArray );
        dir = getDirManager().getDirectory( "costMap" );
    }

    /**
     * Извлечение данных из хеша.
     * 
     * @throws Exception
     */
    private void extractData()
        throws Exception
    {
        final Map<String, String> data = getDataInHash();
        // The id is kept in the hash as a string under the key "costMapId" and parsed back here on
        // each call.
        costMapId = Utils.parseInt( data.get( "costMapId" ) );
        costMapTitle = dir.getValue( costMapId );
    }

    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        // The panel and combo are built once and reused, so the combo items are loaded from the
        // directory only on the first call.
        if( editor == null )
        {
            costMapCombo = new BGUComboBox<IdTitle>();
            editor = new JPanel();
            editor.add( costMapCombo );
            costMapCombo.setData( dir.getItems() );
        }

        final Map<String, String> data = getDataInHash();
        // Selection is reset from the hash on every call, so a reused editor shows the currently
        // stored value.
        costMapCombo.setSelectedItem( Utils.parseInt( data.get( "costMapId" ) ) );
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

        // The label is reused, but its text is rebuilt from the hash each time so it follows
        // edits.
        extractData();
        view.setText( "Использовать карту цен: " + costMapTitle );

        return view;
    }

    @Override
    protected void serializeData()
    {
        // A fresh map replaces the whole hash, leaving only the "costMapId" key.
        final Map<String, String> data = new HashMap<String, String>();
        data.put( "costMapId", String.valueOf( costMapCombo.getSelectedItem().getId() ) );
        setDataInHash( data );
    }

    @Override
    public void serializeToXML( Element el )
        throws Exception
    {
        // Hash data is written before the children; loadFromXML reads them in the same order.
        serializeHashToXML( el );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el )
        throws Exception
    {
        loadHashFromXML( el );
        loadChildsFromXML( el );
    }
}
