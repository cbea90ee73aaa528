/*
 * Shows and edits a tariff-tree node whose stored data is a single "tree_id" entry pointing at
 * another tariff tree. init fetches the "tariff" directory once. getView and loadData both call
 * extractData, which reads the node's data map and resolves the stored id to a title through that
 * directory. getEditorPanel builds the combo that loadData selects into and serializeData reads
 * back, so the editor panel must exist before either of those runs.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.unused;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class TariffLinkTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * One icon is shared by every instance and loaded when the class initializes.
     */
    private static ImageIcon icon = ClientUtils.getIcon( "link" );

    private JLabel view;
    private Directory tariffDir;
    private int tariffTreeId;

    private String tariffTitle;
    private BGComboBox<IdTitle> tariffCombo;

    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
            Map<Integer, List<Element>> nodes)
    {
        super.init( id, mtree, type, tree, config, parent, nodes );
        // Later methods use tariffDir without a null check, so they rely on init having run first.
        tariffDir = getDirManager().getDirectory( "tariff" );
    }

    protected JPanel getEditorPanel() throws Exception
    {
        JPanel editor = new JPanel();
        tariffCombo = new BGComboBox<IdTitle>();
        // The combo is built here and placed in the editor panel, so that loadData and
        // serializeData have a component to work with.
        editor.add( tariffCombo );
        buildDirectoryCombo( tariffDir, tariffCombo );
        // Removes the first combo entry whose id equals tree.getTreeId(), the tree passed to init,
        // so that tree is not offered as a link target.
        for( int i = 0; i < tariffCombo.getItemCount(); i++ )
        {
            IdTitle item = tariffCombo.getItemAt( i );
            if( item.getId() == tree.getTreeId() )
            {
                tariffCombo.removeItemAt( i );
                break;
            }
        }
        return editor;
    }

    public Component getView() throws Exception
    {
        // The label is created on the first call and reused after that; each call refreshes its
        // text from the current data.
        if( view == null )
        {
            view = new JLabel( icon, 2 );
        }
        extractData();
        StringBuilder sb = new StringBuilder( 40 );
        sb.append( "Ссылка на тариф: " );
        sb.append( tariffTitle );
        view.setText( sb.toString() );
        return view;
    }

    private void extractData() throws Exception
    {
        Map<String, String> data = getDataInHash();
        // For example, the data {"tree_id" -> "7"} gives tariffTreeId 7, and the title is whatever
        // the tariff directory holds for 7.
        tariffTreeId = Utils.parseInt( data.get( "tree_id" ) );
        tariffTitle = Utils.maskNull( tariffDir.getValue( tariffTreeId ) );
    }

    @Override
    protected void loadData() throws Exception
    {
        extractData();
        setDirectoryItemSelection( tariffCombo, tariffTreeId );
    }

    @Override
    protected void serializeData()
    {
        // The new map holds only tree_id, so no other key from the previous data is carried over.
        int treeId = getIdFromDirectoryCombo( tariffCombo );
        Map<String, String> data = new HashMap<String, String>();
        data.put( "tree_id", String.valueOf( treeId ) );
        setDataInHash( data );
    }
}
