/*
 * Builds a Swing panel that shows one tariff tree as a set of per-module subtrees loaded from the
 * billing server, and sends every node change (create, delete, update, reposition, move, check,
 * fix) to the server's tariff module as requests over one shared TransferData. The constructor
 * lays out the subtree controls and search bar, and init(parent, id) must run next: it fetches the
 * tree info, creates the JTree, loads the module subtrees, installs listeners and fills the module
 * combo boxes. loadModules asks for the module list, then for the subtrees of this tree, and turns
 * each one into a root node through its module's tariff config. State shared across methods
 * includes the cut/copy buffer, a resumable search cursor, and a needFlush flag gathered from
 * flushable subtree roots and published as a property change.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import static ru.seltevo.bgbilling.client.util.ClientUtils.buildComboBox;
import static ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus;
import static ru.seltevo.bgbilling.client.util.ClientUtils.getIcon;
import static ru.seltevo.bgbilling.client.util.ClientUtils.getIdFromComboBox;
import static ru.seltevo.bgbilling.client.util.ClientUtils.removeFromComboBox;
import static ru.seltevo.common.Utils.isBlankString;
import static ru.seltevo.common.Utils.notBlankString;
import static ru.seltevo.common.XMLUtils.selectElements;
import static ru.seltevo.common.client.BGSwingUtilites.wrapBorder;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.tariff.TariffTreeEditor;
import seltevo.billing.module.tariff.TariffTreeRenderer;
import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TreesManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

public class TariffTree
{
    public static final int TARIFF_MODE = 1;
    public static final int CONTRACT_MODE = 2;

    // Данные
    private int treeId = -1;
    /**
     * Client setup singleton taken in the constructor; loadModules passes it to TreesManager when
     * looking up module configs, and getSetup exposes it.
     */
    private ClientSetup _setup;

    /**
     * Transport for every server call in this class; init sets it from the active database info
     * and leaves it null when there is none.
     */
    private TransferData TD;

    // Объекты представления
    // Дерево с данными в виде деревьев с узлами
    private JScrollPane treeScroll;
    /**
     * Recreated by each init call around a fresh root node, so listeners and the renderer are
     * installed on the new instance each time.
     */
    private JTree viewableTree;
    /**
     * Root whose user object is a JLabel with the tree reference; its children are the viewable
     * nodes of the module subtree roots, cleared and rebuilt by loadModules.
     */
    private DefaultMutableTreeNode _viewableRootNode;

    /**
     * One-column GridBag layout: row 0 holds the subtree controls, row 1 the search bar and row 2
     * the scrollable tree added by initViewPanel.
     */
    private JPanel viewablePanel;

    // Поиск в дереве
    private DefaultMutableTreeNode findContext;
    /**
     * Lower-cased search query; with findContext it forms a resumable depth-first cursor, where
     * findContext is the next node to test and null means the walk has passed the last node.
     */
    private String findText;

    // buffer
    private static final int CUT_MODE = 1;
    private static final int COPY_MODE = 2;
    /**
     * Cut/copy buffer: bufferMode records which of the two was used last, bufferMtree is the
     * subtree the node came from (-1 until something is buffered), and pasteNode leaves the buffer
     * in place, so the same node can be pasted again.
     */
    private int bufferMode = CUT_MODE;
    private int bufferMtree = -1;
    private TariffTreeNode _bufferValue;

    /**
     * Filled from TariffModulesList; its selection names the module for creating, extending or
     * deleting a subtree, and each change refills parentTree_CB.
     */
    private BGComboBox<ComboBoxItem> module_CB = new BGComboBox<>();
    /**
     * Lists trees that have a subtree for the selected module, minus this tree; the chosen entry
     * becomes the parent when a subtree is extended.
     */
    private BGComboBox<ComboBoxItem> parentTree_CB = new BGComboBox<>();

    /**
     * Cached OR of isNeedFlush over the subtree roots; checkNeedFlush and flush change it and
     * announce it as the "needFlush" property.
     */
    private boolean needFlush;

    /**
     * Recomputes the flag by scanning the root's direct children, accepting a flushable object
     * either as a wrapped user object or as the child node itself. The scan stops at the first
     * root that needs flushing; for example, with two roots where only the second is dirty, the
     * result is true and a false-to-true event fires if the cached value was false.
     */
    public void checkNeedFlush()
    {
        // Local flag deliberately shadows the field so the new value can be compared with the
        // cached one below.
        boolean needFlush = false;
        int count = _viewableRootNode.getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object o = ((DefaultMutableTreeNode) node).getUserObject();
                if (o instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) o).isNeedFlush()) {
                    needFlush = true;
                    break;
                }
            } else if (node instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) node).isNeedFlush()) {
                needFlush = true;
                break;
            }
        }
        // No event and no field write when nothing changed, so listeners see only real
        // transitions.
        if (needFlush == this.needFlush) {
            return;
        }
        boolean oldValue = this.needFlush;
        this.needFlush = needFlush;
        pcs.firePropertyChange("needFlush", oldValue, needFlush);
    }

    /**
     * Flushes every root that reports pending changes, using the same two child shapes as
     * checkNeedFlush, then resets the cached flag.
     */
    public void flush()
    {
        int count = _viewableRootNode.getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object o = ((DefaultMutableTreeNode) node).getUserObject();
                if (o instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) o).isNeedFlush()) {
                    ((FlushableRootTariffTreeNode) o).flush();
                }
            } else if (node instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) node).isNeedFlush()) {
                ((FlushableRootTariffTreeNode) node).flush();
            }

        }
        // The event carries the previous value; when it was already false, old and new are equal
        // and PropertyChangeSupport does not deliver it.
        boolean oldValue = needFlush;
        needFlush = false;
        pcs.firePropertyChange("needFlush", oldValue, false);
    }

    public boolean isNeedFlush()
    {
        return needFlush;
    }


    /**
     * Listeners added here receive the needFlush changes with this TariffTree as the event source.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Only the control and search rows are built here; the tree area and data appear once init is
     * called.
     */
    public TariffTree()
    {
        _setup = ClientSetup.getInstance();
        viewablePanel = new JPanel(new GridBagLayout());
        initTopPanel();
    }

    /**
     * Owner component, repainted at the end of init and returned by getParent.
     */
    protected Component parent;

    /**
     * Order matters: TD must be set before any request, the label is built from the tree info, and
     * initViewPanel needs the new JTree before initTreeAndListeners loads the subtrees into it. A
     * second call replaces the tree, its scroll area and all loaded subtrees.
     */
    public void init(Component parent, int id)
    {
        needFlush = false;
        this.parent = parent;
        treeId = id;

        // With no active database the transport stays null.
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TD = (dbInfo != null) ? dbInfo.getTransferData() : null;

        Element info = getTreeInfo(id);
        String ref = info.getAttribute("ref");

        // A missing or non-numeric parent attribute yields 0, which means the tree has no parent.
        // With ref "A" and a parent whose ref is "B", the root label reads "A[B]".
        int parent_tree = Utils.parseInt(info.getAttribute("parent"), 0);
        if (parent_tree > 0) {
            Element parent_info = getTreeInfo(parent_tree);
            String parent_ref = parent_info.getAttribute("ref");
            ref += "[" + parent_ref + "]";
        }

        // The root's user object is a plain JLabel, so getSelectedNode returns null for it and
        // search skips it.
        _viewableRootNode = new DefaultMutableTreeNode(new JLabel(ref));
        viewableTree = new JTree(_viewableRootNode);

        // Must come after the JTree is created, because the scroll pane wraps this instance.
        initViewPanel();

        initTreeAndListeners();
        initManagerCombos();

        parent.repaint();
    }

    /**
     * Installs the tariff renderer and editor, loads the subtrees, expands the root so the module
     * roots show, and attaches mouse, expansion and key listeners.
     */
    private void initTreeAndListeners()
    {
        TariffTreeRenderer render = new TariffTreeRenderer();
        viewableTree.setCellRenderer(render);
        viewableTree.setCellEditor(new TariffTreeEditor());
        viewableTree.setEditable(true);

        // Fills the root before it is expanded, so the expansion shows the loaded module roots.
        loadModules();

        // развернуть корневой узел
        viewableTree.expandPath(new TreePath(_viewableRootNode.getPath()));

        viewableTree.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mousePressed(MouseEvent e)
            {
                // Button 3 is the right mouse button: the row under the pointer is selected first,
                // so the popup belongs to that node; clicking empty space clears the selection and
                // no menu is shown. A double click with another button tries to open the editor.
                if (e.getButton() == 3) {
                    viewableTree.setSelectionPath(viewableTree.getPathForLocation(e.getX(), e.getY()));
                    showRightClickMenu(e.getX(), e.getY());
                } else if (e.getClickCount() == 2) {
                    enterEdit(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Refreshes rendering after a click, except while a cell editor is active.
                if (!viewableTree.isEditing())
                    updateTree();
            }
        });

        viewableTree.addTreeExpansionListener(new TreeExpansionListener()
        {
            @Override
            public void treeCollapsed(TreeExpansionEvent event)
            {
            }

            @Override
            public void treeExpanded(TreeExpansionEvent event)
            {
                // Children are loaded lazily: a node asks for its children only when the user
                // expands it.
                DefaultMutableTreeNode expandedNode = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
                if (expandedNode.getUserObject() instanceof TariffTreeNode)
                    ((TariffTreeNode) expandedNode.getUserObject()).loadChilds();
            }
        });

        viewableTree.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && (e.getKeyCode() == KeyEvent.VK_I)) {
                    TariffTreeNode node = getSelectedNode();
                    String message = "tree => " + treeId + "; mtree => " + node.getMTreeId() + "; node => " + node.getId();
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message);
                }
            }
        });
    }

    /**
     * Bordered wrapper around the scroll pane, kept so a repeated init can remove the old one
     * before adding a new one.
     */
    private JComponent treeScrollPanel;
    /**
     * On a repeated init the previous wrapper is removed first; the new one goes to row 2 with
     * both weights 1.0, so the tree takes the space left under the two control rows.
     */
    private void initViewPanel()
    {
        if (treeScroll != null) {
            if (treeScrollPanel != null) {
                viewablePanel.remove(treeScrollPanel);
            }
        }
        viewableTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        treeScroll = new JScrollPane(viewableTree);
        treeScrollPanel = wrapBorder(treeScroll, "Дерево тарифа");

        viewablePanel.add(treeScrollPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void initTopPanel()
    {
        JPanel treeControlPanel = new JPanel(new GridBagLayout());
        JPanel searchPanel = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(treeControlPanel, "Управление поддеревьями");
        BGSwingUtilites.wrapBorder(searchPanel, "Поиск по дереву тарифа");

        viewablePanel.add(treeControlPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        viewablePanel.add(searchPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));

        // Local field shadows the findText String field; inside the lambdas this.findText refers
        // to the query.
        JTextField findText = new BGTextField();
        JButton findButton = new JButton("Найти");
        findButton.setMargin(new Insets(2, 2, 2, 2));
        JButton findNext = new JButton("Найти следующее");
        findNext.setMargin(new Insets(2, 2, 2, 2));

        searchPanel.add(findText, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        searchPanel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        searchPanel.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // Starts a new search: the cursor goes back to the root, every node is collapsed and
        // unmarked, the query is stored lower-cased, and the first match is searched for. Both the
        // button and Enter in the text field trigger it.
        ActionListener findF = e -> {
            findContext = _viewableRootNode;
            resetFind(_viewableRootNode);
            this.findText = findText.getText().toLowerCase();
            findText();
            updateTree();
        };

        findButton.addActionListener(findF);
        findText.addActionListener(findF);

        // Continues from the current cursor; before any search, or after the walk has finished,
        // findContext is null and nothing happens.
        findNext.addActionListener(e -> {
            findText();
            updateTree();
        });

        JButton createButton = new JButton();
        createButton.setToolTipText("Создать поддерево");
        createButton.setIcon(getIcon("fugue/document.png"));
        createButton.setMargin(new Insets(2, 2, 2, 2));
        // "0" as the parent id means a new subtree with no ancestor tree.
        createButton.addActionListener(e -> {
            createSubTree("0");
        });

        JButton deleteButton = new JButton();
        deleteButton.setToolTipText("Удалить поддерево");
        deleteButton.setIcon(getIcon("cancel"));
        deleteButton.setMargin(new Insets(2, 2, 2, 2));
        deleteButton.addActionListener(e -> {
            deleteSubTree();
        });

        JButton extendButton = new JButton();
        extendButton.setToolTipText("Расширить поддерево");
        extendButton.setIcon(getIcon("override"));
        extendButton.setMargin(new Insets(2, 2, 2, 2));

        // Extending needs a parent tree chosen in parentTree_CB; its id is passed as the parent of
        // the new subtree.
        extendButton.addActionListener(e -> {
            String parentTree = getIdFromComboBox(parentTree_CB);
            if (parentTree == null) {
                ClientUtils.showErrorMessageDialog("Выберите тариф-предок!");
                return;
            }
            createSubTree(parentTree);
        });

        treeControlPanel.add(module_CB,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        treeControlPanel.add(createButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        treeControlPanel.add(deleteButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        treeControlPanel.add(parentTree_CB,
                new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        treeControlPanel.add(extendButton,
                new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // Each module change refills the list of possible parent trees.
        module_CB.addActionListener(e -> {
            moduleChanged();
        });
    }

    /**
     * Fetches the module list into module_CB, then calls moduleChanged directly so the parent list
     * matches the initial selection.
     */
    private void initManagerCombos()
    {
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TariffModulesList");
        Document doc = sendRequestAndGetDoc(req);
        if (checkStatus(doc)) {
            Element list = XMLUtils.getElement(doc, "list");
            buildComboBox(module_CB, list, "");
        }

        moduleChanged();
    }

    /**
     * Asks for confirmation first, then checks that a module is chosen, sends DeleteMtree for this
     * tree and module, and reloads every subtree whatever status came back.
     */
    private void deleteSubTree()
    {
        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Удалить поддерево для выбранного модуля?", "Удаление поддерева",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        String moduleId = getIdFromComboBox(module_CB);
        if (isBlankString(moduleId)) {
            ClientUtils.showErrorMessageDialog("Не выбран модуль!");
            return;
        }
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("DeleteMtree");
        request.setAttribute("tree", treeId);
        request.setModuleId(moduleId);
        Document doc = sendRequestAndGetDoc(request);
        checkStatus(doc);
        loadModules();
    }

    /**
     * A parent of "0" creates a fresh subtree, anything else extends the given parent; each case
     * has its own confirmation text. On success the reload receives the module id, so the new root
     * is marked as needing a flush; a non-numeric id parses to -1 and no root is marked.
     */
    private void createSubTree(String parentTree)
    {
        if (parentTree.equals("0") && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Создать новое поддерево для выбранного модуля?", "Создание поддерева",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        if (!parentTree.equals("0") && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Расширить новое поддерево для выбранного модуля?", "Расширение поддерева",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        String moduleId = getIdFromComboBox(module_CB);
        if (isBlankString(moduleId)) {
            ClientUtils.showErrorMessageDialog("Не выбран модуль!");
            return;
        }
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("CreateMtree");
        request.setAttribute("tree", treeId);
        request.setModuleId(moduleId);
        request.setAttribute("parent_tree", parentTree);
        Document doc = sendRequestAndGetDoc(request);
        if (checkStatus(doc)) {
            loadModules(Utils.parseInt(moduleId, -1));
            viewableTree.expandPath(new TreePath(_viewableRootNode.getPath()));
        }
    }

    /**
     * Nothing happens when no module is selected; otherwise the trees holding that module are
     * listed.
     */
    private void moduleChanged()
    {
        String moduleId = getIdFromComboBox(module_CB);
        if (moduleId != null) {
            Request req = new Request();
            req.setModule("tariff");
            req.setAction("TreesWithModuleList");
            req.setModuleId(moduleId);
            Document doc = sendRequestAndGetDoc(req);
            if (checkStatus(doc)) {
                Element list = XMLUtils.getElement(doc, "list");
                buildComboBox(parentTree_CB, list, "");
            }
            // Runs even when the status check failed, and removes this tree so it is never offered
            // as its own ancestor.
            removeFromComboBox(parentTree_CB, String.valueOf(treeId));
        }
    }

    /**
     * Advances the cursor one step in depth-first pre-order: into the first child when there is
     * one, otherwise to the next sibling of the node or of its nearest ancestor that has one.
     * Example with root→A(A1)→B: from A it goes to A1; from A1, which has no sibling, it climbs to
     * A and moves to B; from B it climbs to the root and becomes null.
     */
    private void nextFindContextNode()
    {
        if (findContext.getChildCount() <= 0) {
            DefaultMutableTreeNode parent = findContext;
            while (parent != _viewableRootNode) {
                DefaultMutableTreeNode nextAfterParent = parent.getNextSibling();
                if (nextAfterParent != null) {
                    findContext = nextAfterParent;
                    break;
                }
                parent = (DefaultMutableTreeNode) parent.getParent();
            }
            // Reaching the root means every node has been visited, so the cursor ends.
            if (parent == _viewableRootNode)
                findContext = null;
        } else
            findContext = (DefaultMutableTreeNode) findContext.getFirstChild();
    }

    /**
     * Tests nodes from the cursor until one matches or the cursor ends. Children are loaded before
     * each test so the walk can descend into nodes that were never expanded. On a match the node
     * is marked, expanded and scrolled into view, and the cursor moves past it so "find next"
     * resumes after it.
     */
    private void findText()
    {
        boolean cont = true;
        while (cont && findContext != null) {
            Object userObj = findContext.getUserObject();
            if (userObj instanceof TariffTreeNode) {
                TariffTreeNode ttn = (TariffTreeNode) userObj;
                ttn.loadChilds();
                try {
                    Component view = ttn.getView();
                    if (view instanceof JLabel) {
                        String labelTxt = ((JLabel) view).getText();
                        // Case-insensitive substring match, because both the label text and the
                        // query are lower-cased.
                        if (labelTxt.toLowerCase().indexOf(findText) >= 0) {
                            ttn.setFind(true);
                            TreePath path = new TreePath(findContext.getPath());
                            viewableTree.expandPath(path);
                            viewableTree.scrollPathToVisible(path);

                            nextFindContextNode();
                            cont = false;
                        } else {
                            ttn.setFind(false);
                            nextFindContextNode();
                            cont = true;
                        }
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            } else {
                nextFindContextNode();
                cont = true;
            }
        }
    }

    /**
     * Walks the subtree post-order, collapsing children before their parent and clearing every
     * find mark, so a new search starts from a fully collapsed tree.
     */
    private void resetFind(DefaultMutableTreeNode contextNode)
    {
        int childsCount = contextNode.getChildCount();
        for (int i = 0; i < childsCount; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) contextNode.getChildAt(i);
            resetFind(child);
        }
        TreePath path = new TreePath(contextNode.getPath());
        viewableTree.collapsePath(path);
        Object userObj = contextNode.getUserObject();
        if (userObj instanceof TariffTreeNode)
            ((TariffTreeNode) userObj).setFind(false);
    }

    /**
     * -1 matches no module id, so no root is marked as needing a flush.
     */
    private void loadModules()
    {
        loadModules(-1);
    }

    /**
     * построение list ( с MTreeInfo) по m_tree, для заполнения дерева
     */
    private void loadModules(int changedModuleId)
    {
        // The module list comes from the service module, not the tariff module.
        Request request = new Request();
        request.setModule("service");
        request.setAction("Modules");

        try {
            //удаляем все старые модули (версии)
            _viewableRootNode.removeAllChildren();

            // The root was cleared before this call, so on any failure below it stays empty apart
            // from the roots already added.
            TD.postData(request);
            Document doc = TD.getDocument();

            // Maps module id to module; duplicate ids would make Collectors.toMap throw, which
            // ends in the outer catch.
            Map<Integer, BGModule> moduleMap = StreamSupport.stream(selectElements(doc.getDocumentElement(), "/data/modules/module").spliterator(), false)
                    .map(item -> {
                        BGModule m = new BGModule();
                        m.setId(Integer.parseInt(item.getAttribute("id")));
                        m.setTitle(item.getAttribute("title"));
                        m.setName(item.getAttribute("name"));
                        return m;
                    }).collect(Collectors.toMap(BGModule::getId, m -> m));

            // Asks for the subtrees of this tree that belong to any of the known modules.
            List<TreeData> treeDataList = getTreeData(moduleMap.keySet());

            // Цикл подготовки поддеревьев
            for (TreeData treeData : treeDataList) {
                int mid = treeData.moduleId;
                BGModule module = moduleMap.get(mid);
                String name = module.getName();
                String title = module.getTitle();
                // Modules without a tariff config are skipped silently.
                ModuleTariffConfig mtc = TreesManager.getTreesManager(TD, _setup).getConfig(name);
                if (mtc != null) {
                    DirectoriesManager dm = new DirectoriesManager(mtc, mid);
                    try {
                        int mtree = treeData.getId();
                        // The root node is built from the subtree's items grouped by parent id,
                        // with this TariffTree as its callback for node commands.
                        TariffTreeNode rootNode = mtc.getRootNode(mtree, treeData.getElementMap(), this);
                        rootNode.setDirManager(dm);
                        // Only the root of the module just created or extended is marked dirty, so
                        // the next checkNeedFlush reports pending changes.
                        if(changedModuleId == mid && rootNode instanceof FlushableRootTariffTreeNode)
                            ((FlushableRootTariffTreeNode)rootNode).markNeedFlush();
                        Element info = getMtreeInfo(mtree);
                        String ref = info.getAttribute("ref");
                        // A non-blank subtree reference is appended to the module title, as in
                        // "Title [ref]".
                        if (notBlankString(ref))
                            title += " [" + ref + "]";
                        ((ModuleRootTariffTreeNode) rootNode).setModuleId(mid);
                        ((ModuleRootTariffTreeNode) rootNode).setModuleTitle(title);
                        // Module roots cannot be edited; their children are loaded before the root
                        // is attached.
                        rootNode.setEditable(false);
                        rootNode.loadChilds();
                        _viewableRootNode.add(rootNode.getViewableTreeNode());
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }

            updateTree();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Sends GetMtree for this tree and the given modules and parses the reply. Only the first
     * treeItems element is read, and treeItem elements without an id or with an id not above 0 are
     * skipped. Every item under a treeItem is grouped by its parent attribute: items with parents
     * 0, 0 and 5 give {0:[a,b], 5:[c]}. A missing or non-numeric parent makes Integer.valueOf
     * throw, and the list collected so far is returned after the error is shown.
     */
    private List<TreeData> getTreeData(Set<Integer> mids)
    {
        List<TreeData> treeDataList = new ArrayList<>();

        Request request = new Request();
        request.setModule("tariff");
        request.setAction("GetMtree");
        request.setAttribute("tree_id", String.valueOf(treeId));
        request.setAttribute("mids", Utils.toString(mids));

        try {
            TD.postData(request);
            Document doc = TD.getDocument();
            NodeList treeItemsList = doc.getElementsByTagName("treeItems");
            // An empty reply gives an empty list, so loadModules shows no subtrees.
            if (treeItemsList.getLength() == 0) {
                return treeDataList;
            }
            NodeList treeItemNodes = ((Element) treeItemsList.item(0)).getElementsByTagName("treeItem");
            for (int i = 0; i < treeItemNodes.getLength(); ++i) {
                Element treeItem = (Element) treeItemNodes.item(i);
                if (treeItem.hasAttribute("id")) {
                    // Local treeId shadows the field; it holds the subtree id, not the tariff tree
                    // id.
                    int treeId = Utils.parseInt(treeItem.getAttribute("id"), 0);
                    int moduleId = Utils.parseInt(treeItem.getAttribute("moduleId"), 0);
                    if (treeId > 0) {
                        TreeData treeData = new TreeData();
                        treeData.setId(treeId);
                        treeData.setModuleId(moduleId);
                        NodeList itemNodes = treeItem.getElementsByTagName("item");
                        Map<Integer, List<Element>> elementMap = treeData.getElementMap();
                        for (int j = 0; j < itemNodes.getLength(); j++) {
                            Node node = itemNodes.item(j);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element item = (Element) node;
                                Integer parent = Integer.valueOf(item.getAttribute("parent"));
                                elementMap.computeIfAbsent(parent, k -> new ArrayList<>()).add(item);
                            }
                        }
                        treeDataList.add(treeData);
                    }
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return treeDataList;
    }

    /**
     * updateUI reinstalls the tree's look-and-feel delegate, which recomputes row sizes after node
     * views change, and repaint redraws the tree.
     */
    public void updateTree()
    {
        viewableTree.updateUI();
        viewableTree.repaint();
    }

    /**
     * Returns the id of the new node, read from the "id" attribute of the reply root; a transport
     * error or a missing or non-numeric id gives -1 after an error dialog.
     */
    public int createNode(int m_tree, String type, int parent)
    {
        int code = -1;

        Request request = new Request().setModule("tariff")
                .setAction("ModifTariffNode")
                .setAttribute("command", "create")
                .setAttribute("mtree_id", String.valueOf(m_tree))
                .setAttribute("type", type)
                .setAttribute("parent", String.valueOf(parent));

        try {
            TD.postData(request);
            Document doc = TD.getDocument();
            code = Integer.parseInt(doc.getDocumentElement().getAttribute("id"));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return code;
    }

    /**
     * Like updateNode, setNodePos, changePos and fixNode, this sends one ModifTariffNode command
     * and ignores the reply.
     */
    public void deleteNode(int id)
    {
        Request request = getRequest();
        request.setAttribute("command", "delete");
        request.setAttribute("id", String.valueOf(id));
        sendRequestAndGetDoc(request);
    }

    public void updateNode(int id, String data)
    {
        Request request = getRequest();
        request.setAttribute("command", "update");
        request.setAttribute("id", String.valueOf(id));
        request.setAttribute("data", data);
        sendRequestAndGetDoc(request);
    }

    public void setNodePos(int id, int pos)
    {
        Request req = getRequest();
        req.setAttribute("command", "setpos");
        req.setAttribute("id", String.valueOf(id));
        req.setAttribute("pos", String.valueOf(pos));
        sendRequestAndGetDoc(req);
    }

    public void changePos(int id1, int id2)
    {
        Request req = getRequest();
        req.setAttribute("command", "changepos");
        req.setAttribute("id", String.valueOf(id1));
        req.setAttribute("id2", String.valueOf(id2));
        sendRequestAndGetDoc(req);
    }

    /**
     * Reuses the base request but replaces the action, so it goes to MtreeModified instead of
     * ModifTariffNode.
     */
    public void mtreeChanged(int mtreeId)
    {
        Request req = getRequest();
        req.setAction("MtreeModified");
        req.setAttribute("mtreeId", mtreeId);
        sendRequestAndGetDoc(req);
    }

    /**
     * Cut and copy share one buffer slot; a new cut or copy replaces whatever was buffered before.
     */
    public void cutNode(int mtreeID, TariffTreeNode node)
    {
        bufferMode = CUT_MODE;
        addToBuffer(mtreeID, node);
    }

    public void copyNode(int mtreeID, TariffTreeNode node)
    {
        bufferMode = COPY_MODE;
        addToBuffer(mtreeID, node);
    }

    private void addToBuffer(int mtreeID, TariffTreeNode node)
    {
        bufferMtree = mtreeID;
        _bufferValue = node;
    }

    /**
     * Paste is allowed only with a buffered node from the same subtree, and only when the module
     * config lists the buffered node's type among the child types of the target's type. For
     * example, if the target type allows children {"a","b"}, a buffered node of type "b" can be
     * pasted and one of type "c" cannot.
     */
    public boolean canPaste(int mtreeID, TariffTreeNode node)
    {
        boolean result = false;
        if (_bufferValue != null && bufferMtree == mtreeID) {
            ModuleTariffConfig mtc = node.getModuleTreeConfig();
            Map<String, String> avaliableChilds = mtc.getType_TitleChilds(node.getType());
            result = avaliableChilds.keySet().contains(_bufferValue.getType());
        }
        return result;
    }

    /**
     * A cut moves the node: the server changes its parent first, then the local node is reattached
     * under the target. A copy first loads the whole buffered subtree so clone has every
     * descendant to copy.
     */
    public void pasteNode(int mtreeID, TariffTreeNode node)
    {
        if (_bufferValue != null && bufferMtree == mtreeID) {
            if (bufferMode == CUT_MODE) {
                Request req = getRequest();
                req.setAttribute("command", "change_parent");
                req.setAttribute("id", String.valueOf(_bufferValue.getId()));
                req.setAttribute("value", String.valueOf(node.getId()));
                sendRequestAndGetDoc(req);
                _bufferValue.changeParent(node);
            } else {
                _bufferValue.loadAllDescendant();
                _bufferValue.clone(node);
            }
            updateTree();
        }
    }

    public boolean checkNode(int id, int treeId) throws Exception
    {
        Request req = getRequest();
        req.setAttribute("command", "check");
        req.setAttribute("id", String.valueOf(id));
        req.setAttribute("mtree_id", String.valueOf(treeId));
        Document doc = sendRequestAndGetDoc(req);
        String selectText = XMLUtils.selectText(doc, "/data/@result", "true");
        return selectText.equals("true");
    }

    public void fixNode(int id, int treeId)
    {
        Request req = getRequest();
        req.setAttribute("command", "fix");
        req.setAttribute("id", String.valueOf(id));
        req.setAttribute("mtree_id", String.valueOf(treeId));
        sendRequestAndGetDoc(req);
    }

    /**
     * Asks the server whether the two nodes may be swapped, read from the same result attribute as
     * checkNode.
     */
    public boolean checkForSwap(int id1, int id2) throws Exception
    {
        Request req = getRequest();
        req.setAttribute("command", "checkForSwap");
        req.setAttribute("id", String.valueOf(id1));
        req.setAttribute("id2", String.valueOf(id2));
        Document doc = sendRequestAndGetDoc(req);
        String selectText = XMLUtils.selectText(doc, "/data/@result", "true");
        return selectText.equals("true");
    }

    /**
     * Base for node commands: every call gets a new tariff/ModifTariffNode request, to which
     * callers add a command and ids.
     */
    private Request getRequest()
    {
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("ModifTariffNode");
        return request;
    }

    /**
     * Double click opens the editor only for a selected node that has no children after loading
     * them and is editable; any exception is shown in a dialog.
     */
    private void enterEdit(MouseEvent e)
    {
        try {
            TariffTreeNode selected = getSelectedNode();
            if (selected == null)
                return;
            selected.loadChilds();
            if (!selected.getChilds().isEmpty())
                return;
            DefaultTariffTreeNode defaultTariffTreeNode = (DefaultTariffTreeNode) selected;
            if (defaultTariffTreeNode.getEditable()) {
                // The event is consumed before the edit action starts.
                e.consume();
                defaultTariffTreeNode.editAction();
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void showRightClickMenu(int x, int y)
    {
        TariffTreeNode selected = getSelectedNode();
        if (selected != null)
            selected.getRightClickMenu().show(viewableTree, x, y);
    }

    /**
     * Null when nothing is selected or the selected node's user object is not a TariffTreeNode,
     * for example the root label.
     */
    private TariffTreeNode getSelectedNode()
    {
        TariffTreeNode result = null;
        TreePath path = viewableTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object userObject = node.getUserObject();
            if (userObject instanceof TariffTreeNode)
                result = (TariffTreeNode) userObject;
        }
        return result;
    }

    public Component getViewable()
    {
        return viewablePanel;
    }

    public JTree getViewableTree()
    {
        return viewableTree;
    }

    /**
     * Returns null on any transport error after showing an error message, so callers have to handle
     * a null document.
     */
    private Document sendRequestAndGetDoc(Request req)
    {
        Document doc = null;
        try {
            TD.postData(req);
            doc = TD.getDocument();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
        return doc;
    }

    /**
     * Returns the root element of the TariffTreeInfo reply, whose "ref" and "parent" attributes
     * init reads; null when the request failed.
     */
    public Element getTreeInfo(int tree_id)
    {
        Element result = null;
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TariffTreeInfo");
        req.setAttribute("tree_id", String.valueOf(tree_id));
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null) {
            result = doc.getDocumentElement();
        }
        return result;
    }

    /**
     * Returns the root element of the MtreeInfo reply; loadModules reads its "ref" attribute for
     * the subtree title.
     */
    public Element getMtreeInfo(int mtreeId)
    {
        Element result = null;
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("MtreeInfo");
        req.setAttribute("id", mtreeId);
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null)
            result = doc.getDocumentElement();
        return result;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public ClientSetup getSetup()
    {
        return _setup;
    }

    /**
     * One subtree from the GetMtree reply: its id, its module id and its item elements grouped by
     * parent id, in document order within each group.
     */
    class TreeData
    {
        private int id = -1;
        private int moduleId = 0;
        private Map<Integer, List<Element>> elementMap = new HashMap<>();

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public int getModuleId()
        {
            return moduleId;
        }

        public void setModuleId(int moduleId)
        {
            this.moduleId = moduleId;
        }

        public Map<Integer, List<Element>> getElementMap()
        {
            return elementMap;
        }

        public void setElementMap(Map<Integer, List<Element>> elementMap)
        {
            this.elementMap = elementMap;
        }
    }

    /**
     * Flushes every flushable root wrapped in a DefaultMutableTreeNode, whether or not it reports
     * pending changes, and neither changes the needFlush field nor fires an event. Before init the
     * root is null and nothing happens.
     */
    public void close()
    {
        if (_viewableRootNode == null)
            return;
        int size = _viewableRootNode.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object obj = ((DefaultMutableTreeNode) node).getUserObject();
                if (obj instanceof FlushableRootTariffTreeNode) {
                    ((FlushableRootTariffTreeNode) obj).flush();
                }
            }
        }
    }

    /**
     * Returns the component given to the last init call, or null before that.
     */
    public Component getParent()
    {
        return parent;
    }
}
