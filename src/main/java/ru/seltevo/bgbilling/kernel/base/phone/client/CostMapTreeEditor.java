/*
 * Shows the cost map selected in the parent's table as a tree of phone-code prefixes, and lets the
 * user search, edit, delete, import and export its entries. setData reads the map's JSON text,
 * rebuilds CostMapItem nodes recursively and hands the root to the tree-table model. A hidden
 * editor holds three inner forms. Their actions send "CostMap" requests to the "base.phone"
 * module, and the editor's "ok" event reloads the tree through setData. The shared fields
 * currentMapId and selectedCode carry the active map id into every request and the code to
 * reselect across a reload.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * The map it edits is whichever row ServiceConfigCostMap's table has selected when setData runs;
 * it is not passed in.
 */
class CostMapTreeEditor extends BGUPanel {
    /**
     * Source of the selected CostMap; setData reads its table model's selected row on every load.
     */
    private final ServiceConfigCostMap serviceConfigCostMap;

    /**
     * Id of the map shown, sent as costMapId by every form request; it stays -1 until setData has
     * found a selected map.
     */
    private int currentMapId = -1;
    private BGUTreeTable treeTable;
    private BGTreeTableModel<CostMapItem> model;
    private BGEditor editor;
    /**
     * Code to select after the next reload; setData applies it and resets it to null, so a value
     * lasts for one reload only.
     */
    private String selectedCode = null;
    /**
     * Supplies the JSON text of a map by its id, parsed by setData.
     */
    private CostMapTree costMapTree;

    public CostMapTreeEditor(ServiceConfigCostMap serviceConfigCostMap, CostMapTree costMapTree) {
        super(new GridBagLayout());
        this.serviceConfigCostMap = serviceConfigCostMap;
        this.costMapTree = costMapTree;
        setName("tree");

        // built at once, like the table form: setData fills the tree before the form is shown
        build();
    }

    @Override
    protected void jbInit() {
        model = new BGTreeTableModel<CostMapItem>("phoneCode") {

            @Override
            protected void initColumns() {

                // Column 0 gets no property name, so its text comes only from the getValue
                // override below; the other two columns are bound by the names cost and title.
                addColumn("Префикс", CostMapItem.class, -1, 300, -1, null, false);
                addColumn("Цена", 200, 200, 200, "cost", false, DecimalTableCellRenderer.DEFAULT());
                addColumn("Название", -1, 300, -1, "title", false);
            }

            @Override
            public Object getValue(CostMapItem val, int column) throws Exception {
                switch (column) {
                    case 0:
                        // The root that setData builds has no code of its own, so it gets a fixed
                        // label.
                        if (val == root)
                            return "Префиксы";
                        // For example, code 7495 with destination City shows as "7495 City"; with
                        // a null destination only the code is shown.
                        return val.getCode() + (val.getDestination() != null ? " " + val.getDestination() : "");
                    default:
                        return super.getValue(val, column);
                }
            }
        };
        treeTable = new BGUTreeTable(model);
        editor = new BGEditor();
        // The three forms share one editor panel that stays hidden until a form action opens it.
        editor.addForm(new CostMapTreeItemEditor());
        editor.addForm(new CostMapImport());
        editor.addForm(new CostMapExport());
        editor.setVisible(false);
        editor.setBorder(new BGTitleBorder(" Редактирование "));

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // Both toolbar buttons pass their action command to the editor, so the form action
        // registered under that command handles it; IMPORT and EXPORT are added next to the
        // default buttons.
        toolBar.setDefaultButtons(e -> editor.performAction(e.getActionCommand()), new BGDialogToolBar.ButtonData[]{
                BGDialogToolBar.ButtonData.IMPORT, BGDialogToolBar.ButtonData.EXPORT
        });
        toolBar.setFloatable(false);
        toolBar.compact();
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 3), 0, 0));

        BGTextField find = new BGTextField(20);
        JPanel panel = new JPanel(new GridBagLayout());
        BGButton findButton = new BGButton("Найти");
        panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
        ActionListener actionListener;
        // The search walks from the current root with findCodePath. An empty result leaves the
        // selection unchanged; otherwise the whole path is expanded, selected and scrolled into
        // view.
        findButton.addActionListener(actionListener = e -> {
            String text = find.getText();
            CostMapItem root;
            root = model.getRoot();
            CostMapItem[] items = root.findCodePath(text);
            if (items.length > 0) {
                treeTable.scrollPathToVisible(new TreePath(items));
                TreePath path = new TreePath(items);
                treeTable.expandPath(path);
                treeTable.setSelectionPath(path);
                treeTable.scrollPathToVisible(path);
            }
        });

        // Pressing Enter in the search field runs the same search as the button.
        find.addActionListener(actionListener);

        add(panel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
        add(new JScrollPane(treeTable), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
        add(editor, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

        // The table's enabled flag is set to the old value of the editor's "edit" property. So
        // when that flag flips from false to true, the table is disabled while a form is open, and
        // it is enabled again when the flag flips back.
        editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, treeTable, "enabled", "oldValue"));
        // A successful "ok" in any form reloads the tree from server data, and that reload is
        // where a pending selectedCode is applied.
        editor.addActionListener("ok", e -> setData());

        BGButton close = new BGButton("Закрыть");
        close.addActionListener(e -> performActionClose());
        add(close, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 3, 3, 3), 0, 0));
    }

    @Override
    protected void initActions() {

    }

    /**
     * Rebuilds the tree for the map selected in the parent table; if no row is selected, nothing
     * changes, including currentMapId.
     */
    public void setData() {
        CostMap costMap = serviceConfigCostMap.table.model.getSelectedRow();
        if (costMap != null) {
            currentMapId = costMap.getId();
            // A fresh root is made for each load, so nodes from the previous map are never reused.
            CostMapItem root = new CostMapItem();
            try {
                getTree(root, new JSONObject(costMapTree.get(currentMapId)));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            if (root != null) {
                model.setData(root);
                // The saved code is looked up in the new tree, so after an update or delete the
                // affected area is shown again even though every node object was rebuilt.
                if (selectedCode != null) {
                    TreePath path = new TreePath(model.getRoot().findCodePath(selectedCode));
                    treeTable.expandPath(path);
                    treeTable.setSelectionPath(path);
                    treeTable.scrollPathToVisible(path);
                }
                selectedCode = null;
                // The panel is opened at the end of each load that found a selected map.
                performActionOpen();
            }
        }
    }

    /**
     * Copies one JSON node into item and recurses into its childs array, so the tree's depth
     * matches the JSON nesting and children keep their array order.
     */
    private void getTree(CostMapItem item, JSONObject json) {
        // A missing id, code or title falls back to 0 or an empty string, and a missing cost
        // becomes zero.
        item.setId(json.optInt("id"));
        item.setCode(json.optString("code"));
        item.setTitle(json.optString("title"));
        item.setCost(json.optBigDecimal("cost", BigDecimal.ZERO));
        item.setDestination(json.optString("dest"));
        // Unlike the other keys, destId is read with getInt, which throws JSONException when the
        // key is absent or not a number; setData catches that exception.
        item.setDestinationId(json.getInt("destId"));
        JSONArray array = json.optJSONArray("childs");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                CostMapItem childCostMapItem = new CostMapItem();
                getTree(childCostMapItem, array.optJSONObject(index));
                item.addChild(childCostMapItem);
            }
        }
    }

    /**
     * Form for a single price. New and edit fill the code and cost fields, ok sends updateItem,
     * and delete removes every selected row.
     */
    private class CostMapTreeItemEditor extends BGUPanel {
        private BGTextField code = new BGTextField();
        private BGTextField cost = new BGTextField();

        public CostMapTreeItemEditor() {
            super(new GridBagLayout());
            setName("itemEdiitor");
        }

        @Override
        protected void jbInit() {
            code.setHorizontalAlignment(SwingConstants.CENTER);
            add(new JLabel("Код:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(code, new GridBagConstraints(1, 0, 1, 1, .4, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 0), 0, 0));
            add(new JLabel("Цена:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 0), 0, 0));
            add(cost, new GridBagConstraints(3, 0, 1, 1, .6, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
        }

        @Override
        protected void initActions() {
            // New clears both fields, so the ok request adds the code typed in.
            new BGActionNew(e -> {
                code.setEditable(true);
                code.setText("");
                cost.setText("");
                performActionOpen();
            });
            // Edit does nothing without a selected row; otherwise it loads the row's code and its
            // cost as formatted by Utils.formatCost.
            new BGActionEdit(e -> {
                CostMapItem item = model.getSelectedRow();
                if(item != null) {
                    code.setEditable(true);
                    code.setText(item.getCode());
                    cost.setText(Utils.formatCost(item.getCost()));
                    performActionOpen();
                }
            });

            // Deletion is confirmed once for all selected rows, then one deleteItem request is
            // sent for each row.
            new BGActionDelete(e -> {
                List<CostMapItem> items = model.getSelectedRows();
                if (items != null && !items.isEmpty() && (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить цену?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                    // Set if at least one request succeeded; only then is the tree reloaded.
                    boolean Ok = false;
                    for (CostMapItem item : items) {
                        Request request = getContext().newRequest("CostMap");
                        request.setModule("base.phone");
                        request.setAttribute("operation", "deleteItem");
                        request.setAttribute("costMapId", currentMapId);
                        request.setAttribute("code", item.getCode());
                        if (ClientUtils.checkStatus(getContext().getDocument(request)))
                            Ok = true;
                    }
                    if (Ok) {
                        CostMapItem item;
                        // The parent of the selected path is remembered, so after the reload the
                        // selection lands on the node above the deleted one.
                        TreePath path = treeTable.getSelectionPath().getParentPath();
                        if (path != null && (item = (CostMapItem) path.getLastPathComponent()) != null)
                            selectedCode = item.getCode();
                        performActionClose();
                        // This branch reloads the tree itself with setData after closing the form.
                        setData();
                    }
                }
            });

            // Ok sends both fields as typed. The cost text goes to the server unparsed, and the
            // server's status decides success.
            new DefaultAction("ok", "Ok") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    Request req = getContext().newRequest("CostMap");
                    req.setModule("base.phone");
                    req.setAttribute("operation", "updateItem");
                    req.setAttribute("costMapId", currentMapId);
                    req.setAttribute("code", code.getText());
                    req.setAttribute("cost", cost.getText());
                    if (ClientUtils.checkStatus(getContext().getDocument(req))) {
                        // Stored on success, so the next reload selects the saved code.
                        selectedCode = code.getText();
                        performActionClose();
                    }
                }
            };
        }
    }

    /**
     * Form that sends a whole price list to the server, taken either from a file or from a
     * snapshot of the system clipboard.
     */
    private class CostMapImport extends BGUPanel {
        public CostMapImport() {
            super(new GridBagLayout());
            setName("import");
        }

        private JRadioButton fileSource = new JRadioButton("файла");
        private JRadioButton clipSource = new JRadioButton("буфера обмена");
        private JRadioButton importLoad = new JRadioButton("загрузить");
        private JRadioButton importUpdate = new JRadioButton("обновить");
        private BGSelectFilePanel fileSelect;
        private IntTextField prefix;
        private JTextArea clipboard;

        @Override
        protected void jbInit() {
            fileSelect = new BGSelectFilePanel();
            prefix = new IntTextField();
            clipboard = new JTextArea();
            clipboard.setEditable(false);

            // Two button groups make each pair exclusive: file or clipboard as the source, and
            // load or update as the mode.
            ButtonGroup group = new ButtonGroup();
            group.add(fileSource);
            group.add(clipSource);

            group = new ButtonGroup();
            group.add(importLoad);
            group.add(importUpdate);

            add(new JLabel("Взять данные из: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(fileSource, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
            add(clipSource, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

            add(new JLabel("Опции импорта: "), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
            add(importLoad, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
            add(importUpdate, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

            add(new JLabel("Файл:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(fileSelect, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 3), 0, 0));

            add(new JLabel("Добавить префикс:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(prefix, new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));

            new IntTextField();

            add(new JLabel("Содержимое буфера:"), new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapScrollPane(clipboard, 100, 150), new GridBagConstraints(0, 5, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
            // The defaults are file source and load mode.
            fileSource.setSelected(true);
            importLoad.setSelected(true);
        }

        @Override
        protected void initActions() {
            // Opening the import form copies the clipboard's text into the read-only area. A
            // clipboard without text shows an error, and the form opens either way.
            new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("import", "import") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {

                    try {
                        clipboard.setText((String) CostMapImport.this.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                    performActionOpen();
                }
            };
            // Import reads the data, refuses blank input, and sends importMap with the mode, the
            // prefix text and the data.
            new DefaultAction("ok", "Импорт") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    String data = null;
                    if (fileSource.isSelected()) {
                        File file = fileSelect.getSelectedFile();
                        if (file == null) {
                            ClientUtils.showErrorMessageDialog("Выберите файл!");
                            return;
                        }

                        // The file is read whole and decoded as UTF-8, the charset that export
                        // writes; a read error is shown and nothing is sent.
                        try (FileInputStream fis = new FileInputStream(file)) {
                            data = new String(Utils.readByBlock(fis), "UTF-8");
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Ошибка: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    } else {
                        // The clipboard source uses the text captured when the form was opened,
                        // not what the clipboard holds now.
                        data = clipboard.getText();
                    }
                    if (Utils.isBlankString(data)) {
                        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Нет данных!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    Request req = getContext().newRequest("CostMap");
                    req.setModule("base.phone");
                    req.setAttribute("operation", "importMap");
                    req.setAttribute("costMapId", currentMapId);
                    // Update mode sends 1 and load mode sends 0.
                    req.setAttribute("update", importUpdate.isSelected() ? 1 : 0);
                    // The prefix is sent as its raw text, which may be empty.
                    req.setAttribute("prefix", prefix.getText());
                    req.setAttribute("data", data);
                    if (ClientUtils.checkStatus(getContext().getDocument(req))) {
                        performActionClose();
                    }
                }
            };
        }
    }

    /**
     * Form that writes the server's export of the whole map, or of one node, to a chosen file.
     */
    private class CostMapExport extends BGUPanel {

        public CostMapExport() {
            super(new GridBagLayout());
            setName("export");
        }

        private JRadioButton exportAll = new JRadioButton("всё");
        private JRadioButton exportSelected = new JRadioButton("выбранный узел");
        private BGSelectFilePanel fileSelect;

        @Override
        protected void jbInit() {
            ButtonGroup group = new ButtonGroup();
            group.add(exportAll);
            group.add(exportSelected);
            // Whole-map export is the default choice.
            exportAll.setSelected(true);

            fileSelect = new BGSelectFilePanel();

            add(new JLabel("Экспортировать: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(exportAll, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
            add(exportSelected, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

            add(new JLabel("Файл:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(fileSelect, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
        }

        @Override
        protected void initActions() {
            // The export command only opens this form; the ok action does the work.
            new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("export", "export") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    performActionOpen();
                }
            };

            new DefaultAction("ok", "Экспорт") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    File file = fileSelect.getSelectedFile();
                    if (file == null) {
                        ClientUtils.showErrorMessageDialog("Выберите файл!");
                        return;
                    }
                    // A null code exports the whole map. If "selected node" is chosen but no row
                    // is selected, code stays null and the whole map is exported too.
                    String code = null;
                    if (exportSelected.isSelected()) {
                        CostMapItem item = model.getSelectedRow();
                        if (item != null) {
                            code = item.getCode();
                        }
                    }
                    try {
                        // Written as UTF-8, the same charset that import reads. If write throws,
                        // close is skipped.
                        Writer fw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                        // The text comes from PhoneService.exportCostMap for currentMapId, not
                        // from the tree shown here.
                        fw.write(getContext().getWebService(PhoneService.class).exportCostMap(currentMapId, code));
                        fw.flush();
                        fw.close();
                        // The form closes only after the file has been written; on any error it
                        // stays open and the message is shown.
                        performActionClose();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            };
        }
    }
}
