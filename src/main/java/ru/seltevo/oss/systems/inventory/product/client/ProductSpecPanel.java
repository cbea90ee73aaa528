/*
 * Swing panel that lists product specifications in a filterable tree table and, in edit mode, adds
 * a form editor and a "Сортировка" dialog for reordering the specification tree by drag and drop.
 * The refresh action reads the filter fields, asks ProductService for the tree root and loads it
 * into the shared tree-table model. The reorder dialog builds a JTree from the JSON tree the
 * service returns; each node holds a ProductOrderData that is also its own drag payload.
 * TreeTransferHandler checks each drop, sends the move to the server, mirrors it in the local
 * tree, then reloads that tree and triggers the panel's refresh. The model and the service port
 * are created lazily and shared by every path through the panel.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGFilterPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

public class ProductSpecPanel extends BGUPanel {

    /**
     * Display modes; nothing in this class changes mode from MODE_EDIT, so jbInit always takes the
     * edit branch.
     */
    public static final int MODE_EDIT   = 0;
    public static final int MODE_SELECT = 1;

    /**
     * iconRoot and iconNode load the same folder icon, so root and inner nodes look alike;
     * iconFolder is the one the dialog renderer uses for type-0 entries.
     */
    private final Icon iconRoot = ClientUtils.getIcon("fugue/folder");
    private final Icon iconNode = ClientUtils.getIcon("fugue/folder");
    private final Icon iconLeaf = ClientUtils.getIcon("fugue/present");
    private final Icon iconFolder = ClientUtils.getIcon("fugue/folder-network");

    /**
     * The single flavor used both to export and to accept drags in the reorder tree; its
     * representation class is ProductOrderData, which hands itself over as the data.
     */
    private final DataFlavor[] dataFlavors =  {new DataFlavor(ProductOrderData.class, "ProductOrderData")};
    private int mode = MODE_EDIT;
    private BGEditor editor;

    private BGUTreeTable table;

    private ProductSpecFilter filter;
    private ProductService productService;
    private ProductSpecTreeTableModel model;

    /**
     * Fields initialise in declaration order, so mode already holds MODE_EDIT here and the
     * constructor receives false.
     */
    private final BGFilterPane splitPane = new BGFilterPane(mode != MODE_EDIT);

    public ProductSpecPanel(ClientContext cc) {
        super(new BorderLayout(), cc);
    }

    @Override
    protected void initActions() {
        // Filter values are read again on every refresh rather than cached, so changes typed into
        // the filter take effect on the next refresh.
        new AbstractBGUPanel.BGActionRefresh(e-> {
            // The filter component is created and installed on the first refresh, and its fields are
            // read on every refresh, so values entered earlier are applied.
            if(filter == null) {
                splitPane.setFilterComponent(filter = new ProductSpecFilter(this, getContext()));
            }
            String title = filter.mainFilter.title.getText();
            Date dateFrom = TimeUtils.convertCalendarToDate(filter.mainFilter.period.getDateCalendar1());
            Date dateTo = TimeUtils.convertCalendarToDate(filter.mainFilter.period.getDateCalendar2());
            // The whole tree is replaced from the server result for the current module, filtered
            // by title, the two period dates and the extra filter criteria.
            getProductSpecTreeTableModel().setData(getProductService().productSpecRoot(getContext().getModuleId(), dateFrom, dateTo, title, filter.getFilters()));
            // Re-expands the table, since setData rebuilds the rows and would otherwise leave the
            // tree collapsed.
            table.expandAfterUpdate();
        });
    }

    @Override
    protected void jbInit() throws Exception {
        // The table is built before the mode branch, so both layouts share the same table and the
        // same lazily created model.
        table = new BGUTreeTable(getProductSpecTreeTableModel());

        JPanel rightPanel = new JPanel(new BorderLayout());
        if(mode == MODE_EDIT) {
            editor = new BGEditor("table");

            JPanel tablePanel = new JPanel(new BorderLayout());
            tablePanel.setName("table");
            tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);

            rightPanel.add(editor, BorderLayout.CENTER);
            // The reorder button is added only in edit mode, so the drag-and-drop dialog is never
            // reachable in select mode.
            splitPane.getToolBar().add(new BGUAction("showReorderDialog","Сортировка", ClientUtils.getIcon("fugue/tree--pencil")) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    reorderTree();
                }
            });

            splitPane.setDataComponent(tablePanel);
            // The filter/table pane is registered as the editor form named "table", matching the
            // name given to tablePanel; the specification form is added after it as a second form.
            editor.addForm(splitPane, "table");

            editor.addForm(new ProductSpecForm(this, getContext()));

            add(editor, BorderLayout.CENTER);
            // Links the table to this panel for editing; the edit form itself is whatever BGEditor
            // switches to.
            BGSwingUtilites.handleEdit(table, this);
        }
        else {
            rightPanel.add(new JScrollPane(table), BorderLayout.CENTER);
            splitPane.setDataComponent(rightPanel);
            add(splitPane, BorderLayout.CENTER);
        }
    }

    /**
     * Lazily created so jbInit, the refresh action and other classes in the package get the same
     * model instance.
     */
    ProductSpecTreeTableModel getProductSpecTreeTableModel() {
        if(model == null) {
            model = new ProductSpecTreeTableModel();
        }
        return model;
    }

    ProductService getProductService() {
        if(productService == null) {
            // The port is fetched once and cached; later calls reuse it.
            productService = getContext().getPort(ProductService.class, 0);
        }

        return productService;
    }

    /**
     * Always returns 0 here.
     */
    protected int getEntitySpecId() throws Exception {
        return 0;
    }

    private void reorderTree() {
        try {
            // Loads the full specification tree for the module as nested JSON with id, title and
            // children; any failure in this method ends in the error dialog below.
            JSONObject treeJsonObject = getProductService().productSpecTree(getContext().getModuleId());

            ProductOrderData productOrderData = new ProductOrderData();
            productOrderData.id = treeJsonObject.getInt("id");
            productOrderData.title = treeJsonObject.getString("title");
            // The root is given type 0, which the renderer shows as a folder unless its id is 0,
            // in which case the root icon wins.
            productOrderData.type = 0;

            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(productOrderData);

            buildTree(rootNode, treeJsonObject);

            JTree productTree = new JTree(rootNode);
            productTree.setCellRenderer(new ProductTreeCellRender());
            productTree.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
            // Contiguous selection is allowed, but createTransferable only uses the last selected
            // node, so one node moves per drag.
            productTree.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
            productTree.setDragEnabled(true);
            // ON_OR_INSERT lets a drop land either onto a node (becoming its last child) or
            // between siblings.
            productTree.setDropMode(DropMode.ON_OR_INSERT);

            productTree.setTransferHandler(new TreeTransferHandler());

            Dimension dimension = new Dimension(1000, 600);
            JScrollPane scrollPane = new JScrollPane(productTree);

            scrollPane.setMinimumSize(dimension);
            scrollPane.setPreferredSize(dimension);

            JButton expandTreeButton = new JButton("развернуть дерево");
            expandTreeButton.addActionListener(l -> {
                // getRowCount is read again on each pass, so rows revealed by an expansion are
                // visited as well and the loop ends with the whole tree expanded.
                for(int i = 0; i < productTree.getRowCount(); i++) {
                    productTree.expandRow(i);
                }
            });

            JButton expandTreeNodeButton = new JButton("развернуть выделенную ветку");
            expandTreeNodeButton.addActionListener(l -> {
                if(!productTree.getSelectionModel().isSelectionEmpty()) {
                    // Expands the first selected row and its whole subtree: i walks rows, j tracks
                    // the subtree's last row, grown by however many rows each expansion adds.
                    // Example: selected row 2 with two collapsed children each holding one child;
                    // expanding 2 adds 2 (j=4), row 3 adds 1 (j=5), row 4 adds 0, row 5 adds 1
                    // (j=6), row 6 adds 0 and i reaches j, so the loop stops.
                    int i = productTree.getSelectionModel().getSelectionRows()[0];
                    int j = i;
                    while(true) {
                        int rowCountBefore = productTree.getRowCount();
                        productTree.expandRow(i);
                        int rowCountAfter = productTree.getRowCount();

                        j += rowCountAfter-rowCountBefore;

                        if(i == j) {
                            break;
                        }
                        else {
                            i++;
                        }
                    }
                }
            });

            JButton collapseTreeButton = new JButton("свернуть дерево");
            collapseTreeButton.addActionListener(l -> {
                // Starts at 1 so the root row stays open; each collapse hides that row's
                // descendants, so the loop in effect walks and collapses the root's direct
                // children.
                for(int i = 1; i < productTree.getRowCount(); i++) {
                    productTree.collapseRow(i);
                }
            });

            JPanel topPanel = new JPanel(new GridBagLayout());
            topPanel.add(collapseTreeButton);
            topPanel.add(expandTreeButton);
            topPanel.add(expandTreeNodeButton);
            // The glue takes all spare horizontal weight, pushing the three buttons to the left.
            topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(topPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0));
            // Only the scroll pane gets vertical weight, so it takes all extra height while the
            // button row keeps its natural height.
            panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));

            JButton[] buttons = new JButton[] {new JButton("Закрыть")};
            BGOptionPane optionPane = new BGOptionPane(panel,"Сортировка", buttons);
            final JDialog dialog = optionPane.getDialog();

            // Close only hides the dialog; the reorders already made were sent to the server at
            // each drop.
            buttons[0].addActionListener(l -> dialog.setVisible(false));

            dialog.setVisible(true);
        }
        catch(Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Recursively adds a node for each entry in "children"; a missing or empty array makes
     * treeNode a leaf. Children without productTypeId get type 1, so the renderer shows them as
     * leaf or node rather than folder.
     */
    private void buildTree(DefaultMutableTreeNode treeNode, JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("children");
        if(array != null && !array.isEmpty()) {
            for(int i = 0; i < array.length(); i++) {
                JSONObject chJsonObject = array.getJSONObject(i);

                ProductOrderData productOrderData = new ProductOrderData();
                productOrderData.id = chJsonObject.getInt("id");
                productOrderData.title = chJsonObject.getString("title");
                productOrderData.type = chJsonObject.optInt("productTypeId", 1);

                DefaultMutableTreeNode chTreeNode = new DefaultMutableTreeNode(productOrderData);

                treeNode.add(chTreeNode);

                buildTree(chTreeNode, chJsonObject);
            }
        }
    }

    /**
     * Move-only drag and drop inside the reorder tree; each accepted drop is first applied on the
     * server and only then in the local model.
     */
    class TreeTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent component) {
            Transferable transferable = null;
            // Only the last selected node is exported; if its user object is not Transferable,
            // null is returned and no drag starts.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((JTree) component).getLastSelectedPathComponent();

            if (node.getUserObject() instanceof Transferable) {
                transferable = (Transferable)node.getUserObject();
            }

            return transferable;
        }

        @Override
        public boolean importData(TransferSupport transferSupport) {
            Object transferData = null;
            try {
                // Any failure to read the payload is swallowed and leads to refusing the drop.
                transferData = transferSupport.getTransferable().getTransferData(dataFlavors[0]);
            } catch (Exception ignored) {
            }

            if(transferData == null)
                return false;

            JTree tree = (JTree) transferSupport.getComponent();
            final DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();

            int srcId = ((ProductOrderData)transferData).id;

            // Looks up the node in this tree by the dragged id, since the payload carries the data
            // object, not the tree node.
            final DefaultMutableTreeNode moveNode  = getNode(rootNode, srcId);
            JTree.DropLocation dropLocation = (JTree.DropLocation) transferSupport.getDropLocation();
            final TreePath treePath = dropLocation.getPath();

            DefaultMutableTreeNode last = (DefaultMutableTreeNode) treePath.getLastPathComponent();

            // JTree reports -1 when the drop is onto a node and an insertion index when it falls
            // between children.
            int childIndex = dropLocation.getChildIndex();
            try {
                // The server call comes first; if it throws, the local tree is left as is and the
                // error is shown, though the method still returns true.
                getProductService().productTreeReorder(srcId, ((ProductOrderData)last.getUserObject()).id, childIndex);

                if (childIndex == -1) {
                    // dropped onto a node
                    treeModel.removeNodeFromParent(moveNode);
                    // Drop onto a node appends the moved node as that node's last child.
                    last.add(moveNode);
                } else {
                    // dropped between nodes
                    if (moveNode.getParent() == last) {
                        // new location is within the same parent:
                        int srcIndex = treeModel.getIndexOfChild(moveNode.getParent(), moveNode);
                        treeModel.removeNodeFromParent(moveNode);
                        // Removing the node first shifts later siblings up, so the target index
                        // drops by one when the source was before it. Example: children A,B,C, A
                        // (index 0) dropped at index 2 between B and C: after removal B,C, insert
                        // at 1 gives B,A,C.
                        last.insert(moveNode, childIndex - ((srcIndex < childIndex) ? 1 : 0));
                    }
                    else {
                        // moved to another parent:
                        last.insert(moveNode, childIndex);
                    }
                }

                // Direct insert and add fire no model events, so the whole model is reloaded; the
                // drop path is re-expanded and the main table is refreshed to show the new order.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        treeModel.reload();
                        tree.expandPath(treePath);
                        performAction("refresh");
                    }
                });
            }
            catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            return true;
        }

        /**
         * Depth-first search by id from currentNode; returns the first match or null when no node
         * in the subtree has that id.
         */
        private DefaultMutableTreeNode getNode(DefaultMutableTreeNode currentNode, int deviceId) {
            ProductOrderData productOrderData = (ProductOrderData) currentNode.getUserObject();

            if(productOrderData.id == deviceId) {
                return currentNode;
            }

            Enumeration<TreeNode> enumeration = currentNode.children();
            while(enumeration.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                DefaultMutableTreeNode resultNode = getNode(node, deviceId);
                if(resultNode != null) {
                    return resultNode;
                }
            }

            return null;
        }

        @Override
        public boolean canImport(TransferSupport transferSupport) {
            Object transferData = null;
            try {
                transferData = transferSupport.getTransferable().getTransferData(dataFlavors[0]);
            } catch (Exception ignored) {
            }

            if(transferData == null)
                return false;

            int srcId = ((ProductOrderData)transferData).id;
            JTree.DropLocation dropLocation = (JTree.DropLocation) transferSupport.getDropLocation();
            final TreePath treePath = dropLocation.getPath();

            // The path runs from the root to the drop target, so it includes every ancestor of the
            // target.
            for (Object object : treePath.getPath()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;

                Object userObject = node.getUserObject();
                int dstId = ((ProductOrderData)userObject).id;

                if(srcId == dstId) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
        }
    }

    /**
     * Node payload for the reorder tree: getTransferData returns the object itself, so the drop
     * receives the same instance, and toString supplies the label JTree shows.
     */
    class ProductOrderData implements Transferable {
        int id;
        int type;
        String title;

        @Override
        public String toString() {
            return title;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return dataFlavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor != null && flavor.equals(dataFlavors[0]);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if(!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return this;
        }
    }

    class ProductTreeCellRender extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // The superclass sets text and selection colours; only the icon is replaced below.
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if(value instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode)value).getUserObject();

                if(userObject instanceof ProductOrderData) {
                    // Id 0 is checked first, so a type-0 entry with id 0 still gets the root icon.
                    if(((ProductOrderData) userObject).id == 0) {
                        setIcon(iconRoot);
                    }
                    else if(((ProductOrderData) userObject).type == 0) {
                        setIcon(iconFolder);
                    }
                    else if(leaf) {
                        setIcon(iconLeaf);
                    }
                    else {
                        setIcon(iconNode);
                    }
                }
            }

            return component;
        }
    }

    /**
     * Tree-table model for the main panel, keyed by its class name; the first column shows the
     * title and the root row gets a fixed label.
     */
    class ProductSpecTreeTableModel extends BGTreeTableModel<ProductSpec> {

        public ProductSpecTreeTableModel() {
            super(ProductSpecTreeTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название", ProductSpec.class, false);
            // The comment and identifier columns read the named properties of ProductSpec and are
            // left-aligned.
            addColumn("Комментарий", 100, 100, -1, "comment", false,  HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Идентификатор", 100, 150, 200, "identifier", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumnId(false);
        }

        @Override
        public Object getValue(ProductSpec val, int column) throws Exception {
            Object value = null;
            switch (column) {
                case 0:
                    // The root is matched by identity, so only the model's own root object shows
                    // the fixed "Продукты" label.
                    if(val == root) {
                        value = "Продукты";
                    }
                    else {
                        value = val.getTitle();
                    }
                    break;

                default:
                    // Columns other than the title fall back to the superclass, which handles the
                    // property-based and id columns declared in initColumns.
                    value = super.getValue(val, column);
                    break;
            }
            return value;
        }

        @Override
        public Icon getIcon(ProductSpec value) {
            // Root is checked before leafness, so an empty root still shows the root icon.
            if(value == root) {
                return iconRoot;
            }

            if(isLeaf(value)) {
                return iconLeaf;
            }
            return iconNode;
        }
    }
}
