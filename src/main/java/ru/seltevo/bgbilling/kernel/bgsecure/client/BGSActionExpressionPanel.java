/*
 * Lets the user view, add, edit and delete extended actions, which are conditions attached to base
 * service actions of a chosen component. The refresh action fills the component combo box with the
 * kernel, installed modules and plugins. Choosing a component asks RoleService for its action tree
 * and shows it in a JTree. Selecting a tree node fills the table with that node's extended
 * actions, or those of a whole group's subtree. The new, edit and delete actions then reload the
 * table through the named action "loadExtensionDataList". The selected combo item supplies the
 * component id for every RoleService call, and the tree selection picks the service ids.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;

public class BGSActionExpressionPanel extends BGUPanel
{
    /**
     * Set to true only after the component list has been loaded; while it is true, refresh does
     * nothing, so later refreshes leave the combo box and tree as they are.
     */
    private boolean initActionsPanel = false;

    private ActionTree actionTree = new ActionTree();
    /**
     * Each item's key is a component id ("kernel" or a module or plugin name); that key is passed
     * as the component id to every RoleService call in this panel.
     */
    private BGUComboBox<KeyValue> components = new BGUComboBox<KeyValue>();

    /**
     * Holds the extended actions listed for the current tree selection; it is replaced wholesale
     * by "loadExtensionDataList".
     */
    private ActionExpressionDataTableModel tableModel = new ActionExpressionDataTableModel();

    /* (non-Javadoc)
     * @see ru.seltevo.common.client.AbstractBGUPanel#jbInit()
     */
    @Override
    protected void jbInit() throws Exception
    {
        // The tree panel goes on the left and the extended-action table on the right.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getActionTreePanel(), getActionTablePanel(), 400L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private JPanel getActionTreePanel()
    {
        actionTree.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        // Every selection change reloads the table; JTree.setModel clears the selection, so
        // rebuilding the tree for a new component also fires this and empties the table.
        actionTree.addTreeSelectionListener(e->performAction("loadExtensionDataList"));

        components.addItemListener(e->{
            // An item change fires a DESELECTED event for the old item and a SELECTED event for
            // the new one; reacting only to SELECTED rebuilds the tree once per change.
            if(e.getStateChange() == ItemEvent.SELECTED) {
                performAction("onComponentChage");
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Компонент:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
        panel.add(components, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 3), 0, 0));
        panel.add(new JLabel("Базовые действия:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 0), 0, 0));
        panel.add(new JScrollPane(actionTree), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getActionTablePanel()
    {
        BGUTable table = new BGUTable( tableModel );
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(table, this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Расширенные действия:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    /* (non-Javadoc)
     * @see ru.seltevo.common.client.AbstractBGUPanel#initActions()
     */
    @Override
    protected void initActions() {
        // The body runs inside Async.of and is skipped once initActionsPanel is true.
        new BGActionRefresh(e -> {
            if(!initActionsPanel) {
                Async.of(() -> {
                    ModuleService moduleService = getContext().getWebService(ModuleService.class, 0);
                    List<KeyValue> componentItems = new ArrayList<>();
                    // The kernel is added first, then modules, then plugins; each label is the
                    // title with the type in brackets, e.g. title "Dialup" and type "module" give
                    // "Dialup [module]".
                    componentItems.add(new KeyValue("kernel", "Ядро"));
                    moduleService.installedModuleList().forEach(module -> {
                        componentItems.add(new KeyValue(module.getName(), module.getTitle() + " [" + module.getType() + "]"));
                    });
                    moduleService.installedPluginList().forEach(plugin -> {
                        componentItems.add(new KeyValue(plugin.getName(), plugin.getTitle() + " [" + plugin.getType() + "]"));
                    });
                    components.setData(componentItems);
                    // The tree must be built after setData, because onComponentChage reads the
                    // combo box's current selection.
                    performAction("onComponentChage");
                    // The flag is set last, so a failure while loading leaves it false and a later
                    // refresh retries.
                    initActionsPanel = true;

                });
            }
        });

        // A new extended action needs a selected tree node whose service id is nonzero; group
        // nodes carry id 0 and are refused with the same message as an empty selection.
        new BGActionNew( e -> {
            TreePath treePath = actionTree.getSelectionPath();
            if (treePath == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите базовое действие");
                return;
            }

            // The cast holds because buildTree creates every node from an ActionData.
            ActionData actionData = (ActionData) ((DefaultMutableTreeNode)treePath.getLastPathComponent()).getUserObject();
            if (actionData.getServiceId() == 0) {
                ClientUtils.showErrorMessageDialog("Выберите базовое действие");
                return;
            }

            // The new record gets no id here, and the editor reloads from the server only when the
            // id is positive. Service fields are copied from the node, and the title gets the
            // suffix " + условие".
            ActionExpressionData actionExpressionData = new ActionExpressionData();
            actionExpressionData.setTitle(actionData.getTitle() + " + условие");
            actionExpressionData.setComponentId(components.getSelectedItem().getKey());
            actionExpressionData.setServiceId(actionData.getServiceId());
            actionExpressionData.setServiceName(actionData.getServiceName());
            actionExpressionData.setServiceOperation(actionData.getServiceOperation());

            new ActionExpressionDataEditor("Редактор", actionExpressionData).open();
        });

        new BGActionEdit( e -> showEditDialog(tableModel, ActionExpressionDataEditor.class, "Редактор расширенного действия"));

        // Deletes the selected row by id on the server after confirmation, then reloads the table
        // for the tree node that is still selected.
        new BGActionDelete( e -> {
            ActionExpressionData expressionData = tableModel.getSelectedRow();
            if(expressionData == null) {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                return;
            }

            if (ClientUtils.confirmDelete(expressionData)) {
                getContext().getWebService(RoleService.class, 0).actionExpressionDataDelete(expressionData.getId());
                performAction("loadExtensionDataList");
            }
        });

        // Fetches the root ActionData of the selected component and mirrors its whole child
        // hierarchy into tree nodes before installing a new model.
        new BGDefaultAction("onComponentChage", "", e->{
            KeyValue component = components.getSelectedItem();
            ActionData actionData = getContext().getWebService(RoleService.class, 0).actionDataRoot(component.getKey());

            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(actionData);
            buildTree(rootNode);
            actionTree.setModel(new DefaultTreeModel(rootNode));
        });

        new BGDefaultAction("loadExtensionDataList", "", e->{
            // Starts as an empty list, so with no tree selection, or with a node that does not
            // hold an ActionData, the table is cleared.
            List<ActionExpressionData> data = new ArrayList<>();
            TreePath treePath = actionTree.getSelectionPath();
            if (treePath != null) {
                DefaultMutableTreeNode treeNode = ( DefaultMutableTreeNode ) treePath.getLastPathComponent();
                Object userObject = treeNode.getUserObject();
                if (userObject instanceof ActionData) {
                    ActionData actionData = (ActionData) userObject;
                    // A leaf with service id 7 queries with the list [7].
                    if (actionData.getServiceId() > 0) {
                        data = getContext().getWebService(RoleService.class, 0).actionExpressionDataList(
                                components.getSelectedItem().getKey(), Arrays.asList(actionData.getServiceId()));
                    } else {
                        // a group node: collect the ids of the whole subtree
                        List<Integer> serviceIds = new ArrayList<>();
                        // For a group with id 0 whose children have ids 3 and 5, the query list is
                        // [0, 3, 5]; the group's own id is included.
                        buildServiceIds(actionData, serviceIds);

                        data = getContext().getWebService(RoleService.class, 0).actionExpressionDataList(
                                components.getSelectedItem().getKey(), serviceIds);
                    }
                }
            }
            tableModel.setData(data);
        });
    }

    /**
     * Walks the subtree depth first and adds each node's id before its children's, so the parent
     * comes first; a null children list makes the node a leaf.
     */
    private void buildServiceIds(ActionData actionData, List<Integer> serviceIds) {
        serviceIds.add(actionData.getServiceId());
        Optional.ofNullable(actionData.getChildren()).ifPresent(children->{children.forEach(child->buildServiceIds(child, serviceIds));});
    }

    /**
     * Recursively adds one tree node per child ActionData; a null children list leaves the node
     * without children.
     */
    private void buildTree(DefaultMutableTreeNode parentNode)
    {
        ActionData parentActionData = (ActionData)parentNode.getUserObject();
        List<ActionData> actionDatas = parentActionData.getChildren();
        if (actionDatas != null)
        {
            for (ActionData actionData : actionDatas)
            {
                DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(actionData);
                parentNode.add(treeNode);
                buildTree(treeNode);
            }
        }
    }

    /**
     * Table model with an id column, a title column and a condition column; the strings "title"
     * and "serviceExpression" name the bean fields each column shows.
     */
    class ActionExpressionDataTableModel extends BGTableModel<ActionExpressionData>
    {
        public ActionExpressionDataTableModel() {super(ActionExpressionDataTableModel.class.getName());}

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Название", 300, 400, 800, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Условние", 200, 300, -1, "serviceExpression", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Dialog for creating or changing one ActionExpressionData. Only the title and the condition
     * can be edited; the component, service id, service name and operation are shown read-only.
     */
    public class ActionExpressionDataEditor extends BGEditorDialog<ActionExpressionData>
    {
        /**
         * Font for the read-only fields: bold and 1.2 times the normal text-field size.
         */
        private Font font;
        /**
         * Background of an ordinary text field, put on the read-only fields so they keep the
         * editable look even though setEditable(false) is set on them.
         */
        private Color bgColor;

        private BGTextField title = new BGTextField(50);
        private BGTextField componentName = new BGTextField(30);
        private BGTextField serviceId = new BGTextField(10);
        private BGTextField serviceName = new BGTextField(50);
        private BGTextField serviceOperation = new BGTextField(50);
        private BGTextField serviceExpression = new BGTextField(50);

        public ActionExpressionDataEditor(String title, ActionExpressionData data)
        {
            super(title, data);

            BGTextField bgTextField = new BGTextField();
            bgColor = bgTextField.getBackground();
            font = bgTextField.getFont();
            // The size is scaled after making the font bold, e.g. a 12-point field font becomes
            // bold 14.4 points.
            font = font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.2f);
        }

        @Override
        public void doDialogPanel()
        {
            // Title and condition are the only fields left editable.
            title.setHorizontalAlignment(SwingConstants.CENTER);
            serviceExpression.setHorizontalAlignment(SwingConstants.CENTER);

            serviceName.setHorizontalAlignment(SwingConstants.CENTER);
            serviceName.setEditable(false);
            serviceName.setBackground(bgColor);
            serviceName.setFont(font);

            serviceOperation.setHorizontalAlignment(SwingConstants.CENTER);
            serviceOperation.setEditable(false);
            serviceOperation.setBackground(bgColor);
            serviceOperation.setFont(font);

            // The component-and-id row comes first, then service, operation, title and condition,
            // each label placed above its field.
            panel.add(getComponentActionIdPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Сервис:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Операция:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceOperation, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Условие:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceExpression, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));


            // an existing record is reloaded from the server before editing
            if(data.getId() > 0) {
                tryCall(()-> {
                    data = BGSActionExpressionPanel.this.getContext().getWebService(RoleService.class, 0).actionExpressionDataGet(data.getId());
                });
            }

            // The fields are filled after the optional reload, so an existing record shows the
            // server's copy.
            title.setText(data.getTitle());
            componentName.setText(data.getComponentId());
            serviceId.setText(String.valueOf(data.getServiceId()));
            serviceName.setText(data.getServiceName());
            serviceOperation.setText(data.getServiceOperation());
            serviceExpression.setText(data.getServiceExpression());
        }

        /**
         * Rejects an empty title or condition before any server call and returns false. Otherwise
         * it copies only those two fields into data and sends the whole record to
         * actionExpressionDataUpdate. That one call serves both new and existing records, and the
         * table is then reloaded.
         */
        @Override
        public boolean doApply() throws Exception
        {
            if (Utils.isEmptyString(title.getText()))
            {
                ClientUtils.showErrorMessageDialog("Введите название");
                return false;
            }

            if (Utils.isEmptyString(serviceExpression.getText()))
            {
                ClientUtils.showErrorMessageDialog("Введите условие");
                return false;
            }

            // The other fields of data are never read back from the form, so the prefilled service
            // and component values are sent unchanged.
            data.setTitle( title.getText() );
            data.setServiceExpression( serviceExpression.getText() );

            return tryCallBoolean(()->{
                BGSActionExpressionPanel.this.getContext().getWebService(RoleService.class, 0).actionExpressionDataUpdate(data);
                BGSActionExpressionPanel.this.performAction("loadExtensionDataList");
            });
        }

        /**
         * Puts the component name and service id on one row. Only the component field has a
         * horizontal weight, so it takes any extra width.
         */
        private JPanel getComponentActionIdPanel()
        {
            componentName.setHorizontalAlignment(SwingConstants.CENTER);
            componentName.setEditable(false);
            componentName.setBackground(bgColor);
            componentName.setFont(font);

            serviceId.setHorizontalAlignment(SwingConstants.CENTER);
            serviceId.setEditable(false);
            serviceId.setBackground(bgColor);
            serviceId.setFont(font);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Компонент:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(componentName, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(new JLabel("ID#:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
            panel.add(serviceId, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            return panel;
        }
    }

    /**
     * Single selection keeps getSelectionPath to at most one node. The root is shown because it is
     * the ActionData returned for the whole component and can be selected as a group.
     */
    class ActionTree extends JTree
    {
        public ActionTree()
        {
            setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            setRootVisible(true);
            setShowsRootHandles(true);
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setCellRenderer(new ActionTreeCellRenderer());
        }
    }

    /**
     * Shows each action's title and appends the service id when it is positive, e.g. title
     * "Create" with id 12 becomes "Create [ID#12]". Groups with id 0 show only the title.
     */
    class ActionTreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Nodes that do not hold an ActionData keep the default text set by the superclass.
            Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
            if (userObject instanceof ActionData)
            {
                ActionData actionData = (ActionData)userObject;
                setText(actionData.getTitle() + (actionData.getServiceId() > 0 ? " [ID#" + actionData.getServiceId() + "]" : ""));
            }
            return component;
        }
    }
}
