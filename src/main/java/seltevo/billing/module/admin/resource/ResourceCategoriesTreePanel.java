/*
 * Shows resource categories as a tree table loaded from the server action actionPrefix+"Table",
 * and drives an attached editor for creating, editing and deleting them. Subclasses fill
 * actionPrefix, editorPanel and currentId in init(), which the constructor calls before building
 * the tree. editMode decides whether a comment column appears. Each reload remembers the selected
 * node, rebuilds the model from the //data element, expands every branch and reselects the same
 * id. Hiding the editor panel triggers a reload, and so does a successful delete, keeping the tree
 * in step with server changes.
 */
package seltevo.billing.module.admin.resource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.common.table.tree.TreeNode;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель управления данными в виде дерева.
 */
public abstract class ResourceCategoriesTreePanel extends BGPanel {
        
    /**
     * Joined with "Table" and "Delete" to name the server actions.
     */
    protected String actionPrefix;
    /**
     * Passed to the model on every load.
     */
    protected String currentId;
    private DefaultTreeTableModel<DataTreeNode> model;
    private JTreeTable dataTree;
    /**
     * Must be assigned in init(), because jbInit adds it to the layout and registers a listener on
     * it.
     */
    protected CategoryEditor editorPanel;
    protected boolean editMode;

    /**
     * init() runs inside this constructor, before a subclass's own field initializers, so it
     * should set the fields declared here rather than rely on fields of the subclass.
     */
    public ResourceCategoriesTreePanel(boolean editMode) {
        this.editMode = editMode;
        init();
        jbInit();
    }
    
    protected abstract void init();

    private void jbInit() {
        DataTreeNode root = new DataTreeNode();
        root.title = "Все категории";
        // Turns each XML element into a node: the id is parsed with -1 given as the fallback, and
        // title and comment come from the attributes of the same names.
        DefaultTreeTableModel.GetTreeNodeFromElement<DataTreeNode> parser =
                new DefaultTreeTableModel.GetTreeNodeFromElement<DataTreeNode>() {
                    @Override
                    public DataTreeNode getFromElement(Element el) {
                        DataTreeNode result = new DataTreeNode();
                        result.id = Utils.parseInt(el.getAttribute("id"), -1);
                        result.title = el.getAttribute("title");
                        result.comment = el.getAttribute("comment");
                        result.loaded = true;
                        return result;
                    }
                };
        // With editMode the model has two columns, category and comment; otherwise it has only the
        // category column. These match DataTreeNode.getValueAt indexes 0 and 1.
        if (editMode) {
            model = new DefaultTreeTableModel<>(
                    root,
                    new String[] {"Категория", "Комментарий"},
                    new Class[] {TreeTableModel.class, String.class},
                    parser);
        } else {
            model = new DefaultTreeTableModel<>(
                    root,
                    new String[] {"Категория"},
                    new Class[] {TreeTableModel.class},
                    parser);
        }
        dataTree = new JTreeTable(model);
        setLayout(new GridBagLayout());
        add(new JScrollPane(dataTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The editor starts hidden and is shown by editItem or newItem; when it is hidden again,
        // the listener below reloads the tree.
        this.editorPanel.setVisible(false);
        this.editorPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                setData();
            }
        });
        // The root path is selected up front, so the whole tree is the initial selection.
        dataTree.getTree().setSelectionPath(new TreePath(root));
        ClientUtils.addShowCodeListener(dataTree, model);
    }

    @Override
    public void init(String module, int mid) {
        // The editor gets the same module and mid as this panel.
        super.init(module, mid);
        this.editorPanel.init(module, mid);
    }

    @Override
    public void setData() {
        // Taken before the reload so the same id can be reselected after the model is rebuilt.
        DataTreeNode selectedNode = model.getSelectedNode();
        Request request = new Request();
        request.setModule(module);
        request.setAction(actionPrefix + "Table");
        // The module id goes as a "mid" attribute here, while deleteItem uses setModuleId.
        request.setAttribute("mid", getModuleId());
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            trySetDocument(doc);
        }
        // Reselection is by id; if that id no longer exists, setSelectedId selects nothing.
        if (selectedNode!=null) {
            setSelectedId(selectedNode.id);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDocument(Document doc) throws Exception {
        if (ClientUtils.checkStatus(doc)) {
            Node info = XMLUtils.selectNode(doc, "//data");
            // Loaded only when the status check passes, so a failed response leaves the current
            // tree in place.
            model.load(info, currentId, true);
            expandNode(dataTree.getTree(), (TreeNode<DataTreeNode>) model.getRoot());
        }
    }

    /**
     * Depth-first: each non-leaf child is expanded and then descended into, so every branch below
     * start ends expanded. Leaves are skipped because they have nothing to open.
     */
    private static void expandNode(JTree tree, TreeNode<?> start) {
        if(start.child != null){
            for(TreeNode<?> n : start.child){
                if(!n.isLeaf()){
                    TreePath tp = new TreePath(n.getPath());
                    tree.expandPath(tp);
                    expandNode(tree, n);
                }
            }
        }
    }

    @Override
    public void editItem() {
        DataTreeNode node = model.getSelectedNode();
        if (node==null) {
            ClientUtils.showErrorMessageDialog("Выберите категорию для редактирования");
            return;
        }

        // Loads the editor for the selected node's id before showing it.
        editorPanel.setId(node.id);
        editorPanel.trySetData();
        editorPanel.setVisible(true);
    }

    @Override
    public void newItem() {
        DataTreeNode node = model.getSelectedNode();
        if (node==null) {
            ClientUtils.showErrorMessageDialog("Выберите родительскую категорию");
            return;
        }

        // Id 0 with the selected node as parent sets the editor up for a new child category.
        editorPanel.setId(0);
        editorPanel.setParentId(node.id);
        editorPanel.trySetData();
        editorPanel.setVisible(true);
    }

    @Override
    public void deleteItem() {
        DataTreeNode node = model.getSelectedNode();
        // A missing selection or a node with id 0 is refused, and a node with children is refused
        // next, so only leaf categories can be removed, and only after confirmation.
        if (node==null || 0==node.id) {
            ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
            return;
        }
        if (node.getChildCount()>0) {
            ClientUtils.showErrorMessageDialog("Удаление невозможно");
            return;
        }
        if (!ClientUtils.confirmDelete(node.title)) {
            return;
        }
        Request request = new Request();
        request.setModule(module);
        request.setAction(actionPrefix + "Delete");
        request.setModuleId(getModuleId());
        request.setAttribute("id", String.valueOf(node.id));
        // The tree reloads only when the server reports success.
        if (ClientUtils.checkStatus(getDocument(request))) {
            setData();
        }
    }

    /**
     * Returns the selected node's id as text, or null when no node is selected.
     */
    public String getSelectedId() {
        String result = null;
        DataTreeNode node = model.getSelectedNode();
        if (node!=null) {
            result = String.valueOf(node.id);
        }
        return result;
    }

    /**
     * Checks the root first, then searches below it. When a match is found, the full path from the
     * root is selected; an unknown id leaves the selection unchanged.
     */
    public void setSelectedId(int id) {
        DataTreeNode root = model.getRoot();
        DataTreeNode selectedNode = null;
        if (root.id == id){
            selectedNode = root;
        } else {
            selectedNode = getSelectedNode(root, id);
        }
        if (selectedNode!=null) {
            dataTree.getTree().setSelectionPath(new TreePath(model.getPathToRoot(selectedNode)));
        }
    }
    
    @SuppressWarnings("unchecked")
    private DataTreeNode getSelectedNode(DataTreeNode node, int id){
        int childs = node.getChildCount();
        for(int i = 0; i < childs; i++){
            if(node.getChild(i).id == id)
                return node.getChild(i);
            if(node.getChild(i).getChildCount() > 0){
                DataTreeNode subnode = getSelectedNode(node.getChild(i), id);
                if(subnode != null)
                    return subnode;
            }
        }
        return null;
    }

    private static class DataTreeNode extends TreeNode<DataTreeNode> {

        /**
         * Shared by all nodes; getIcon picks the folder icon for nodes with children and the leaf
         * icon otherwise.
         */
        protected static final Icon folderIcon = ClientUtils.getIcon("node.png");
        protected static final Icon leafIcon = ClientUtils.getIcon("leaf.png");
        private String title;
        private String comment;

        @Override
        public Object getValueAt(int column) {
            // Column 0 is the title and column 1 the comment; any other index gives null.
            switch (column) {
                case 0:
                    return title;
                case 1:
                    return comment;
                default:
                    return null;
            }
        }

        @Override
        public Icon getIcon() {
            if (getChildCount() <= 0)
                return leafIcon;
            else
                return folderIcon;
        }
    }

    public JTreeTable getTree() {
        return dataTree;
    }
}
