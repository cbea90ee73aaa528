/*
 * Keeps a zone map id in the node data under "map_id" and shows it as the map's title from the
 * "zone_maps" directory. init resolves that directory before any other method uses it. The editor
 * panel and the view label are created lazily. getView re-reads the data on every call, so the
 * label follows the saved value. loadData needs getEditorPanel to have run first, because mapCombo
 * is only created there. XML export writes both title and id attributes, but import reads only the
 * title, resolving it in the directory or adding it.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.zone;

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

public class ZoneMapTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon("world");

    private JLabel view;
    private JPanel editor;

    private BGComboBox<IdTitle> mapCombo;
    private Directory mapDir;

    /**
     * Both fields are filled by extractData from the current node data.
     */
    private int mapId;
    private String mapTitle;

    public ZoneMapTariffTreeNode()
    {
    }

    @Override
    public void init(int id, int mtree, String type, TariffTree treeUI, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
        super.init(id, mtree, type, treeUI, config, parent, nodes);

        mapDir = getDirManager().getDirectory("zone_maps");
    }

    @Override
    protected JPanel getEditorPanel()
        throws Exception
    {
        if (editor == null)
        {
            // editor is assigned before the combo is filled, so if buildDirectoryCombo throws,
            // later calls return this panel without rebuilding it.
            editor = new JPanel();
            mapCombo = new BGComboBox<IdTitle>();
            buildDirectoryCombo(mapDir, mapCombo);

            editor.add(new JLabel("Использовать карту зон: "));
            editor.add(mapCombo);
        }
        return editor;
    }

    @Override
    public Component getView()
        throws Exception
    {
        if (view == null)
        {
            view = new JLabel(icon, SwingConstants.LEFT);
        }

        // The data is re-extracted here instead of being cached, so each repaint shows the current
        // map title.
        extractData();

        StringBuilder sb = new StringBuilder(20);
        sb.append("Использовать карту зон: ");
        sb.append(mapTitle);
        view.setText(sb.toString());

        return view;
    }

    private void extractData()
        throws Exception
    {
        Map<String, String> data = getDataInHash();
        mapId = Utils.parseInt(data.get("map_id"));
        // maskNull is applied to the looked-up title before it is appended to the label and
        // checked for export.
        mapTitle = Utils.maskNull(mapDir.getValue(mapId));
    }

    @Override
    protected void loadData()
        throws Exception
    {
        extractData();
        setDirectoryItemSelection(mapCombo, mapId);
    }

    @Override
    protected void serializeData()
    {
        Map<String, String> data = new HashMap<String, String>();

        int mapId = getIdFromDirectoryCombo(mapCombo);
        // map_id is always written here, even for whatever id getIdFromDirectoryCombo returns when
        // nothing is selected.
        data.put("map_id", String.valueOf(mapId));

        setDataInHash(data);
    }

    @Override
    public void serializeToXML(Element el)
        throws Exception
    {
        super.serializeToXML(el);

        extractData();

        if(Utils.notEmptyString(mapTitle))
        {
            el.setAttribute("title", mapTitle);
        }
        // The id is written even when the title is empty, but loadFromXML ignores it.
        el.setAttribute("id", String.valueOf(mapId));

        serializeChildsToXML(el);
    }

    @Override
    public void loadFromXML(Element el)
        throws Exception
    {
        HashMap<String, String> data = new HashMap<String, String>(3);
        String title = el.getAttribute("title");
        // DOM getAttribute returns "" for a missing attribute, so an element with no title leaves
        // the data empty.
        if (title.length() > 0)
        {
            int id = mapDir.getCode(title);
            // Only a negative code is treated as unknown; for example, a getCode result of -1
            // leads to addValue, and its new id is stored.
            if (id < 0)
            {
                id = mapDir.addValue(title);
            }

            data.put("map_id", String.valueOf(id));
        }
        setDataInHash(data);

        // Unlike the zone node, no view refresh happens here, because getView re-reads the data
        // whenever it is called.
        saveData();

        loadChildsFromXML(el);
    }
}
