/*
 * A Swing panel for managing a tree of contract labels, with a right-click menu and a modal editor
 * dialog. The tree is filled from ContractLabelService, which is looked up lazily from the
 * context. Mouse clicks, popup menu items and named actions passed to performAction all lead to
 * the same add, edit, delete and refresh paths. Each change is written to the service, and the
 * whole tree is then reloaded from it rather than patched in place. The field node holds the item
 * being added or edited and is passed to LabelEditorDialog, which saves it in doApply.
 */
package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;

public class ContractLabelEditor extends BGUPanel {
    /**
     * Set by addItem or editItem just before a dialog opens, so it always refers to the item that
     * the most recent dialog is editing.
     */
    private ContractLabelItem node = null;
    private ContractLabelTree labelTree = new ContractLabelTree(false, true, true);
    private ContractLabelService contractLabelService;
    private JPanel tablePanel = new JPanel();
    /**
     * Each click toggles whether the tree shows label IDs; the checkbox state itself is never
     * read.
     */
    private JCheckBox showHideLabelIds = new JCheckBox("Показать/скрыть ID меток договоров");

    @Override
    protected void jbInit() throws Exception {
        // для запрета меню по правой кнопке мыши
        labelTree.setPopupMenu(null);
        // The service getter is called here for the first time, so the lookup runs before setData
        // needs it.
        labelTree.enableSortableDnD(getContractLabelService());

        setData();

        tablePanel.setLayout(new GridBagLayout());
        tablePanel.add(new JScrollPane(labelTree), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(showHideLabelIds, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // A right click opens a menu built for the current selection, and a left double-click
        // edits the selected row. A plain left click with nothing selected clears any leftover
        // selection state.
        labelTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selection is read when the click is handled, so it reflects whatever the
                // tree already did with this click.
                boolean isSelectedRow = labelTree.getSelectedIds().size() > 0;

                if (SwingUtilities.isRightMouseButton(e)) {
                    showPopupMenu(e, isSelectedRow);
                } else if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    editItem();
                } else {
                    if (SwingUtilities.isLeftMouseButton(e) && !isSelectedRow) {
                        labelTree.clearSelection();
                    }
                }
            }
        });

        showHideLabelIds.addActionListener(e -> labelTree.switchVisibleIdLabels());

        this.setLayout(new GridBagLayout());
        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean performAction(String action) {
        try {
            ContractLabelItem selectedItem = labelTree.getSelectedItem();
            // Checking for null here lets the type test on the next check call
            // getContractLabelType without a null check of its own.
            if (("editItem".equals(action) || "deleteItem".equals(action)) && selectedItem == null) {
                ClientUtils.showErrorMessageDialog("Не выбрана метка");
                return false;
            }

            // Items of type LABEL cannot be deleted while they still have children, so the user is
            // asked to empty them first.
            if ("deleteItem".equals(action) && ContractLabelType.LABEL.equals(selectedItem.getContractLabelType())) {
                ClientUtils.showErrorMessageDialog("Очистите категорию для её удаления");
                return false;
            }

            switch (action) {
                case "refresh":
                    labelTree.setData(getContractLabelService().getContractLabelTreeItemList(-1, false));
                    break;
                // With no selection, the new label goes under parent id 100. With a LABEL row
                // selected, it goes under that row's id. For any other selected type, nothing
                // happens.
                case "newItem":
                    if (selectedItem == null)
                        addItem(false, 100);
                    else if (selectedItem.getContractLabelType().equals(ContractLabelType.LABEL))
                        addItem(false, selectedItem.getId());
                    break;
                case "editItem":
                    if(selectedItem == null)
                        break;
                    if (ContractLabelType.LABEL.equals(selectedItem.getContractLabelType()) || ContractLabelType.LABEL_ITEM.equals(selectedItem.getContractLabelType())) {
                        editItem();
                    }
                    break;
                case "deleteItem":
                    if (selectedItem != null && ContractLabelType.LABEL_ITEM.equals(selectedItem.getContractLabelType()))
                        deleteItem();
                    break;
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        return true;
    }

    /**
     * Passing 1 as parentId makes the non-category branch below ignore it and use the selected
     * row's id, or 100 if nothing is selected.
     */
    private void addItem(boolean isCategory) {
        addItem(isCategory, 1);
    }

    /**
     * Id 0 marks the item as new when it is saved. For a category, any parentId of 0 or less
     * becomes 1.
     */
    private void addItem(boolean isCategory, int parentId) {
        node = new ContractLabelItem();
        node.setId(0);

        if (isCategory) {
            node.setContractLabelType(ContractLabelType.LABEL);
            node.setParentId(parentId > 0 ? parentId : 1);
        } else {
            node.setContractLabelType(ContractLabelType.LABEL_ITEM);
            ContractLabelItem parentItem = labelTree.getSelectedItem();
            // A parentId above 1 wins outright. Otherwise the selected row's id is used, and 100
            // is used when nothing is selected. For example, addItem(false) with row 205 selected
            // gives parent 205, and with no selection gives 100.
            int parent = parentId > 1 ? parentId : parentItem != null ? parentItem.getId() : 100;
            node.setParentId(parent);
        }

        new LabelEditorDialog("Добавление метки", node).open();
    }

    public void editItem() {
        node = labelTree.getSelectedItem();
        // The row with id 1 and any direct child of id 1 are refused. Children of id 1 are pointed
        // to the separate groups section instead.
        if (node == null || node.getId() == 1) {
            ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
            return;
        } else if (node.getParentId() == 1) {
            ClientUtils.showErrorMessageDialog("Для редактирования групп перейдите в \"Договоры - группы\"");
            return;
        }
        new LabelEditorDialog("Редактирование метки", node).open();
    }

    /**
     * The item is captured before the confirmations run, so the delete targets the row that was
     * selected when the action started.
     */
    private void deleteItem() {
        ContractLabelItem contractLabelItem = labelTree.getSelectedItem();

        tryCall(() -> {
            if (ClientUtils.confirm("Удалить выбранную метку?", "Удаление")) {
                // The contract count is fetched only after the first confirmation, so cancelling
                // costs no service call.
                int contractsWithLabel = getContractLabelService().getContractCountByLabel(contractLabelItem.getId());
                if (contractsWithLabel > 0 && !ClientUtils.confirm("Удаляемая метка есть на " + contractsWithLabel + " договоре.\n" +
                        "При удалении метка будет удалена со всех договоров.\n" +
                        "Удалить?", "Внимание")) {
                    return;
                }

                //если родитель данным объектом становится пуст, то переводить его в тип метки
                if (contractLabelItem.getParentId() > 0) {
                    ContractLabelItem parent = labelTree.getLabelItemById(contractLabelItem.getParentId());
                    if (parent != null && (Utils.isEmptyCollection(parent.getChildren()) || parent.getChildren().size() == 1)) {
                        parent.setContractLabelType(ContractLabelType.LABEL_ITEM);
                        getContractLabelService().updateContractLabelTreeItem(parent);
                    }
                }
                // A non-empty item asks for a second confirmation. Either way the tree is reloaded
                // only after a removal actually happened.
                if (Utils.notEmptyCollection(contractLabelItem.getChildren())) {
                    if (ClientUtils.confirm("Категория не пуста. Возможно вложенные метки используются в договорах. Удалить?", "ВНИМАНИЕ")) {
                        getContractLabelService().removeContractLabelTreeItem(contractLabelItem.getId());
                        labelTree.setData(getContractLabelService().getContractLabelTreeItemList(-1, false));
                    }
                } else {
                    getContractLabelService().removeContractLabelTreeItem(contractLabelItem.getId());
                    labelTree.setData(getContractLabelService().getContractLabelTreeItemList(-1, false));
                }
            }
        });
    }

    /**
     * Reloads the whole tree from the service with the arguments -1 and false. doApply and the
     * refresh action rely on this to show saved changes.
     */
    public void setData() throws Exception {
        labelTree.setData(getContractLabelService().getContractLabelTreeItemList(-1, false));
    }

    /**
     * The menu items are built fresh on each right click, so their texts and handlers reflect the
     * current selection.
     */
    private void showPopupMenu(MouseEvent mouseEvent, boolean isSelectedRow) {
        JMenuItem addItem = new JMenuItem("Добавить метку");
        addItem.addActionListener(e -> addItem(false));
        JMenuItem editItem = new JMenuItem("Изменить");
        editItem.addActionListener(e -> editItem());
        JMenuItem switchEditable = new JMenuItem("");
        // Flips the item's forbidden-edit flag, saves it, and reloads the tree through the refresh
        // action so the menu text matches next time.
        switchEditable.addActionListener(e -> {
            try {
                ContractLabelItem selectedItem = labelTree.getSelectedItem();
                if (selectedItem != null) {
                    selectedItem.setForbiddenEdit(!selectedItem.isForbiddenEdit());
                    getContractLabelService().updateContractLabelTreeItem(selectedItem);
                    performAction("refresh");
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        // Clearing the menu first keeps items from earlier right-clicks out of the rebuilt menu.
        getPopupMenu().removeAll();

        if (isSelectedRow) {
            ContractLabelItem selectedItem = labelTree.getSelectedItem();
            // A missing selection or a non-positive id returns before show, so no menu appears.
            if (selectedItem == null || selectedItem.getId() <= 0) return;

            switch (selectedItem.getContractLabelType()) {
                case LABEL:
                    popupMenu.add(addItem);
                    popupMenu.add(editItem);
                    break;
                case LABEL_ITEM:
                    // An add entry is offered for a LABEL_ITEM only when its parent id is 100.
                    // Edit, delete and the edit-lock toggle are always offered.
                    if (selectedItem.getParentId() == 100)
                        popupMenu.add(addItem);
                    popupMenu.add(editItem);
                    popupMenu.add("Удалить метку").addActionListener(e -> deleteItem());
                    popupMenu.addSeparator();
                    switchEditable.setText(selectedItem.isForbiddenEdit() ? "Разрешить правку" : "Запретить правку");
                    popupMenu.add(switchEditable);
                    break;
                case GROUP:
                case GROUP_ITEM:
                    // Group items with an id below 66 show a message and return, so no menu opens.
                    // Group items at 66 or above fall through and show the menu with nothing
                    // added.
                    if (selectedItem.getId() < 66) {
                        ClientUtils.showErrorMessageDialog("Для редактирования групп перейдите в раздел \"Договоры - группы\"");
                        return;
                    }
                    break;
            }
        }

        popupMenu.show(labelTree, mouseEvent.getX(), mouseEvent.getY());
    }

    /**
     * The service port is fetched on first use and cached, so every later call reuses the same
     * instance.
     */
    private ContractLabelService getContractLabelService() {
        if (contractLabelService == null)
            contractLabelService = getContext().getPort(ContractLabelService.class);

        return contractLabelService;
    }

    /**
     * An inner class, so it can reach the outer labelTree, the service and setData to save the
     * item and refresh the tree.
     */
    class LabelEditorDialog extends BGEditorDialog<ContractLabelItem> {
        private JTextField upId = new JTextField("");
        private JTextField titleName = new JTextField(40);
        private JTextArea comment = new JTextArea(3, 40);

        public LabelEditorDialog(String title, ContractLabelItem data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // The parent id is shown read-only, because the parent is fixed by how the dialog was
            // opened.
            upId.setEnabled(false);
            titleName.setMinimumSize(new Dimension(4, 24));
            titleName.setPreferredSize(new Dimension(4, 24));

            comment.setMargin(new Insets(3, 3, 3, 3));
            comment.setWrapStyleWord(true);
            comment.setLineWrap(true);

            panel.add(new JLabel("ID родителя"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(upId, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Наименование"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(titleName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Комментарий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));

            // The fields are filled from data after the layout is built, so a new item shows its
            // preset parent id and empty title and comment.
            upId.setText(String.valueOf(data.getParentId()));
            titleName.setText(data.getTitle());
            comment.setText(data.getComment());
        }

        @Override
        public boolean doApply() throws Exception {
            if (Utils.isBlankString(titleName.getText())) {
                ClientUtils.showErrorMessageDialog("Введите название");
                return false;
            }

            //если выбранный родитель - простая метка, то перевести его в категорию
            if (data.getParentId() > 0) {
                // The match only succeeds when the selected row is the item's parent, as when
                // adding under a selected LABEL_ITEM. When editing, the selected row is the item
                // itself.
                ContractLabelItem parent = labelTree.getSelectedItem();
                if (parent != null && parent.getId() == data.getParentId() && parent.getContractLabelType().equals(ContractLabelType.LABEL_ITEM)) {
                    parent.setContractLabelType(ContractLabelType.LABEL);
                    getContractLabelService().updateContractLabelTreeItem(parent);
                }
            }

            // The title and comment are copied into data only after validation, so a rejected
            // apply leaves the item untouched.
            data.setTitle(titleName.getText());
            data.setComment(comment.getText());
            getContractLabelService().updateContractLabelTreeItem(data);

            setData();
            return true;
        }
    }
}
