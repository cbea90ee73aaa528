/*
 * Shows a tree of tariff labels that works in one of two modes, chosen by two toggle buttons. In
 * filter mode the user marks labels through a popup menu, and each change fires a "changeSelected"
 * property that makes the owning TariffPanel rebuild its pages and reload its data. In editor mode
 * the same tree becomes editable, shows label ids, and offers add, rename and delete, each sent to
 * TariffService. Drag and drop also works in editor mode: TreeDragSource wraps a dragged leaf's
 * label item, TreeDropTarget inserts it under the row nearest the drop point and saves the new
 * parent, and then the source removes the old node. Both modes share one tree, and switchLabelMode
 * swaps its editability, renderer and popup menu.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelTreeCellRenderer;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.action.BGUAction;

/**
 * Panel embedded in a TariffPanel, which it refreshes whenever the set of marked labels changes in
 * filter mode.
 */
public class TariffLabelPanel extends BGUPanel {

    /**
     * Owner panel; initPages and then trySetData are called on it after each "changeSelected"
     * event from the tree.
     */
    private TariffPanel tariffPanel;

    /**
     * Action command of the selected mode button, "filter" or "editor"; it starts as "filter" to
     * match the button selected in jbInit.
     */
    private String mode = "filter";

    /**
     * Row holding the mode buttons; built in jbInit, where its setEnabled override passes the flag
     * on to every child.
     */
    private JPanel labelModePanel = null;
    /**
     * The only label tree; both modes reuse it and only change its settings, so the menu actions
     * and the drag and drop helpers all work on this instance.
     */
    TariffLabelTree filterLabelTree = new TariffLabelTree();

    /**
     * Popup used in filter mode; its actions find the tree through the popup's invoker rather than
     * through this field.
     */
    JPopupMenu popupFilterMenu = new JPopupMenu();
    private JPopupMenu popupEditorMenu = new JPopupMenu();

    /**
     * Every server call goes through get() on this holder.
     */
    private WebServiceHolder<TariffService> tariffService = new WebServiceHolder<>(TariffService.class, 0);

    /**
     * The tariffPanel argument must be non-null, because its context is read for the super call
     * before anything else runs.
     */
    public TariffLabelPanel(TariffPanel tariffPanel) {
        super(tariffPanel.getContext());

        setLayout(new GridBagLayout());

        this.tariffPanel = tariffPanel;

        build();
    }

    /**
     * Returns the tree's selected path, or null after showing the given message; callers must
     * check for null before going on.
     */
    private TreePath getSelectionPath(TariffLabelTree tariffLabelTree, String message) {
        TreePath treePath = tariffLabelTree.getSelectionPath();

        if (treePath == null) {
            ClientUtils.showErrorMessageDialog(message);
        }

        return treePath;
    }

    /**
     * Wires the tree, the mode buttons, the layout and all five popup actions; the mode listener
     * is what later switches the tree between filter and editor setups.
     */
    @Override
    protected void jbInit() throws Exception {
        // The drag source and drop target register themselves with the tree in their constructors,
        // so no reference to them needs to be kept.
        new TreeDragSource(filterLabelTree, DnDConstants.ACTION_MOVE);
        new TreeDropTarget(filterLabelTree);

        initFilterLabelTree();

        // The group keeps exactly one mode button pressed at a time.
        ButtonGroup modeButtonGroup = new ButtonGroup();

        // Both buttons share this listener, and their action command ("filter" or "editor") is
        // stored as the mode and applied at once.
        ActionListener actionListener = event -> {
            mode = event.getActionCommand();
            switchLabelMode(mode);
        };

        // Overrides setEnabled so that disabling the row also disables the label and both buttons
        // inside it.
        labelModePanel = new JPanel(new GridBagLayout()) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                for (int i = 0; i < getComponentCount(); i++) {
                    getComponent(i).setEnabled(enabled);
                }
            }
        };

        // The label's cell takes all spare width (weightx 1.0), which pushes the two mode buttons
        // to the right end of the row.
        labelModePanel.add(new JLabel("Метки:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        labelModePanel.add(new ModeButton("filter", modeButtonGroup, actionListener, "Фильтр"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        labelModePanel.add(new ModeButton("editor", modeButtonGroup, actionListener, "Редактор"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Marks the first button added, "filter", through the group model; this fires no
        // ActionEvent, so switchLabelMode does not run here and the tree keeps its initial filter
        // setup.
        modeButtonGroup.setSelected(modeButtonGroup.getElements().nextElement().getModel(), true);

        int y = 0;

        // Row 0 holds the mode buttons; y++ then moves on to row 1 for the tree, which has weights
        // 1.0 and so takes all remaining space.
        add(labelModePanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        add(new JScrollPane(filterLabelTree), new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Adds a child under the selected label. The node is placed in the model first so it shows
        // at once, and then the id returned by the server is written into the item.
        popupEditorMenu.add(new JMenuItem(new BGUAction("addTarifLabel", "Добавить метку") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите родительскую метку.");

                if (treePath != null) {
                    Object selectedObject = treePath.getLastPathComponent();

                    if (selectedObject instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) selectedObject;

                        Object object = tariffLabelTreeNode.getUserObject();

                        if (object instanceof TariffLabelItem) {
                            TariffLabelItem newTariffLabelItem = new TariffLabelItem();
                            // The id stays -1 until updateTariffLabelTreeItem returns and its
                            // result replaces it through setId inside tryCall.
                            newTariffLabelItem.setId(-1);
                            newTariffLabelItem.setParentId(((TariffLabelItem) object).getId());
                            newTariffLabelItem.setTitle("Новая метка");

                            DefaultMutableTreeNode newTariffLabelTreeNode = new DefaultMutableTreeNode();
                            newTariffLabelTreeNode.setUserObject(newTariffLabelItem);

                            DefaultTreeModel defaultTreeModel = (DefaultTreeModel) filterLabelTree.getModel();
                            // Index getChildCount() appends the node as the last child; for
                            // example, a parent with 3 children gets the new node at index 3.
                            defaultTreeModel.insertNodeInto(newTariffLabelTreeNode, tariffLabelTreeNode, tariffLabelTreeNode.getChildCount());

                            // Expands the parent so the new child row is visible and can be
                            // renamed right away.
                            filterLabelTree.expandPath(new TreePath(tariffLabelTreeNode.getPath()));
                            filterLabelTree.scrollPathToVisible(new TreePath(tariffLabelTreeNode.getPath()));

                            tryCall(() ->
                                newTariffLabelItem.setId(tariffService.get().updateTariffLabelTreeItem(newTariffLabelItem)));
                        }
                    }
                }
            }
        }));

        // Only starts editing; the title is saved by the Enter handler of the editor built in
        // initFilterLabelTree.
        popupEditorMenu.add(new JMenuItem(new BGUAction("renameTarifLabel", "Переименовать метку") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите метку.");

                if (treePath != null) {
                    filterLabelTree.startEditingAtPath(treePath);
                }
            }
        }));

        // Deletes one label. The root is never removed, and a node with children is refused, so a
        // branch can only be removed leaf by leaf.
        popupEditorMenu.add(new JMenuItem(new BGUAction("dropTarifLabel", "Удалить метку") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите метку.");

                if (treePath != null) {
                    Object selectedObject = treePath.getLastPathComponent();

                    if (selectedObject instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) selectedObject;

                        if (tariffLabelTreeNode.isRoot()) {
                            ClientUtils.showErrorMessageDialog("Корневой элемент удалить нельзя.");
                        } else if (!tariffLabelTreeNode.isLeaf()) {
                            ClientUtils.showErrorMessageDialog("Удалить нельзя, т.к. метка содержит дочерние метки, удалите сначала их.");
                        } else {
                            Object object = tariffLabelTreeNode.getUserObject();

                            if (object instanceof TariffLabelItem) {
                                boolean removeFlag = true;
                                TariffLabelItem tariffLabelItem = (TariffLabelItem) object;
                                // A confirmation is asked only when the label is linked to
                                // tariffs; a count of 3 puts "(3)" in the question, while a count
                                // of 0 removes the label without asking.
                                int tariffCount = tariffLabelItem.getTariffLinkCount();

                                if (tariffCount > 0) {
                                    removeFlag = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                                            "Метка используется в тарифах (" + tariffCount + ").\n"
                                                    + "Подтвердите удаление.",
                                            "Запрос подтверждения", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                                }

                                // The node leaves the model before the server call, so the tree
                                // changes even while the request is still being made.
                                if (removeFlag) {
                                    ((DefaultTreeModel) filterLabelTree.getModel()).removeNodeFromParent(tariffLabelTreeNode);

                                    tryCall(() -> tariffService.get().removeTariffLabelTreeItem(tariffLabelItem.getId()));
                                }
                            }
                        }
                    }
                }
            }
        }));

        // Marks the selected label and each of its ancestors up to the root, repainting each
        // changed node.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectParent", "Выбрать всех родителей") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The item's parent is the popup, and the popup's invoker is the component it was
                // shown on; the cast requires that component to be a TariffLabelTree.
                JMenuItem mi = (JMenuItem) e.getSource();
                TariffLabelTree tree = (TariffLabelTree) ((JPopupMenu) mi.getParent()).getInvoker();

                Object selectedObject = tree.getLastSelectedPathComponent();

                if (selectedObject instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) selectedObject;

                    while (tariffLabelTreeNode != null) {
                        Object object = tariffLabelTreeNode.getUserObject();

                        if (object instanceof TariffLabelItem) {
                            ((TariffLabelItem) object).setSelected(true);

                            ((DefaultTreeModel) tree.getModel()).nodeChanged(tariffLabelTreeNode);
                        }

                        // getParent returns null past the root, which ends the loop; the root is
                        // also marked if its user object is a TariffLabelItem.
                        tariffLabelTreeNode = (DefaultMutableTreeNode) tariffLabelTreeNode.getParent();
                    }
                }

                // Fires even when nothing was selected, so the owning TariffPanel reloads after
                // every use of this action.
                tree.firePropertyChange("changeSelected", false, true);
            }
        }));

        // Marks the selected label and its whole subtree by walking in pre-order until the walk
        // leaves the subtree.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectChildren", "Выбрать всех детей") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem) e.getSource();
                TariffLabelTree tree = (TariffLabelTree) ((JPopupMenu) mi.getParent()).getInvoker();

                Object selectedObject = tree.getLastSelectedPathComponent();

                if (selectedObject instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) selectedObject;

                    // Saved so that the walk can tell when it has left the subtree: a node at this
                    // level or higher is no longer a descendant.
                    int selectNodeLevel = tariffLabelTreeNode.getLevel();

                    while (tariffLabelTreeNode != null) {
                        Object object = tariffLabelTreeNode.getUserObject();

                        if (object instanceof TariffLabelItem) {
                            ((TariffLabelItem) object).setSelected(true);

                            ((DefaultTreeModel) tree.getModel()).nodeChanged(tariffLabelTreeNode);
                        }

                        // getNextNode gives the pre-order successor over the whole tree. For
                        // example, if the selection is at level 1 with children at level 2, the
                        // walk passes the children and stops at the next level-1 sibling.
                        tariffLabelTreeNode = tariffLabelTreeNode.getNextNode();

                        if ((tariffLabelTreeNode == null) || (tariffLabelTreeNode.getLevel() <= selectNodeLevel)) {
                            break;
                        }
                    }
                }

                tree.firePropertyChange("changeSelected", false, true);
            }
        }));

        // Clears the mark on every label in the tree, whatever is selected.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectReset", "Сброс выделения") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem) e.getSource();
                TariffLabelTree tree = (TariffLabelTree) ((JPopupMenu) mi.getParent()).getInvoker();

                // Starts at the root's successor, so the root's own mark is never cleared here.
                DefaultMutableTreeNode tariffLabelTreeNode = ((DefaultMutableTreeNode) tree.getModel().getRoot()).getNextNode();
                while (tariffLabelTreeNode != null) {
                    Object object = tariffLabelTreeNode.getUserObject();

                    if (object instanceof TariffLabelItem) {
                        ((TariffLabelItem) object).setSelected(false);

                        ((DefaultTreeModel) tree.getModel()).nodeChanged(tariffLabelTreeNode);
                    }

                    tariffLabelTreeNode = tariffLabelTreeNode.getNextNode();
                }

                tree.firePropertyChange("changeSelected", false, true);
            }
        }));
    }

    /**
     * Reloads the whole tree from the server with tpId -1, the same call the rename handler makes
     * after a save.
     */
    public void setLabelTreeData() {
        setLabelTreeData(filterLabelTree, -1);
    }

    /**
     * If the service call throws, the error is shown and the tree still gets data, namely the
     * empty list created before the try.
     */
    private void setLabelTreeData(TariffLabelTree tariffLabelTree, int tpId) {
        List<TariffLabelItem> data = new ArrayList<>();

        try {
            data = tariffService.get().getTariffLabelTreeItemList(tpId);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        tariffLabelTree.setData(data);
    }

    /**
     * Updates the title and tariff link count of existing nodes in place, matched by id; nodes are
     * neither added nor removed.
     */
    public void updateFilterLabelTreeData(List<TariffLabelItem> data) {
        DefaultTreeModel treeModel = (DefaultTreeModel) filterLabelTree.getModel();

        for (TariffLabelItem item : data) {
            // Each incoming item starts a new pre-order search from the root, so the cost is items
            // times nodes; items with no matching node are skipped.
            for (DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) treeModel.getRoot(); tariffLabelTreeNode != null; tariffLabelTreeNode = tariffLabelTreeNode.getNextNode()) {
                Object object = tariffLabelTreeNode.getUserObject();

                if (object instanceof TariffLabelItem) {
                    TariffLabelItem currentItem = (TariffLabelItem) object;

                    if (currentItem.getId() == item.getId()) {
                        currentItem.setTitle(item.getTitle());
                        currentItem.setTariffLinkCount(item.getTariffLinkCount());
                        treeModel.nodeChanged(tariffLabelTreeNode);
                        // Stops at the first node with the same id, so only that node is updated.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Connects the tree to the owning panel and installs the custom editor and the initial filter
     * popup.
     */
    private void initFilterLabelTree() {
        // Order matters: pages are rebuilt with initPages before trySetData loads data for the new
        // label set.
        filterLabelTree.addPropertyChangeListener(e -> {
            if ("changeSelected".equals(e.getPropertyName())) {
                tariffPanel.initPages();
                tariffPanel.trySetData();
            }
        });

        // Minimal editor. Its listener methods keep nothing, stopCellEditing always agrees, and
        // cancelling does nothing; a title is saved only by pressing Enter in the text field.
        TreeCellEditor editor = new TreeCellEditor() {
            // User object of the node last passed to getTreeCellEditorComponent; the Enter handler
            // reads it back.
            private Object editValue;

            @Override
            public boolean stopCellEditing() {
                return true;
            }

            @Override
            public boolean shouldSelectCell(EventObject anEvent) {
                // Returning false means starting an edit never changes the tree's selection.
                return false;
            }

            @Override
            public void removeCellEditorListener(CellEditorListener l) {
            }

            @Override
            public boolean isCellEditable(EventObject anEvent) {
                // The result is true only for a null event, that is, editing started from code
                // without an event; for any other event it starts false, and the mouse branch
                // below only sets it false.
                boolean result = anEvent == null;

                if (!result) {
                    TariffLabelTree tree = (TariffLabelTree) anEvent.getSource();

                    if (anEvent instanceof MouseEvent) {
                        MouseEvent event = (MouseEvent) anEvent;

                        TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
                        Object selectedObject = treePath.getLastPathComponent();

                        if (selectedObject instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) selectedObject;

                            if (tariffLabelTreeNode.isRoot()) {
                                result = false;
                            }
                        }
                    }
                }

                return result;
            }

            @Override
            public Object getCellEditorValue() {
                return editValue;
            }

            @Override
            public void cancelCellEditing() {
            }

            @Override
            public void addCellEditorListener(CellEditorListener l) {
            }

            // A new text field is built for each edit. Enter writes the text into the item, saves
            // it, ends editing and reloads the tree from the server.
            @Override
            public Component getTreeCellEditorComponent(final JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
                final JTextField comp = new JTextField();
                comp.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            TariffLabelItem tariffLabelItem = (TariffLabelItem) editValue;

                            // The title is set on the shared item before the save, so the tree
                            // shows the new text even if the reload brings nothing back.
                            tariffLabelItem.setTitle(comp.getText());

                            tryCall(() -> tariffService.get().updateTariffLabelTreeItem(tariffLabelItem));

                            // Editing is ended before the reload, so that no editor is still open
                            // while setLabelTreeData replaces the tree's data.
                            tree.stopEditing();

                            setLabelTreeData(filterLabelTree, -1);
                        }
                    }
                });

                if (value instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
                    editValue = treeNode.getUserObject();
                    // The field starts with getGuiTitle, while what the user types is stored
                    // through setTitle.
                    comp.setText(((TariffLabelItem) editValue).getGuiTitle());
                    comp.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
                }

                comp.repaint();

                // Row 0 gets no editor component; every other row gets the text field.
                return row > 0 ? comp : null;
            }
        };

        // DefaultTreeCellEditor wraps the custom editor and draws the node icon beside the field,
        // using the same icons as ModeEditorTreeCellRenderer.
        DefaultTreeCellEditor e = new DefaultTreeCellEditor(filterLabelTree, new DefaultTreeCellRenderer() {
            {
                setOpenIcon(ClientUtils.getIcon("node.png"));
                setClosedIcon(ClientUtils.getIcon("node.png"));
                setLeafIcon(ClientUtils.getIcon("leaf.png"));
            }
        }, editor);
        filterLabelTree.setCellEditor(e);
        // The filter popup is installed first, to match the mode the panel starts in.
        filterLabelTree.setPopupMenu(popupFilterMenu);
    }

    /**
     * Any mode other than "editor" gets the filter setup. In editor mode the tree is editable,
     * which is also the condition TreeDragSource checks before starting a drag. Each call installs
     * a new renderer instance.
     */
    private void switchLabelMode(String mode) {
        if ("editor".equals(mode)) {
            filterLabelTree.setEditable(true);
            // Node selection handling is switched off while editing and switched back on in the
            // filter branch below.
            filterLabelTree.offNodeSelectionListener();
            filterLabelTree.setCellRenderer(new ModeEditorTreeCellRenderer());
            filterLabelTree.setPopupMenu(popupEditorMenu);
        } else {
            filterLabelTree.setEditable(false);
            filterLabelTree.onNodeSelectionListener();
            filterLabelTree.setCellRenderer(new TariffLabelTreeCellRenderer());
            filterLabelTree.setPopupMenu(popupFilterMenu);
        }
    }

    /**
     * Small toggle button whose text is the first character of its tooltip; for example, the
     * tooltip "Фильтр" gives the text "Ф", so the tooltip must not be empty.
     */
    class ModeButton extends JToggleButton {

        ModeButton(String actionCommand, ButtonGroup buttonGroup, ActionListener actionListener, String toolTipText) {
            setMargin(new Insets(0, 0, 0, 0));
            // Zero margins and a 20 by 16 preferred size leave room for just the single character.
            setPreferredSize(new Dimension(20, 16));
            setToolTipText(toolTipText);
            // Joins the group and the listener itself, so the caller only has to create the button
            // and add it to the row.
            buttonGroup.add(this);
            addActionListener(actionListener);
            setActionCommand(actionCommand);
            setText(String.valueOf(toolTipText.charAt(0)));
        }
    }

    /**
     * Editor-mode renderer that appends the label id to the title; for example, title "Prices"
     * with id 12 shows as "Prices [#12]".
     */
    class ModeEditorTreeCellRenderer extends DefaultTreeCellRenderer {

        public ModeEditorTreeCellRenderer() {
            setOpenIcon(ClientUtils.getIcon("node.png"));
            setClosedIcon(ClientUtils.getIcon("node.png"));
            setLeafIcon(ClientUtils.getIcon("leaf.png"));
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (component instanceof JLabel) {
                // The value is cast without a check, so every row must be a
                // DefaultMutableTreeNode; user objects of any other type keep the default text.
                DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) value;

                Object object = tariffLabelTreeNode.getUserObject();

                if (object instanceof TariffLabelItem) {
                    TariffLabelItem tariffLabelItem = (TariffLabelItem) object;

                    ((JLabel) component).setText(tariffLabelItem.getTitle() + " [#" + tariffLabelItem.getId() + "]");
                }
            }

            return component;
        }
    }

    /**
     * Drop handling for the label tree; the DropTarget created in the constructor attaches this
     * listener to the tree.
     */
    class TreeDropTarget implements DropTargetListener {
        DropTarget target;
        JTree targetTree;

        public TreeDropTarget(JTree tree) {
            targetTree = tree;
            target = new DropTarget(targetTree, this);
        }

        public void dragEnter(DropTargetDragEvent dtde) {
            // Every drag is accepted on entry with its own action; the real checks happen in drop.
            dtde.acceptDrag(dtde.getDropAction());
        }

        public void dragOver(DropTargetDragEvent dtde) {
        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        /**
         * The new parent is the row closest to the drop point, so dropping below the last row
         * targets that row. The item's parent id is changed, a new node for it is added as the
         * last child of the target, and the change is saved. dropComplete(true) then lets the drag
         * source remove the old node.
         */
        public void drop(DropTargetDropEvent dtde) {
            Point pt = dtde.getLocation();
            JTree tree = (JTree) dtde.getDropTargetContext().getComponent();

            TreePath parentPath = tree.getClosestPathForLocation(pt.x, pt.y);
            if (parentPath != null) {
                try {
                    Transferable tr = dtde.getTransferable();
                    DataFlavor[] flavors = tr.getTransferDataFlavors();
                    // Only the first flavor the transferable supports is used; the break below
                    // ends the loop after it.
                    for (int i = 0; i < flavors.length; i++) {
                        if (!tr.isDataFlavorSupported(flavors[i])) {
                            continue;
                        }

                        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
                        TariffLabelItem parentTariffLabelItem = (TariffLabelItem) parent.getUserObject();
                        TariffLabelItem newTariffLabelItem = (TariffLabelItem) tr.getTransferData(flavors[i]);

                        // Dropping a label onto itself, for example label 7 onto label 7, fails
                        // this check and ends in rejectDrop.
                        if (parentTariffLabelItem.getId() != newTariffLabelItem.getId()) {
                            newTariffLabelItem.setParentId(parentTariffLabelItem.getId());

                            dtde.acceptDrop(dtde.getDropAction());

                            DefaultMutableTreeNode newTariffLabelTreeNode = new DefaultMutableTreeNode();
                            newTariffLabelTreeNode.setUserObject(newTariffLabelItem);

                            DefaultTreeModel defaultTreeModel = (DefaultTreeModel) tree.getModel();
                            defaultTreeModel.insertNodeInto(newTariffLabelTreeNode, parent, parent.getChildCount());

                            tryCall(() -> tariffService.get().updateTariffLabelTreeItem(newTariffLabelItem));

                            tree.expandPath(new TreePath(parent.getPath()));
                            tree.scrollPathToVisible(new TreePath(parent.getPath()));

                            dtde.dropComplete(true);

                            return;
                        }

                        // Reached when the ids match; leaves the loop so that the drop is
                        // rejected.
                        break;
                    }
                    dtde.rejectDrop();
                } catch (Exception e) {
                    ClientUtils.showErrorMessageDialog(e);
                    dtde.rejectDrop();
                }
            } else {
                dtde.rejectDrop();
            }
        }
    }

    /**
     * Carries one label item during a drag under a single flavor whose representation class is
     * TariffLabelItem.
     */
    class TransferableTariffLabelItem implements Transferable {

        DataFlavor TARIFF_LABEL_ITEM_FLAVOR = new DataFlavor(TariffLabelItem.class, "TariffLabelItem");

        DataFlavor flavors[] = {TARIFF_LABEL_ITEM_FLAVOR};

        Object object;

        public TransferableTariffLabelItem(Object object) {
            this.object = object;
        }

        public synchronized DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Only the representation class is compared, so any flavor built for TariffLabelItem
            // matches, whatever its name.
            return (flavor.getRepresentationClass() == TariffLabelItem.class);
        }

        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return object;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    /**
     * Starts drags from the label tree and removes the dragged node once a move succeeds. oldNode
     * is set when the gesture starts and read again when the drag ends.
     */
    class TreeDragSource implements DragSourceListener, DragGestureListener {
        DragSource source;
        DragGestureRecognizer recognizer;
        TransferableTariffLabelItem transferable;
        DefaultMutableTreeNode oldNode;
        JTree sourceTree;

        public TreeDragSource(JTree tree, int actions) {
            sourceTree = tree;
            source = new DragSource();
            recognizer = source.createDefaultDragGestureRecognizer(sourceTree, actions, this);
        }

        public void dragGestureRecognized(DragGestureEvent dge) {
            TreePath path = sourceTree.getSelectionPath();

            // A null path means nothing is selected, and a path count of 1 means the root is
            // selected; neither can be dragged.
            if ((path == null) || (path.getPathCount() <= 1)) {
                return;
            }

            oldNode = (DefaultMutableTreeNode) path.getLastPathComponent();

            // Only leaves can be dragged, and only while the tree is editable, which happens in
            // editor mode.
            if (oldNode.isLeaf() && sourceTree.isEditable()) {
                transferable = new TransferableTariffLabelItem(oldNode.getUserObject());
                dge.startDrag(DragSource.DefaultMoveDrop, transferable, this);
            }
        }

        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
        }

        public void dragOver(DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        public void dragDropEnd(DragSourceDropEvent dsde) {
            // The old node is removed only when the drop succeeded as a move; a rejected drop or a
            // copy leaves the source tree unchanged.
            if (dsde.getDropSuccess() && (dsde.getDropAction() == DnDConstants.ACTION_MOVE)) {
                ((DefaultTreeModel) sourceTree.getModel()).removeNodeFromParent(oldNode);
            }
        }
    }
}
