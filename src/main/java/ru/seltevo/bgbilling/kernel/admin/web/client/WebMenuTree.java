/*
 * Edits a web menu that is stored as an XML string, shown as a Swing tree with a drag-and-drop
 * transfer handler and a right-click popup menu. setData parses the string and builds one tree
 * node per element, each wrapping its DOM element in a WebMenuUserObject. The popup's add and
 * delete actions insert or remove tree nodes next to the selected node. After each edit,
 * fireDataChange rebuilds a new document from the tree, stores its serialization in outData and
 * fires a property change against inData. The popup exists only after initPopupMenu has run, so
 * that call must come before any right-click reaches the mouse listener.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WebMenuTree
        extends JTree
        implements Autoscroll {
    /**
     * Pixel width of the edge band used both for the autoscroll insets and for the scroll-up test
     * in autoscroll.
     */
    private int margin = 12;
    /**
     * inData is the string last passed to setData and is the old value of every property change
     * fired here. outData is the latest serialization and equals inData until the first edit.
     */
    private String inData = null, outData = null;
    private JPopupMenu popupMenu = null;
    /**
     * Maps a key of the form moduleName_moduleId_action to its source item. initPopupMenu rebuilds
     * it, buildPopupMenu fills it, and the add actions read it; an item with a repeated key
     * replaces the earlier one.
     */
    Map<String, WebMenuModuleItem> webMenuItemMap = null;

    public WebMenuTree() {
        super();

        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        setRootVisible(true);
        setShowsRootHandles(true);

        // Every action here reads getSelectionPath, so at most one node may be selected.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        setDragEnabled(true);
        // Drops may land on a node or between nodes; WebMenuTransferHandler performs the transfer
        // itself.
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new WebMenuTransferHandler());

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // The popup opens only when the right-click falls inside the bounds of the
                // selected row. It is placed one pixel below that row, at the click's x position.
                if (event.getButton() == MouseEvent.BUTTON3) {
                    TreePath treePath = getSelectionPath();
                    if (treePath != null) {
                        Point p = event.getPoint();
                        Rectangle b = getPathBounds(treePath);
                        if (b.contains(p)) {
                            popupMenu.show(event.getComponent(), p.x, b.y + b.height + 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Re-parses inData, which discards every edit and also resets outData to inData.
     */
    public void reset() {
        setData(inData);
    }

    /**
     * A null or blank string gives an empty document, and a document without a root element gets a
     * root "group" element with a default title. Any parse or build exception is shown in an error
     * dialog rather than thrown.
     */
    public void setData(String doc) {
        try {
            outData = doc;
            inData = doc;

            Document webMenuItemDoc = null;
            if (!Utils.isBlankString(doc)) {
                webMenuItemDoc = XMLUtils.parseDocument(new InputSource(new StringReader(doc)));
            } else {
                webMenuItemDoc = XMLUtils.newDocument();
            }
            Element rootElement = webMenuItemDoc.getDocumentElement();
            if (rootElement == null) {
                rootElement = webMenuItemDoc.createElement("group");
                webMenuItemDoc.appendChild(rootElement);
                rootElement.setAttribute("title", "Корневой элемент");
            }

            DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(
                    new WebMenuUserObject(rootElement)
            );
            DefaultTreeModel model = new DefaultTreeModel(rootTreeNode);

            // The whole node tree is built before setModel, so the view is attached to a complete
            // model once.
            buildTreeNodes(model, rootElement, rootTreeNode);

            setModel(model);

            // getNextNode walks in preorder starting after the root. Expanding each path opens
            // every group; expanding a leaf path has no effect.
            for (DefaultMutableTreeNode node = rootTreeNode.getNextNode(); node != null; node = node.getNextNode()) {
                expandPath(new TreePath(node.getPath()));
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Mirrors the element hierarchy recursively using the elements XMLUtils.selectElements returns
     * for "*". The running index keeps the children in document order. Each node holds the parsed
     * element itself, so attribute changes made on that element are seen later by fireDataChange.
     */
    private void buildTreeNodes(DefaultTreeModel model, Element parentElement, DefaultMutableTreeNode parentTreeNode)
            throws Exception {
        int index = 0;
        for (Element element : XMLUtils.selectElements(parentElement, "*")) {
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(
                    new WebMenuUserObject(element)
            );
            model.insertNodeInto(
                    treeNode,
                    parentTreeNode,
                    index++
            );
            buildTreeNodes(model, element, treeNode);
        }
    }

    /**
     * Kernel items are flattened into one submenu, while module and plugin items get one submenu
     * per module title. The fixed entries for group, link and assistant follow, and the top level
     * also holds a delete entry.
     */
    public void initPopupMenu(WebMenuModuleItem[] kernelItems,
                              WebMenuModuleItem[] moduleItems,
                              WebMenuModuleItem[] pluginItems) throws Exception {

        webMenuItemMap = new HashMap<>();

        // The action command carries the map key or prefix set by buildPopupMenu, so one listener
        // serves every generated item.
        final ActionListener actionListener = e -> addMenuItem(e.getActionCommand());
        final ActionListener addAllActionListener = e -> addAllMenuItem(e.getActionCommand());

        JMenu addMenu = new JMenu("Добавить");
        buildPopupMenu(addMenu, kernelItems, "Элементы меню (ядро)", actionListener, addAllActionListener, true);
        buildPopupMenu(addMenu, moduleItems, "Элементы меню (модули)", actionListener, addAllActionListener, false);
        buildPopupMenu(addMenu, pluginItems, "Элементы меню (плагины)", actionListener, addAllActionListener, false);
        addMenu.add("Элемент меню - Группа").addActionListener(e -> addGroupMenuItem());

        addMenu.add("Элемент меню - Ссылка (URL)").addActionListener(e -> addLinkMenuItem());
        addMenu.add("Элемент меню - Помощник (мастер)").addActionListener(e -> addAssistantMasterMenuItem());

        popupMenu = new JPopupMenu();
        popupMenu.add(addMenu);
        // Delete refuses the root and any node with children, so a group must be emptied before it
        // can be removed. The change event fires whenever a node is selected, even if the delete
        // was refused.
        popupMenu.add("Удалить").addActionListener(e -> {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                    if (menuItemTreeNode.isRoot()) {
                        ClientUtils.showErrorMessageDialog("Корневой элемент удалить нельзя.");
                    } else if (!menuItemTreeNode.isLeaf()) {
                        ClientUtils.showErrorMessageDialog(
                                "Удалить нельзя, т.к. узел содержит дочерние узлы, удалите сначала их."
                        );
                    } else {
                        ((DefaultTreeModel) getModel()).removeNodeFromParent(menuItemTreeNode);
                    }
                }
                this.fireDataChange("deleteData");
            }
        });
    }

    /**
     * The first item seen for each module title opens a menu. That menu is the shared group menu
     * for kernel items, otherwise a new submenu. A separator and an "add all" entry are appended
     * to it, the entry's command being that first item's moduleName_moduleId. An empty array still
     * adds an empty group submenu.
     */
    private void buildPopupMenu(JMenu parentMenu, WebMenuModuleItem[] items,
                                String menuItemTitle,
                                ActionListener listener,
                                ActionListener allListener,
                                boolean itemsInGroupPopupMenu) {
        Map<String, JMenu> popups = new HashMap<>();

        JMenu groupPopupMenu = new JMenu(menuItemTitle);

        for (WebMenuModuleItem item : items) {
            String moduleTitle = item.getModuleTitle();

            JMenu menu = popups.get(moduleTitle);
            if (menu == null) {
                menu = itemsInGroupPopupMenu ? groupPopupMenu : new JMenu(moduleTitle);
                menu.addSeparator();

                JMenuItem addAllJMenuItem = new JMenuItem("Добавить все элементы");
                addAllJMenuItem.setActionCommand(item.getModuleName() + "_" + item.getModuleId());
                addAllJMenuItem.addActionListener(allListener);
                menu.add(addAllJMenuItem);

                if (!itemsInGroupPopupMenu) {
                    groupPopupMenu.add(menu);
                }

                popups.put(moduleTitle, menu);
            }

            // This key is used both as the action command and as the map key, so addAllMenuItem
            // can select keys by the prefix built above.
            String key = item.getModuleName() + "_" + item.getModuleId() + "_" + item.getAction();

            JMenuItem menuItem = new JMenuItem(item.getTitle());
            menuItem.setActionCommand(key);
            menuItem.addActionListener(listener);
            // Inserting at count minus 2 keeps the separator and "add all" last. For example,
            // [sep, all] takes the first item at 0, and [A, sep, all] takes the second at 1. In
            // the shared kernel menu, each later module's items land between the previous "add
            // all" and that module's own separator.
            menu.insert(menuItem, menu.getItemCount() - 2);

            webMenuItemMap.put(key, item);
        }

        parentMenu.add(groupPopupMenu);
    }

    /**
     * Builds a detached item element from the mapped entry. A key missing from the map leaves the
     * entry null, and the resulting exception is shown in the error dialog.
     */
    private void addMenuItem(String key) {
        try {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {
                    WebMenuModuleItem webMenuModuleItem = webMenuItemMap.get(key);

                    Element itemElement = XMLUtils.newDocument().createElement("item");
                    itemElement.setAttribute("title", webMenuModuleItem.getTitle());
                    itemElement.setAttribute("action", webMenuModuleItem.getAction());
                    itemElement.setAttribute("moduleName", webMenuModuleItem.getModuleName());
                    itemElement.setAttribute("moduleTitle", webMenuModuleItem.getModuleTitle());
                    itemElement.setAttribute("moduleId", String.valueOf(webMenuModuleItem.getModuleId()));
                    // An empty CSS class falls back to moduleName followed by moduleId, e.g.
                    // "inet" and 5 give "inet5".
                    itemElement.setAttribute(
                            "cssClass",
                            Utils.isEmptyString(webMenuModuleItem.getCssClass())
                                    ? webMenuModuleItem.getModuleName() +
                                    webMenuModuleItem.getModuleId()
                                    : webMenuModuleItem.getCssClass()
                    );
                    itemElement.setAttribute("icon", webMenuModuleItem.getIcon());

                    DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode(new WebMenuUserObject(itemElement));

                    DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                    Object userObject = menuItemTreeNode.getUserObject();
                    if (userObject instanceof WebMenuUserObject) {
                        DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();

                        // When the selection is an item, the new node becomes its next sibling;
                        // otherwise (a group or the root) it becomes the group's first child.
                        if (((WebMenuUserObject) userObject).getElement().getNodeName().equals("item")) {
                            defaultTreeModel.insertNodeInto(
                                    newMenuItemTreeNode,
                                    (DefaultMutableTreeNode) menuItemTreeNode.getParent(),
                                    ((DefaultMutableTreeNode) menuItemTreeNode.getParent()).getIndex(menuItemTreeNode) + 1
                            );
                        } else {
                            defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);
                        }

                        // Expands and scrolls to the node that was selected, not the new node,
                        // which still makes the new node visible in both placement cases.
                        expandPath(new TreePath(menuItemTreeNode.getPath()));
                        scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                    }
                }
                this.fireDataChange("changeData");
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Adds every mapped item whose key begins with the module prefix. HashMap iteration order is
     * unspecified, and each new node goes to the same position, so the resulting order is the
     * reverse of the iteration order. Unlike single adds, these elements get no cssClass or icon.
     */
    private void addAllMenuItem(String prefix) {
        try {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {
                    for (String key : webMenuItemMap.keySet()) {
                        // The separator after the prefix keeps modules whose id starts with the
                        // same digits apart, e.g. prefix "m_1" does not match keys from "m_12".
                        if (key.startsWith(prefix + "_")) {
                            WebMenuModuleItem webMenuModuleItem = webMenuItemMap.get(key);

                            Element itemElement = XMLUtils.newDocument().createElement("item");
                            itemElement.setAttribute("title", webMenuModuleItem.getTitle());
                            itemElement.setAttribute("action", webMenuModuleItem.getAction());
                            itemElement.setAttribute("moduleName", webMenuModuleItem.getModuleName());
                            itemElement.setAttribute("moduleTitle", webMenuModuleItem.getModuleTitle());
                            itemElement.setAttribute("moduleId", String.valueOf(webMenuModuleItem.getModuleId()));

                            DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode(new WebMenuUserObject(itemElement));

                            DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                            Object userObject = menuItemTreeNode.getUserObject();
                            if (userObject instanceof WebMenuUserObject) {
                                DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();

                                if (((WebMenuUserObject) userObject).getElement().getNodeName().equals("item")) {
                                    defaultTreeModel.insertNodeInto(
                                            newMenuItemTreeNode,
                                            (DefaultMutableTreeNode) menuItemTreeNode.getParent(),
                                            ((DefaultMutableTreeNode) menuItemTreeNode.getParent()).getIndex(menuItemTreeNode) + 1
                                    );
                                } else {
                                    defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);
                                }

                                expandPath(new TreePath(menuItemTreeNode.getPath()));
                                scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                            }
                        }
                    }
                }
                // One change event covers the whole batch.
                this.fireDataChange("changeData");
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Shared placement for prebuilt elements, using the same sibling-or-first-child rule as the
     * other adds. Exceptions propagate to the caller, which reports them.
     */
    private void addMenuItem(Element itemElement)
            throws Exception {
        TreePath treePath = getSelectionPath();
        if (treePath != null) {
            Object selectedObject = treePath.getLastPathComponent();
            if (selectedObject instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode(new WebMenuUserObject(itemElement));

                DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                Object userObject = menuItemTreeNode.getUserObject();

                DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
                if (userObject instanceof WebMenuUserObject) {
                    if (((WebMenuUserObject) userObject).getElement().getNodeName().equals("item")) {
                        defaultTreeModel.insertNodeInto(
                                newMenuItemTreeNode,
                                (DefaultMutableTreeNode) menuItemTreeNode.getParent(),
                                ((DefaultMutableTreeNode) menuItemTreeNode.getParent()).getIndex(menuItemTreeNode) + 1
                        );
                    } else {
                        defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);
                    }

                    expandPath(new TreePath(menuItemTreeNode.getPath()));
                    scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                }
            }
            this.fireDataChange("changeData");
        }
    }

    private void addAssistantMasterMenuItem() {
        try {
            Element itemElement = XMLUtils.newDocument().createElement("item");
            itemElement.setAttribute("title", "Помощник (мастер)");
            itemElement.setAttribute("type", "assistantMaster");
            // The new assistant entry starts with id "0" until it is edited.
            itemElement.setAttribute("assistantMasterId", "0");
            itemElement.setAttribute("moduleName", "ru.seltevo.bgbilling.plugins.assistant");

            addMenuItem(itemElement);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void addLinkMenuItem() {
        try {
            Element itemElement = XMLUtils.newDocument().createElement("item");
            itemElement.setAttribute("title", "Ссылка");
            itemElement.setAttribute("type", "link");
            // The URL starts empty and is filled in by later editing.
            itemElement.setAttribute("url", "");

            addMenuItem(itemElement);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Inserts a new group using the usual placement rule, then gives it a unique key. The key is
     * assigned after insertion; the new group has no key attribute yet, so the search cannot match
     * it.
     */
    private void addGroupMenuItem() {
        try {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {
                    Element itemElement = XMLUtils.newDocument().createElement("group");
                    itemElement.setAttribute("title", "Новая группа");

                    DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode(new WebMenuUserObject(itemElement));

                    DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                    Object userObject = menuItemTreeNode.getUserObject();

                    DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
                    if (userObject instanceof WebMenuUserObject) {
                        if (((WebMenuUserObject) userObject).getElement().getNodeName().equals("item")) {
                            defaultTreeModel.insertNodeInto(
                                    newMenuItemTreeNode,
                                    (DefaultMutableTreeNode) menuItemTreeNode.getParent(),
                                    ((DefaultMutableTreeNode) menuItemTreeNode.getParent()).getIndex(menuItemTreeNode) + 1
                            );
                        } else {
                            defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);
                        }

                        expandPath(new TreePath(menuItemTreeNode.getPath()));
                        scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                    }

                    // setKey fires its own change event, so a group add fires twice, the second
                    // time with an identical value.
                    setKey(itemElement);
                }
                this.fireDataChange("changeData");
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Picks the smallest n of 1 or more such that no group below the root has key "group"+n. For
     * example, with group1 and group3 taken it tries group1, then group2, and assigns "group2".
     * The root's own key is not checked.
     */
    public void setKey(Element itemElement) {
        DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
        Object root;
        int keyGroupId = 0;
        do {
            root = defaultTreeModel.getRoot();
            keyGroupId++;
        } while (hasGroupWithKey(defaultTreeModel, root, "group" + keyGroupId));

        itemElement.setAttribute("key", "group" + keyGroupId);
        this.fireDataChange("changeData");
    }

    /**
     * Depth-first search that descends only into group nodes, so nodes under an item are not
     * examined.
     */
    private boolean hasGroupWithKey(DefaultTreeModel defaultTreeModel, Object parent, String groupKey) {
        for (int index = 0; index < defaultTreeModel.getChildCount(parent); index++) {
            DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) defaultTreeModel.getChild(parent, index);

            Object userObject = menuItemTreeNode.getUserObject();
            if (userObject instanceof WebMenuUserObject) {
                WebMenuUserObject webMenuUserObject = (WebMenuUserObject) userObject;
                if (webMenuUserObject.getElement().getNodeName().equals("group")) {
                    if (groupKey.equals(webMenuUserObject.getElement().getAttribute("key"))) {
                        return true;
                    }

                    if (hasGroupWithKey(defaultTreeModel, menuItemTreeNode, groupKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Insets getAutoscrollInsets() {
        // outer is the tree's bounds inside its parent, whose y becomes negative as the view
        // scrolls; inner is the parent's bounds.
        Rectangle outer = getBounds();
        Rectangle inner = getParent().getBounds();
        // Insets reach a margin past the visible area's edges in tree coordinates. For example, a
        // tree 500 high scrolled to y=-100 in a 200-high view at 0 gives a top inset of 112 and a
        // bottom inset of 500-200-0-100+12 = 212.
        return new Insets(
                inner.y - outer.y + margin,
                inner.x - outer.x + margin,
                outer.height - inner.height - inner.y + outer.y + margin,
                outer.width - inner.width - inner.x + outer.x + margin
        );
    }

    @Override
    public void autoscroll(Point p) {
        int realrow = getRowForLocation(p.x, p.y);
        Rectangle outer = getBounds();
        // A point within margin of the visible top scrolls one row up (clamped at 0); any other
        // point scrolls one row down (clamped at the last row). Over no row, getRowForLocation
        // gives -1 and both branches end at row 0.
        realrow = (p.y + outer.y <= margin ? realrow < 1 ? 0 : realrow - 1 : realrow < getRowCount() - 1 ? realrow + 1 : realrow);
        scrollRowToVisible(realrow);
    }

    /**
     * Serializes the current tree rather than the DOM, so moves and removals made in the model
     * appear in the output. Every node's user object must be a WebMenuUserObject. The event
     * carries inData as old value, and firePropertyChange sends nothing when the old and new
     * strings are equal.
     */
    public void fireDataChange(String propertyName) {
        try {
            Document doc = XMLUtils.newDocument();

            DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
            DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) defaultTreeModel.getRoot();

            // A shallow import copies the element and its attributes without its children; the
            // children are rebuilt from the tree below.
            Node rootNode = doc.importNode(
                    ((WebMenuUserObject) rootTreeNode.getUserObject()).getElement(),
                    false
            );
            doc.appendChild(rootNode);

            appendTreeNodes(rootNode, rootTreeNode);

            // Stored before the event fires, so listeners that call getData see the new value.
            outData = XMLUtils.serializeToString(doc.getDocumentElement(), false);

            this.firePropertyChange(propertyName, inData, outData);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Appends copies of the children in tree order and recurses into each, so the document matches
     * the tree depth-first.
     */
    private void appendTreeNodes(Node parentNode, DefaultMutableTreeNode parentTreeNode) {
        for (int index = 0; index < parentTreeNode.getChildCount(); index++) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) parentTreeNode.getChildAt(index);

            Node node = parentNode.getOwnerDocument().importNode(
                    ((WebMenuUserObject) treeNode.getUserObject()).getElement(),
                    false
            );
            parentNode.appendChild(node);

            appendTreeNodes(node, treeNode);
        }
    }

    /**
     * Returns the latest serialization, or the string given to setData when nothing has changed
     * since.
     */
    public String getData() {
        return outData;
    }
}
