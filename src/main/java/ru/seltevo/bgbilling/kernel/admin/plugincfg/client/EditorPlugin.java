/*
 * Builds an admin tab that lists plugins in a table, with an editor panel under it in a vertical
 * split. The refresh action reloads the table from PlugincfgService.getPlugins() and hides the
 * editor. The edit action takes the selected row's id, passes it to the editor, shows the editor
 * and makes it refresh, then resets the split sizes. The tab's first load runs the refresh action
 * from jbInit.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.common.client.table.BGTableModel;

public class EditorPlugin
    extends BGUTabPanel
{
    public static final String TAB_ID =  "pluginEditor";
    private BGUTable table;
    private PluginItemTableModel model;
    private EditorPluginPanelEditor editorPanel = new EditorPluginPanelEditor();
    private BGSplitPaneNoBorder splitPane = null;

    public EditorPlugin()
    {
        // Delegates to the main constructor with a ClientContext built from fixed arguments, so
        // the tab can be created without one from the caller.
        this( new ClientContext("admin.plugincfg", 0, 0, "") );
    }

    public EditorPlugin(ClientContext context)
    {
        super(context, TAB_ID, "Настройки плагинов" );
        // The model's class name is used as its taskId key.
        this.model = new PluginItemTableModel(PluginItemTableModel.class.getName());
        this.table = new BGUTable(model);
        JPanel tablePanel = new JPanel(new GridBagLayout());
        tablePanel.setBorder(new BGTitleBorder("Плагины"));

        tablePanel.add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5),
                        0, 0));
        // The editor's minimum and preferred heights are both 300, and the resetToPreferredSizes
        // call in the edit action uses that preferred height.
        editorPanel.setMinimumSize(new Dimension(50, 300));
        editorPanel.setPreferredSize(new Dimension(50, 300));

        // The table panel goes on top and the editor below.
        splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, tablePanel, editorPanel, 310L);
        setLayout(new GridBagLayout());
        add(splitPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5),
                        0, 0));

        // Opening a table row runs the same edit action defined in initActions.
        ClientUtils.addOpenAction(table, e -> performAction("edit"));
    }

    @Override
    protected void jbInit() throws Exception {
        performAction("refresh");
    }

    @Override
    protected void initActions() {
        new BGActionRefresh(e->{
            this.model.setData(getContext().getWebService(PlugincfgService.class).getPlugins());
            // The editor is hidden after every reload, because the plugin it showed may no longer
            // match the reloaded rows.
            this.editorPanel.setVisible(false);
        });
        new BGActionEdit( e->{
            PluginItem piCurrent = this.model.getSelectedRow();
            // With no selected row the action does nothing, and the editor keeps its current
            // state.
            if ( piCurrent != null )
            {
                // The id must be set before the editor's refresh so that the refresh loads this
                // plugin.
                this.editorPanel.setId(piCurrent.getId());
                this.editorPanel.setVisible(true);
                this.editorPanel.performAction("refresh");
                // Runs after the editor is made visible, so the divider moves to give it its
                // preferred height.
                this.splitPane.resetToPreferredSizes();
            }
        });
    }

    class PluginItemTableModel  extends BGTableModel<PluginItem>
    {
        public PluginItemTableModel(String taskId)
        {
            super(taskId);
        }

        @Override
        protected void initColumns()
        {
            // Each column reads the PluginItem property named in its fifth argument, so the GUID
            // column shows the item's name property.
            addColumn("Код", 80, 80, 80, "id", false, DecimalTableCellRenderer.INTEGER());
            addColumn("Вкл.", Boolean.class, 50, 50, 50, "enabled", false);
            addColumn("Название", 100, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("GUID", 100, 300, 500, "name", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(PluginItem pluginItem, int column) throws Exception
        {
            // Adds nothing of its own, so cell values come from the base model.
            return super.getValue(pluginItem, column);
        }
    }
}
