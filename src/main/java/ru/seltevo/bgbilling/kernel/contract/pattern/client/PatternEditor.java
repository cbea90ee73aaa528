/*
 * Top-level tab of the contract pattern editor. It hosts three sub-tabs, for patterns, number
 * generators and sequences, in a tabbed pane. The tab commands setData, newItem, editItem and
 * deleteItem are passed on as named actions to whichever sub-tab is selected, and switching
 * sub-tabs makes the newly shown one refresh.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class PatternEditor
    extends BGTabPanel
    implements AbstractTabPanel
{
    public final static String TAB_ID = "patternEditor";

    private JTabbedPane tabbedPane = new JTabbedPane();

    private PatternEditorTab patternEditorTab = new PatternEditorTab();
    private PatternSequenceTab patternSequenceTab = new PatternSequenceTab();
    private PatternGeneratorTab patternGeneratorTab = new PatternGeneratorTab();

    public PatternEditor()
    {
        super( TAB_ID, "Редактор шаблонов договоров" );
        this.module = "contract";

        try {
            // A layout failure is shown in a dialog instead of being thrown, so construction
            // carries on to the first refresh.
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // The first tab added, the patterns tab, is selected by default, so the refresh runs on
        // it.
        setData();
    }

    private void jbInit()
        throws Exception
    {
        // The order of the add calls fixes the tab order, which differs from the order in which
        // the fields are declared.
        tabbedPane.add("Шаблоны", patternEditorTab);
        tabbedPane.add("Генераторы номеров", patternGeneratorTab);
        tabbedPane.add("Последовательности", patternSequenceTab);

        // Each sub-tab is cast to BGUPanel, so every component in the pane must be one; the newly
        // selected tab is asked to run its refresh action.
        tabbedPane.addChangeListener(e -> ((BGUPanel) tabbedPane.getSelectedComponent()).performAction(null, "refresh", "refreshTab"));


        setLayout(new GridBagLayout());

        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData()
    {
        ((BGUPanel) tabbedPane.getSelectedComponent()).performAction("refresh");
    }

    @Override
    public void newItem()
    {
        ((BGUPanel) tabbedPane.getSelectedComponent()).performAction("new");
    }

    @Override
    public void editItem()
    {
        ((BGUPanel) tabbedPane.getSelectedComponent()).performAction("edit");
    }

    @Override
    public void deleteItem()
    {
        ((BGUPanel) tabbedPane.getSelectedComponent()).performAction("delete");
    }
}
