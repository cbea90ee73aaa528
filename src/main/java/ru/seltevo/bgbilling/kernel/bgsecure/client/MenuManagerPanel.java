/*
 * A Swing admin panel for editing user menus: the left table lists menus, and picking one loads
 * that menu's structure from UserService into a tree in the centre. Clicking a tree node fills an
 * attribute table on the right, and edits there are written back into the node's XML element.
 * Three tabs list candidate items that can be dragged: elements of the default menu, one item per
 * installed module, and menu items declared by plugins. The tree reports edits through
 * "changeData" and "deleteData" property events, and the panel then locks the menu list and
 * enables save, reset and cancel until the edit is saved or dropped. menuCurrentId carries the
 * loaded menu's id from loading to saving.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Registered on the tree as the listener for both of its edit events, so propertyChange drives the
 * lock state of the menu list and buttons.
 */
public class MenuManagerPanel extends BGUPanel implements PropertyChangeListener {

    /**
     * Id of the menu whose data is in the tree. It starts at 0, and loadWebMenuTreeData sets it to
     * the selected menu's id, or -1 with no selection. The save button sends the tree data under
     * this id.
     */
    private int menuCurrentId = 0;

    private BGUTable menuTable;
    private JTabbedPane tabbedPane;

    private MenuListTableModel menuListModel;
    private UserMenuTree userMenuTree;
    private MenuItemPropertyModel menuItemPropertyModel;
    private BGUTable table;
    private BGButtonPanel buttonPanel;

    private UserService userService;
    private ModuleService moduleService;

    @Override
    protected void jbInit() throws Exception {
        setLayout(new BorderLayout());
        add(getListPanel(), BorderLayout.WEST);
        add(getEditorPanel(), BorderLayout.CENTER);
    }

    private JPanel getListPanel() {
        menuListModel = new MenuListTableModel();
        menuTable = new BGUTable(menuListModel);
        menuTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        menuTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The table is disabled while the tree holds unsaved changes, so clicks are
                // ignored until they are saved or discarded.
                if (menuTable.isEnabled()) {
                    if (e.getClickCount() == 2) {
                        performAction("edit");
                    }
                    // Every click, including the second click of a double click, reloads the tree
                    // from the currently selected row.
                    loadWebMenuTreeData();
                }
            }
        });
        Dimension dimension = new Dimension(500, 200);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setBorder(new BGTitleBorder("Список меню"));
        panel.add(new JScrollPane(menuTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }
    
    /**
     * With no selected row the id becomes -1 and the tree is disabled, but data is still requested
     * for -1. The property table is cleared and the first tab is shown because the previously
     * selected node no longer belongs to the loaded tree.
     */
    private void loadWebMenuTreeData() {
        tryCall(() -> {
            MenuItem value = menuListModel.getSelectedRow();
            menuCurrentId = value != null ? value.getId() : -1;
            userMenuTree.setEnabled(value != null);
            userMenuTree.setData(getUserService().userMenuDataGet(menuCurrentId));
            menuItemPropertyModel.setData(new ArrayList<>());
            tabbedPane.setSelectedIndex(0);
        });
    }

    private JPanel getEditorPanel() {
        buttonPanel = new BGButtonPanel(BGButtonPanel.RESET,
                                        BGButtonPanel.GLUE,
                                        new BGButtonPanel.ButtonItem("Сохранить", "save"),
                                        BGButtonPanel.CANCEL);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setEnabled(false);
        buttonPanel.getButton("save").addActionListener(e -> tryCall(() -> {
            // Buttons are disabled before the server call, and the menu table is unlocked only
            // after userMenuDataUpdate returns.
            buttonPanel.setEnabled(false);
            getUserService().userMenuDataUpdate(menuCurrentId, userMenuTree.getData());
            menuTable.setEnabled(true);
        }));
        // Cancel empties the tree but leaves menuCurrentId unchanged; clicking a menu row reloads
        // it.
        buttonPanel.getButton(BGButtonPanel.CANCEL).addActionListener(e -> {
            menuTable.setEnabled(true);
            buttonPanel.setEnabled(false);
            userMenuTree.setData("");
        });
        // Reset relies on the tree's own reset to restore its content, then unlocks the list like
        // cancel does.
        buttonPanel.getButton(BGButtonPanel.RESET).addActionListener(e -> {
            menuTable.setEnabled(true);
            buttonPanel.setEnabled(false);
            userMenuTree.reset();
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTreePanel(), BorderLayout.CENTER);
        panel.add(getPropertiesAndTabPanel(), BorderLayout.EAST);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }
    
    private JPanel getTreePanel() {
        userMenuTree = new UserMenuTree();
        userMenuTree.setData("");
        userMenuTree.setEnabled(false);
        // Both events are handled by propertyChange; "deleteData" additionally clears the property
        // table.
        userMenuTree.addPropertyChangeListener("changeData", this);
        userMenuTree.addPropertyChangeListener("deleteData", this);
        tryCall(() -> userMenuTree.initPopupMenu());
        userMenuTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath selectionPath = userMenuTree.getSelectionPath();
                if(selectionPath != null) {
                    Object object = selectionPath.getLastPathComponent();
                    if(object instanceof DefaultMutableTreeNode) {

                        // отменяем редактирование ячейки.
                        table.getDefaultEditor(String.class).cancelCellEditing();

                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)object;
                        if(node.isRoot()) {
                            // The root has no element of its own, so it gets an empty property
                            // table.
                            menuItemPropertyModel.setData(new ArrayList<>());
                        } else {
                            // Each XML attribute becomes one row with keys "title" (attribute
                            // name) and "value". For example, an element with id="5" and
                            // title="Users" yields two rows, in NamedNodeMap order.
                            Element element = ((UserMenuUserObject)node.getUserObject()).getElement();
                            List<Map<String, String>> list = new ArrayList<>();
                            NamedNodeMap attr = element.getAttributes();
                            for(int i=0; i<attr.getLength(); i++) {
                                Node item = attr.item(i);
                                Map<String, String> map = new HashMap<>();
                                map.put("title", item.getNodeName());
                                map.put("value", item.getNodeValue());
                                list.add(map);
                            }
                            
                            menuItemPropertyModel.setData(list);
                        }
                    }
                }
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Структура меню"));
        panel.add(new JScrollPane(userMenuTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    private JPanel getPropertiesAndTabPanel() {
        final Dimension dimension = new Dimension(600, 200);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.add(getPropertiesPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(getTabbedPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    private JTabbedPane getTabbedPanel() {
        tabbedPane = new JTabbedPane();
        tabbedPane.add("Доступные пункты", getAvaibleItemsPanel());
        tabbedPane.add("Модули", getModulePanel());
        tabbedPane.add("Плагины", getPluginPanel());
        return tabbedPane;
    }

    private JPanel getAvaibleItemsPanel() {
        DefaultListModel<UserMenuUserObject> model = new DefaultListModel<>();
        JList<UserMenuUserObject> list = new JList<>(model);
        list.setDragEnabled(true);
        list.setTransferHandler(new UserMenuTransferHandler());
        
        tryCall(() -> {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            // внешние сущности не загружаются
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

            // The default menu XML is turned into UTF-8 bytes so the parser reads it with a known
            // encoding.
            Document doc = docBuilder.parse(new ByteArrayInputStream(
                    getUserService().userMenuDataDefault().getBytes("utf-8")));

            Element menuBar = doc.getDocumentElement();
            for (Element element : XMLUtils.selectElements(menuBar, "//*")) {
                model.addElement(new UserMenuUserObject(element));
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(list), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, 10, 1, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }
    
    private JPanel getModulePanel() {
        DefaultListModel<UserMenuUserObject> model = new DefaultListModel<>();
        JList<UserMenuUserObject> list = new JList<>(model);
        list.setDragEnabled(true);
        list.setTransferHandler(new UserMenuTransferHandler());
        tryCall(() -> {
            // All entries share one fresh document. The first entry is a "modules" element that
            // carries only a title, followed by one "menuItem" per module.
            Document doc = XMLUtils.newDocument();
            Element element = doc.createElement("modules");
            element.setAttribute("title", "<МОДУЛИ>");
            model.addElement(new UserMenuUserObject(element));
            for (BGModule module : getModuleService().moduleList()) {
                element = doc.createElement("menuItem");
                // id and mid both take the module id; className is the module's client package
                // plus ".ActionServiceConfig".
                element.setAttribute("id", String.valueOf(module.getId()));
                element.setAttribute("mid", String.valueOf(module.getId()));
                element.setAttribute("title", module.getGuiTitle());
                element.setAttribute("name", module.getTitle());
                element.setAttribute("className", module.getInstalledModule().getPackageClient() + ".ActionServiceConfig");
                model.addElement(new UserMenuUserObject(element));
            }    
        });
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(list), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, 10, 1, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }
    
    private JPanel getPluginPanel() {
        DefaultListModel<UserMenuUserObject> model = new DefaultListModel<>();
        JList<UserMenuUserObject> list = new JList<>(model);
        list.setDragEnabled(true);
        list.setTransferHandler(new UserMenuTransferHandler());
        tryCall(() -> {
            // Collects menuItem elements from every extension registered for the
            // ActionMenuAndToolBar extension point.
            for (BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions("seltevo.billing.server.admin.action.ActionMenuAndToolBar", false)) {
                final Element extensionElement = extension.getElement();
                final BGPluginBase plugin = extension.getPlugin();
                NodeList menuList = extensionElement.getElementsByTagName("menu");
                for (int i = 0; i < menuList.getLength(); i++) {
                    Element menuElement = (Element) menuList.item(i);
                    {
                        // getElementsByTagName searches all descendants, not just direct children
                        // of the menu element.
                        NodeList menuItemList = menuElement.getElementsByTagName("menuItem");                    
                        for (int s = 0; s < menuItemList.getLength(); s++) {
                            Element element = (Element) menuItemList.item(s);
                            // The title attribute is treated as a resource key and replaced in
                            // place with the plugin's resource string.
                            element.setAttribute("title", plugin.getResourceString(element.getAttribute("title")));
                            model.addElement(new UserMenuUserObject(element));
                        }
                    }
                }
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(list), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, 10, 1, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }
    
    private JPanel getPropertiesPanel() {
        menuItemPropertyModel = new MenuItemPropertyModel();
        table = new BGUTable(menuItemPropertyModel) {
            @Override
            public void editingStopped(ChangeEvent arg0) {
                super.editingStopped(arg0);

                TreePath selectionPath = userMenuTree.getSelectionPath();
                if(selectionPath != null) {
                    Object object = selectionPath.getLastPathComponent();
                    if(object instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)object;
                        Element element = ((UserMenuUserObject)node.getUserObject()).getElement();
                        for(Map<String, String> item : menuItemPropertyModel.getRows()) {
                            element.setAttribute(item.get("title"), item.get("value"));
                        }

                        ((DefaultTreeModel)userMenuTree.getModel()).reload(node);
                        userMenuTree.saveData("changeData");
                    }
                }
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        Dimension dimension = new Dimension(600, 200);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setBorder(new BGTitleBorder("Свойства"));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A deleted node's attributes must not stay in the property table, where a later edit
        // would write them back.
        if("deleteData".equals(evt.getPropertyName())) {
            menuItemPropertyModel.setData(new ArrayList<>());
        }
        // Equal old and new values mean the tree matches what was loaded: the list is unlocked and
        // the buttons are disabled. Different values mean unsaved changes, so it is the other way
        // round.
        boolean selectedMenu = evt.getNewValue().equals(evt.getOldValue());
        menuTable.setEnabled(selectedMenu);
        buttonPanel.setEnabled(!selectedMenu);
    }
    
    @Override
    protected void initActions() {
        new BGActionRefresh(e -> {
            // Refresh also unlocks the list, which discards the lock left by any pending tree
            // edit.
            menuTable.setEnabled(true);
            menuListModel.setData(getUserService().userMenuList(false));
        });
        // A new MenuItem goes to the editor, and doApply treats an id of 0 as a new menu.
        new BGActionNew(e -> new MenuEditor("Новое меню", new MenuItem()).open());
        new BGActionEdit(e -> menuListModel.optSelectedRow().ifPresentOrElse(
                menuItem -> new MenuEditor("Редактор меню", menuItem).open(),
                () -> ClientUtils.showErrorMessageDialog("Выберите меню для редактирования!")));
        new BGActionDelete(e -> {
            MenuItem v = menuListModel.getSelectedRow();
            // Deletion needs a selected menu with a role count of 0, which is the count shown in
            // the "Ссылок" column. A missing selection gets the same error message as a menu in
            // use.
            if (v != null && v.getRoleCount() == 0) {
                if (JOptionPane.YES_OPTION == JOptionPane
                        .showConfirmDialog(JOptionPane.getRootFrame(),
                                "Вы уверены, что хотите\nудалить выделенное меню?",
                                "Сообщение",
                                JOptionPane.YES_NO_OPTION)) {
                    getUserService().userMenuDelete(v.getId());
                    // The tree is reloaded before the list refresh so it no longer shows the
                    // deleted menu's structure.
                    loadWebMenuTreeData();
                    performAction("refresh");
                }
            } else {
                ClientUtils.showErrorMessageDialog(
                        "Удаление запрещено, так как\n" + "меню используется в договорах!");
            }
        });
    }

    /**
     * The port is looked up on first use and cached for the panel's lifetime; getModuleService
     * follows the same pattern.
     */
    private UserService getUserService() {
        if (userService == null) {
            userService = getContext().getPort(UserService.class, 0);
        }
        return userService;
    }

    private ModuleService getModuleService() {
        if (moduleService == null) {
            moduleService = getContext().getPort(ModuleService.class, 0);
        }
        return moduleService;
    }

    /**
     * Columns are the id, a radio button for the default menu, the title and the role count.
     */
    class MenuListTableModel extends BGTableModel<MenuItem> {
        public MenuListTableModel() {
            super(MenuListTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("V", 30, 30, 30, "default", false, new RadioButtonTableCellRenderer());
            addColumn("Название", "title", false);
            addColumn("Ссылок", 100, 100, 100, "roleCount", false, DecimalTableCellRenderer.INTEGER());
        }
    }

    /**
     * Rows are maps keyed "title" and "value", the same keys used when filling the table from a
     * node and when writing it back.
     */
    class MenuItemPropertyModel extends BGTableModel<Map<String, String>> {
        public MenuItemPropertyModel() {
            super(MenuItemPropertyModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название" , 150, 150, 150, "title", true);
            addColumn("Значение", "value", false);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the value column is editable, so attribute names are fixed and editingStopped
            // never renames attributes.
            return columnIndex == 1;
        }
    }

    /**
     * Edits the title and default flag of one menu and saves it through UserService.
     */
    class MenuEditor extends BGEditorDialog<MenuItem> {

        private BGTextField menuTitle;
        private JCheckBox menuDefault;

        public MenuEditor(String title, MenuItem data) {
            super(title, data);
            menuTitle = new BGTextField(30);
            menuDefault = new JCheckBox("меню по умолчанию");
        }

        @Override
        public void doDialogPanel() {
            menuTitle.setText(data.getTitle());
            menuDefault.setSelected(data.isDefault());
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(menuTitle, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(menuDefault, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 5, 5, 5), 0, 0));
        }

        @Override
        public boolean doApply() throws Exception {
            // Returning false keeps the dialog open so the title can be fixed.
            if (menuTitle.getText().trim().isBlank()) {
                ClientUtils.showErrorMessageDialog("Введите название меню");
                return false;
            }
            // The id is captured first because data is replaced by the object returned from the
            // server, which for a new menu no longer has id 0.
            final int editedId = data.getId();
            data.setTitle(menuTitle.getText());
            data.setDefault(menuDefault.isSelected());
            tryCall(() -> {
                data = getUserService().userMenuUpdate(data);
                if (editedId == 0) {
                    // A new menu is added and selected so that loadWebMenuTreeData, which reads
                    // the selected row, loads the new menu's tree.
                    menuListModel.addRow(data);
                    menuListModel.setSelectedRow(data);
                }
                menuListModel.setData(getUserService().userMenuList(false), true);
                loadWebMenuTreeData();
            });
            return true;
        }
    }
}
