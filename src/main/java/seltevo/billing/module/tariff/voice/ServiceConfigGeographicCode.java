/*
 * Shows geographic call codes as a tree table whose nodes load their children on first expansion,
 * and lets the user search by prefix and add, edit, delete, import or export codes. Three editor
 * panels sit below the tree; showing one hides the other two, and each is built with a reference
 * to this panel. Subclasses supply the code data through getGeographicCode and the
 * call-destination directory through getDestDir. The constructor only builds the layout, so
 * setData must be called to fill the tree. Each server call builds a Request for module
 * "tariff.voice" with this panel's module id and treats the reply as successful only when
 * ClientUtils.checkStatus accepts it.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;
import seltevo.billing.module.tariff.voice.table.CodeModel;
import seltevo.billing.module.tariff.voice.table.CodeNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.common.model.IdTitle;

/**
 * Abstract because the code data and the destination directory differ between subclasses;
 * everything else, from layout to server requests, is shared here.
 */
public abstract class ServiceConfigGeographicCode extends ServiceConfigTabbedPanel {
    private CodeModel model = new CodeModel();
    private JTreeTable tree = new JTreeTable(model);
    /**
     * Assigned once in the constructor, before the layout is built, and used only by loadDest and
     * createDest.
     */
    private Directory dir;

    private BGDialogToolBar toolBar = new BGDialogToolBar();
    /**
     * The order of this list fixes the grid rows of the editors: the code editor goes in row 3,
     * export in row 4 and import in row 5.
     */
    private List<JPanel> editors = new ArrayList<JPanel>();
    private CodeEditor codeEditor = new CodeEditor(this);
    private ExportEditor exportEditor = new ExportEditor(this);
    private ImportEditor importEditor = new ImportEditor(this);

    public ServiceConfigGeographicCode() {
        dir = getDestDir();
        try {
            // A failure while building the layout is shown in a dialog rather than thrown, so
            // construction still completes with whatever parts were added.
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        this.rb_name = "seltevo.billing.module.tariff.voice.setup";
        getModuleDoc(ServiceConfigGeographicCode.class);
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        final BGTextField find = new BGTextField(20);
        BGButton findButton = new BGButton("Найти");
        panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        {
            // Children appear only after a node is expanded, so one lookup may stop at a shallow
            // node; the loop expands the node it found and searches again. It ends when the found
            // prefix equals the text, when nothing is found, or when an expansion leaves the found
            // prefix unchanged. For example, if the first lookup for "7495" returns "7" and the
            // next returns "74", the loop goes on; if it returns "7" again, it stops.
            ActionListener findAction = e -> {
                String text = find.getText();
                CodeNode root = model.getRoot();

                CodeNode node = root.findParentNode(text);
                // раскрываем пока есть изменения
                while (node != null && !node.prefix.equals(text)) {
                    String findedPrefix = node.prefix;
                    tree.getTree().expandPath(new TreePath(node.getPath()));
                    node = root.findParentNode(text);

                    if (findedPrefix.equals(node.prefix))
                        break; // по каким-то причинам не можем раскрыть дальше и выходим
                }

                // The node is looked up again after scrolling, and that fresh result is the one
                // expanded, selected and scrolled into view. The match is therefore shown with its
                // children opened.
                if (node != null) {
                    tree.getTree().scrollPathToVisible(new TreePath(node.getPath()));
                    node = root.findParentNode(text);
                    TreePath path = new TreePath(node.getPath());
                    tree.getTree().expandPath(path);
                    tree.getTree().setSelectionPath(path);
                    tree.getTree().scrollPathToVisible(path);
                }
            };
            // The same search runs from the button and from the text field's own action event.
            findButton.addActionListener(findAction);
            find.addActionListener(findAction);
        }

        add(panel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        add(new JScrollPane(tree), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // The toolbar and the popup menu both feed toolBarAction, which tells the actions apart
        // only by the action command string.
        toolBar.setDefaultButtons(e -> toolBarAction(e),
                new BGDialogToolBar.ButtonData[]{BGDialogToolBar.ButtonData.NEW_ITEM,
                BGDialogToolBar.ButtonData.EDIT_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ALL_ITEM,
                BGDialogToolBar.ButtonData.IMPORT,
                BGDialogToolBar.ButtonData.EXPORT});

        toolBar.setFloatable(false);

        editors.add(codeEditor);
        editors.add(exportEditor);
        editors.add(importEditor);

        // Keeps at most one editor on screen: whenever one editor becomes visible, this listener
        // hides every other editor in the list.
        ComponentListener editorsListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                Component comp = e.getComponent();
                for (JPanel editor : editors) {
                    if (comp != editor) {
                        editor.setVisible(false);
                    }
                }
            }
        };

        // Rows 0 to 2 hold the toolbar, the search bar and the tree. The editors follow from row 3
        // with zero vertical weight, so only the tree takes any extra height.
        int pos = 3;
        for (JPanel editor : editors) {
            editor.addComponentListener(editorsListener);
            add(editor, new GridBagConstraints(0, pos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // The editors start hidden and become visible only through their own startEdit calls.
            editor.setVisible(false);
        }

        TreeWillExpandListener tweListener = new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                CodeNode node = (CodeNode) event.getPath().getLastPathComponent();
                // Loading happens once per node: the first expansion sets the flag and fires a
                // structure change so the model rebuilds that node's children. Later expansions
                // skip this step.
                if (!node.loaded) {
                    node.loaded = true;
                    model.fireTreeStructureChanged(node);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        };

        tree.getTree().setRootVisible(true);
        tree.addTreeWillExpandListener(tweListener);
        tree.setRowHeight(20);
        tree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first column gets most of the width; the other two are kept at 80 pixels or more so
        // they stay readable.
        tree.getColumnModel().getColumn(0).setPreferredWidth(500);
        tree.getColumnModel().getColumn(1).setPreferredWidth(80);
        tree.getColumnModel().getColumn(2).setPreferredWidth(80);
        tree.getColumnModel().getColumn(1).setMinWidth(80);
        tree.getColumnModel().getColumn(2).setMinWidth(80);

        // popup

        JPopupMenu menu = new JPopupMenu();
        ActionListener menuAction = e -> toolBarAction(e);

        JMenuItem editItem = new JMenuItem("Редактировать");
        editItem.setActionCommand("editItem");
        editItem.addActionListener(menuAction);

        JMenuItem deleteItem = new JMenuItem("Удалить");
        deleteItem.setActionCommand("deleteItem");
        deleteItem.addActionListener(menuAction);

        JMenuItem addItem = new JMenuItem("Добавить");
        addItem.setActionCommand("newItem");
        addItem.addActionListener(menuAction);

        menu.add(addItem);
        menu.add(editItem);
        menu.add(deleteItem);

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            private void evaluatePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = tree.rowAtPoint(e.getPoint());
                    // Row 0 is the visible root and rowAtPoint gives -1 outside any row, so
                    // neither changes the selection. The menu still opens, and its actions then
                    // use whatever was selected before.
                    if (row > 0) {
                        tree.getSelectionModel().setSelectionInterval(row, row);
                    }
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        });
    }

    public abstract GeographicCode getGeographicCode();

    @Override
    public void setData() {
        // After loading, the first child of the model root is treated as the top node. Its dest is
        // replaced with a display title, and it is expanded and selected so the first level of
        // codes is visible at once.
        model.load(getGeographicCode());
        // раскрываем корень по умолчанию
        final Object root = model.getChild(model.getRoot(), 0);
        if (root != null) {
            CodeNode r = (CodeNode) root;
            r.dest = "Географические коды";
            TreePath path = new TreePath(model.getPathToRoot(r));
            tree.getTree().expandPath(path);
            tree.getTree().setSelectionPath(path);
        }
        // Refreshes the whole tree table so it draws the newly loaded model.
        tree.updateUI();
    }

    public void toolBarAction(ActionEvent e) {
        String command = e.getActionCommand();
        // A null action command is ignored.
        if (command != null) {
            TreePath path = tree.getTree().getSelectionPath();
            CodeNode node = path!= null?(CodeNode)path.getLastPathComponent():null;
            // A node with a null or empty prefix is the root. Edit and delete refuse it, delete all
            // needs a selected node but accepts the root, while new, export and import need no
            // selection.
            if (command.equals("deleteItem") || command.equals("editItem") || command.equals("deleteAllItem")) {
                if (node == null) {
                    ClientUtils.showErrorMessageDialog("Не выбран узел!");
                    return;
                } else if (!command.equals("deleteAllItem") && (node.prefix == null || node.prefix.equals(""))) {
                    ClientUtils.showErrorMessageDialog("Выбран корневой узел!");
                    return;
                }
            }

            // Each delete variant runs only after the user answers Yes. On No the later branches
            // do not match the delete commands, so nothing happens.
            if (command.equals("deleteItem") && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить код?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                deleteCode(node, false);
            } else if (command.equals("deleteAllItem") && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить все коды?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                deleteCode(node, true);
            } else if (command.equals("editItem")) {
                // Edit passes the selected node, while new passes null, which the editor receives
                // as a code that does not exist yet.
                codeEditor.startEdit(node);
            } else if (command.equals("newItem")) {
                codeEditor.startEdit(null);
            } else if (command.equals("export")) {
                exportEditor.startEdit();
            } else if (command.equals("import")) {
                importEditor.startEdit();
            }
        }
    }

    public JTreeTable getTree() {
        return tree;
    }

    /**
     * Выгрузка географических кодов
     * @return true - если все прошло норм.
     */
    public boolean saveToFile(File file, String fromPrefix) {
        // Returns false when the server rejects the export or when writing fails; the write error
        // is also shown in a dialog. A null fromPrefix leaves the attribute out of the request.
        boolean result = false;
        Request request = new Request();
        request.setModule("tariff.voice");
        request.setModuleId(getModuleId());
        request.setAction("GeographicCodeExport");
        if (fromPrefix != null)
            request.setAttribute("from_prefix", fromPrefix);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // The reply's lines are joined into one string, each " x000A " sequence becomes a
                // tab, and the result is written as UTF-8, replacing any existing file content.
                fos.write(ClientUtils.linesToString(doc.getDocumentElement()).replaceAll(" x000A ", "\t").getBytes("UTF-8"));
                fos.close();
                result = true;
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    /**
     * Загрузка файла с географическими кодами
     */
    public boolean loadFromFile(String data, String prfx, boolean addNew, boolean updateExist) {
        // The data string is sent to the server unchanged. The two booleans go as 1 or 0 in the
        // "add" and "update" attributes, and the result is the server status. Any exception is
        // shown in a dialog and gives false.
        boolean result = false;
        Request request = new Request();
        request.setModule("tariff.voice");
        request.setModuleId(getModuleId());
        request.setAction("GeographicCodeImport");
        try {
            request.setAttribute("data", data);
            request.setAttribute("prefix", prfx);
            request.setAttribute("add", addNew ? 1 : 0);
            request.setAttribute("update", updateExist ? 1 : 0);

            Document doc = getDocument(request);
            result = ClientUtils.checkStatus(doc);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return result;
    }

    protected abstract Directory getDestDir();

    /**
     * Загрузить список направлений
     */
    public void loadDest(final BGComboBox<ComboBoxItem> dirCombo) throws Exception {
        // The directory is initialised for this module on every call, and the combo box is rebuilt
        // from scratch with each entry's id, as a string, as its key.
        dir.init(getModuleId());
        dirCombo.removeAllItems();
        for (IdTitle val : dir.getItems())
            dirCombo.addItem(new ComboBoxItem(String.valueOf(val.getId()), val.getTitle()));
    }

    /**
     * Создать направление вызовов по имени и назначить его как активное в списке направлений
     */
    public void createDest(String title, final BGComboBox<ComboBoxItem> dirCombo) throws Exception {
        // A code of zero or less means the title is not in the directory yet, so it is added and
        // the combo box reloaded. If the title already exists with id 12, the combo box stays as
        // it is and only the selection moves to "12".
        int destId = dir.getCode(title);
        if (destId <= 0) {
            destId = dir.addValue(title);
            dirCombo.removeAllItems();
            for (IdTitle val : dir.getItems())
                dirCombo.addItem(new ComboBoxItem(String.valueOf(val.getId()), val.getTitle()));
        }
        ClientUtils.setComboBoxSelection(dirCombo, String.valueOf(destId));
    }

    /**
     * Sends the node's prefix, level range and destination id and returns the server status. The
     * tree is not changed here, so callers must refresh it themselves.
     */
    public boolean updateCode(CodeNode node) {
        Request req = new Request();
        req.setModule("tariff.voice");
        req.setModuleId(getModuleId());
        req.setAction("GeographicCodeUpdate");
        req.setAttribute("code", node.prefix);
        req.setAttribute("start_level", node.levelStart);
        req.setAttribute("end_level", node.levelEnd);
        req.setAttribute("destId", node.destId);
        Document doc = getDocument(req);
        return ClientUtils.checkStatus(doc);
    }

    /**
     * @param isDeleteAll рекурсивное удаление кода вместе с дочерними кодами
     */
    private void deleteCode(CodeNode node, boolean isDeleteAll) {
        // isDeleteAll is sent as the "deleteAll" attribute. On success the node is also removed
        // from its parent in the model and the tree is redrawn, so the view matches the server
        // without a full reload; on failure the tree stays as it was.
        Request req = new Request();
        req.setModule("tariff.voice");
        req.setModuleId(getModuleId());
        req.setAction("GeographicCodeDelete");
        req.setAttribute("code", node.prefix);
        req.setAttribute("deleteAll", isDeleteAll);
        if (ClientUtils.checkStatus(getDocument(req))) {
            node.removeFromParent();
            tree.updateUI();
        }
    }
}
