/*
 * Client tariff-tree node that stores one destination id, chosen from the destinations directory,
 * under key dest in its data. In the tree it shows an icon label reading Направление: plus the
 * destination title. Its editor is a panel built on first use, holding a directory combo and
 * OK/Cancel buttons. loadData fills the combo from the stored data. okPressed writes the selection
 * back through serializeData and saveData, then refreshes the label and the tree, and
 * cancelPressed reloads the stored value. XML export and import carry the whole data string in a
 * data attribute and then recurse into child nodes.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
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

/**
 * Узел с параметрами тарифа
 */
public class DestinationTariffTreeNode extends DefaultTariffTreeNode
{
    /**
     * Иконка узла
     */
    static private Icon icon = ru.seltevo.bgbilling.client.util.ClientUtils.getIcon("destination");

    /**
     * Label shown in the tree; init creates it, and updateView rewrites its text whenever data is
     * set or saved.
     */
    private JLabel view;

    /** Направление */
    private BGComboBox<IdTitle> destCombo;

    /** Справочник направлений */
    private Directory destDir;

    /** Панель редактирования */
    private JPanel propsPanel;

    /** Панель с кнопками */
    private JPanel yesNoPanel;

    /**
     * Must run before getView, getEditor or setData, because view and destDir, which the rest of
     * the class uses, are created here.
     */
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
        super.init(id, mtree, type, tree, config, parent, nodes);
        view = new JLabel(icon, SwingConstants.LEFT);
        destDir = getDirManager().getDirectory("destinations");
    }

    @Override
    public Component getView()
    {
        return view;
    }

    @Override
    public JPanel getEditor() throws Exception
    {
        // Every request for the editor reloads it from the stored data, so combo changes that were
        // never saved are discarded.
        loadData();
        return propsPanel;
    }

    protected void loadData() throws Exception
    {
        // The panel and the combo are built once, on the first load, and reused afterwards.
        if (propsPanel == null)
            createPropsPanel();

        Map<String, String> data = getDataInHash();
        // A missing or unparsable dest value falls back to 0, the id given to the -- нет -- entry.
        setDirectoryItemSelection(destCombo, Utils.parseInt(data.get("dest"), 0));
    }

    private void createPropsPanel() throws Exception
    {
        propsPanel = new JPanel();
        yesNoPanel = new JPanel();

        propsPanel.setLayout(new GridBagLayout());

        // Направление
        destCombo = new BGComboBox<>();
        buildDirectoryCombo(destDir, destCombo);
        // A placeholder with id 0 is put first so that the node can hold no destination;
        // serializeData then stores dest=0 for it.
        IdTitle di = new IdTitle();
        di.setId(0);
        di.setTitle("-- нет --");
        destCombo.insertItemAt(di, 0);
        destCombo.setSelectedIndex(0);

        propsPanel.add(new JLabel("Направление:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        propsPanel.add(destCombo,
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        // The third column holds the add panel that getDirectoryAddPanel builds for destDir and
        // destCombo.
        propsPanel.add(getDirectoryAddPanel(destDir, destCombo, true),
            new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        // Кнопки
        yesNoPanel.setLayout(new GridBagLayout());
        JButton okButton = new JButton("ОК");
        okButton.addActionListener(e -> okPressed());
        JButton canceButton = new JButton("Отмена");
        canceButton.addActionListener(e -> cancelPressed());

        yesNoPanel.add(Box.createHorizontalStrut(4),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        yesNoPanel.add(okButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        yesNoPanel.add(canceButton,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // The button row spans four columns on the second grid row, below the label, the combo and
        // the add panel.
        propsPanel.add(yesNoPanel,
            new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
    }

    private void okPressed()
    {
        try
        {
            // Order matters: the combo value is copied into the node data before saveData, and the
            // label and tree are refreshed afterwards. Any exception stops the chain before
            // stopEditing and is shown in a dialog, so the editor stays open.
            serializeData();
            saveData();
            updateView();
            tree.updateTree();
            tree.getViewableTree().stopEditing();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void cancelPressed()
    {
        try
        {
            // Cancel restores the combo from the stored data, dropping the current selection, and
            // then closes the editor.
            loadData();
            tree.getViewableTree().stopEditing();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Обновляет информацию на плашке
     */
    private void updateView()
    {
        try
        {
            Map<String, String> data = getDataInHash();
            String dest = data.get("dest");
            // A missing dest parses to 0 and is looked up in the directory like any other id.
            String destTitle = destDir.getValue(Utils.parseInt(dest, 0));
            view.setText("Направление:" + destTitle);
        } catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    protected void serializeData()
    {
        Map<String, String> data = new HashMap<>();
        IdTitle di = destCombo.getSelectedItem();
        // With no selection the dest key is left out, and loadData later reads the missing key as
        // 0.
        if (di != null)
            data.put("dest", String.valueOf(di.getId()));
        setDataInHash(data);
    }

    public void setData(String data)
    {
        super.setData(data);
        // The label is refreshed after every setData, including the one made during XML import.
        updateView();
    }

    protected JPanel getEditorPanel()
    {
        return new JPanel();
    }

    @Override
    public void serializeToXML( Element el ) throws Exception
    {
        // The whole data string goes into one attribute, which loadFromXML reads back.
        el.setAttribute( "data", getData() );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el ) throws Exception
    {
        String data = el.getAttribute( "data" );
        // A missing attribute yields an empty string from getAttribute, so the current data is
        // kept and saveData is skipped; children are loaded either way.
        if( data.length() > 0 )
        {
            setData( data );
            saveData();
        }
        loadChildsFromXML( el );
    }
}
