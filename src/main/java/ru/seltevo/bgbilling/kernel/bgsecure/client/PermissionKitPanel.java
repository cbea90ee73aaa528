/*
 * Lets an administrator list, create, edit and delete permission kits: bundles of actions, action
 * groups, contract and object parameter access levels, contract labels and domains. The outer
 * panel fills a table from RoleService and wires refresh, new, edit and delete actions. Edit
 * fetches the full kit by id and hands it to the nested KitEditor, which sits below the table and
 * is only shown or hidden. The editor builds its widgets through an Async loader created in its
 * constructor, copies a kit into those widgets, and on OK copies them back, saves through
 * RoleService, refreshes the table and publishes a PermissionKitUpdateEvent. Delete also refreshes
 * and then publishes such an event.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.admin.bgsecure.ActionsPanel;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

public class PermissionKitPanel
        extends BGUPanel {

    /**
     * Keys for switchVisiblePanel: only EDITOR_PANEL shows the editor, any other key hides it, and
     * the table itself is never hidden.
     */
    private static final String TABLE_PANEL = "tablePanel";
    private static final String EDITOR_PANEL = "editorPanel";

    private KitTableModel tableModel;
    private KitEditor kitEditor;
    private final RoleService roleService;

    public PermissionKitPanel(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit() throws Exception {
        // The editor is created first so it can be added right under the table; its tabs and lists
        // are built later by its Async loader, not here.
        kitEditor = new KitEditor();

        setLayout(new GridBagLayout());

        tableModel = new KitTableModel();
        BGUTable kitTable = new BGUTable(tableModel);
        kitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Binds the table to this panel's action named edit, which is the BGActionEdit registered
        // in initActions.
        BGSwingUtilites.handleEdit(kitTable, this, "edit");

        // Column 0 with a RELATIVE gridy stacks each added component under the previous one, so
        // the table sits on top and the editor below it; both have weights 1.0 and share the
        // height while the editor is visible.
        GridBagConstraints cc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 3, 3);
        add(new JScrollPane(kitTable), cc);
        add(kitEditor, cc);

        // Starts with only the table visible.
        switchVisiblePanel(TABLE_PANEL);
    }

    private void switchVisiblePanel(String panel) {
        // Only the editor's visibility changes; the table stays visible in both states.
        kitEditor.setVisible(EDITOR_PANEL.equals(panel));
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(ae -> {
            // tableModel is set only in jbInit, so refresh does nothing until then.
            if (tableModel != null) {
                tableModel.setData(roleService.getPermissionKitItems());
            }
        });

        new AbstractBGUPanel.BGActionNew(ae -> {
            // A null kit tells openEditor to clear every widget and start from a new
            // PermissionKit.
            kitEditor.openEditor(null);
        });

        new AbstractBGUPanel.BGActionEdit(ae -> {
            tableModel.optSelectedRow().ifPresent(kit -> {
                // The table row holds only a summary item, so the full kit is fetched by id; a
                // null result leaves the editor closed.
                tryCall(() -> Optional.ofNullable(roleService.getByKitId(kit.getId())).ifPresent(pk -> kitEditor.openEditor(pk)));
            });
        });

        new AbstractBGUPanel.BGActionDelete(ae -> {
            PermissionKitItem selectedKit = tableModel.getSelectedRow();
            if (selectedKit != null && ClientUtils.confirmDelete(selectedKit.getTitle())) {
                // Number of roles that include the kit; when it is above zero a second
                // confirmation quotes it, e.g. [3], and declining stops the delete before anything
                // is removed.
                int rolesContainsThisKit = roleService.checkRoleContainsKit(selectedKit.getId());
                if (rolesContainsThisKit > 0) {
                    if (!ClientUtils.confirm("Данный набор присутствует в ролях [" + rolesContainsThisKit + "]. Удалить?", "Удаление используемого набора")) {
                        return;
                    }
                }
                roleService.deletePermissionKit(selectedKit.getId());
                // The table reloads first; the event then carries the deleted id, with 0 as its
                // second argument.
                performAction("refresh");
                EventBus.publish(new PermissionKitUpdateEvent(selectedKit.getId(), 0, PermissionKitUpdateEvent.EventType.DELETE));
            }
        });
    }

    /**
     * After the id column, shows title, description and three integer counts per kit, each read by
     * property name from PermissionKitItem.
     */
    public final class KitTableModel extends BGTableModel<PermissionKitItem> {

        public KitTableModel() {
            super(KitTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, 500, 800, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", -1, -1, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действий", 120, 120, 120, "actionCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Групп действий", 120, 120, 120, "actionGroupCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("В ролях", 120, 120, 120, "roleCount", true, DecimalTableCellRenderer.INTEGER());
        }
    }

    /**
     * Form for one PermissionKit: a general panel with title and description beside six tabs of
     * components, plus OK and Cancel. currentKit holds the kit being edited from openEditor until
     * save.
     */
    private final class KitEditor
            extends JPanel {

        JTextField title;
        JTextArea description;
        ActionsPanel actionsPanel;
        JPanel actionGroupPanel;
        /**
         * Holds the selected action group ids as one list value string; created in
         * getActionGroupPanel, not in the constructor.
         */
        BGControlPanelListSelect listGroupActions;
        ContractParameterTableModel objectParameterTableModel, contractParameterTableModel;
        ContractLabelTree contractLabelTree;
        BGUCheckTree<Domain> domains;
        /**
         * All action groups from RoleService; save uses them to turn the selected ids back into
         * group objects.
         */
        List<BGSActionGroup> bgsActionGroups;
        /**
         * One combo box serves the access columns of both parameter tables; getTabbedPanel fills
         * its items from contractParameterTableModel.
         */
        JComboBox<String> cellEditorComboBox = new JComboBox<>();
        /**
         * Translates between the integer in a cell and the combo box position: a cell holding 2
         * selects the third item, and picking the first item stores 0. The cell value is parsed
         * from its string form before selecting.
         */
        DefaultCellEditor cellEditor = new DefaultCellEditor(cellEditorComboBox) {

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                cellEditorComboBox.setSelectedIndex(Utils.parseInt(String.valueOf(value)));
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                // Returns the index, not the item text, so the cell keeps a number.
                return cellEditorComboBox.getSelectedIndex();
            }
        };

        private PermissionKit currentKit;
        /**
         * Runs initAsync and then init; openEditor calls get() on it before touching the widgets
         * those two methods create.
         */
        private final Async<Void> editorAsyncLoader;

        KitEditor() {
            title = new JTextField();
            description = new JTextArea();
            actionsPanel = new ActionsPanel();

            setLayout(new GridBagLayout());
            BGSwingUtilites.wrapBorder(this, "Редактирование набора ограничений и разрешений");
            this.editorAsyncLoader = Async.of(this::initAsync).thenAccept(t -> init());
        }

        /**
         * Prepares the parts that need module or server data: the actions panel for the current
         * module, the two parameter models keyed by their access names, and the contract label
         * tree loaded through the ContractLabelService port.
         */
        private void initAsync() throws Exception {
            actionsPanel.init(getContext().getModule(), 0);
            actionsPanel.setData();

            objectParameterTableModel = new ContractParameterTableModel("userObjectParameterAccess");
            contractParameterTableModel = new ContractParameterTableModel("userContractParameterAccess");

            contractLabelTree = new ContractLabelTree();
            contractLabelTree.loadLabels(getContext().getPort(ContractLabelService.class, 0));
        }

        /**
         * Runs after initAsync. Order matters: getActionGroupPanel and loadDomainTree must set
         * actionGroupPanel and domains before getTabbedPanel reads them, and loadTableData runs
         * last, once the tables over its models exist.
         */
        private void init() throws Exception {
            actionsPanel.repaintTree();

            actionGroupPanel = getActionGroupPanel();

            loadDomainTree();
            Domain root = getContext().getPort(DomainService.class, 0).domainTree();
            // The root is renamed only when the service returns one; setData still receives a null
            // root.
            if (root != null) {
                root.setTitle("Домены");
            }
            domains.setData(root);
            domains.expand();

            BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();

            // save hides the editor only when the title is not blank; otherwise the form stays
            // open.
            okCancel.getButtonOk().addActionListener(ae -> {
                save();
            });

            // Cancel hides the form without writing anything into currentKit.
            okCancel.getButton("cancel").addActionListener(ae -> {
                switchVisiblePanel(TABLE_PANEL);
            });

            // General panel and tabs share row 0; the general panel has weightx 0, so extra width
            // goes to the tabs, and the buttons span both columns on the row below.
            add(getGeneralPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            add(getTabbedPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            add(okCancel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));

            // Parameter rows load in the background after the layout is built.
            loadTableData();
        }

        private JPanel getGeneralPanel() {
            description.setLineWrap(true);
            description.setMargin(new Insets(3, 3, 3, 3));
            // These constraints stack both labels and the title field in column 0 with no vertical
            // weight; the description's scroll pane alone gets weighty 1.0 and takes the remaining
            // height.
            GridBagConstraints cc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название набора"), cc);
            panel.add(title, cc);
            panel.add(new JLabel("Описание набора"), cc);
            panel.add(BGSwingUtilites.wrapScrollPane(description, 400, 150), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            return panel;
        }

        private JPanel getTabbedPanel() {
            // Доступ к параметрам договоров
            cellEditorComboBox.setModel(new DefaultComboBoxModel<>(contractParameterTableModel.getUserEditerItems()));
            BGUTable contractParameterTable = new BGUTable(contractParameterTableModel);
            contractParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Columns 1 and 2 of both tables share this one editor and combo box, whose item list
            // comes from the contract parameter model only.
            contractParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            contractParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            // Доступ к параметрам объектов
            BGUTable objectParameterTable = new BGUTable(objectParameterTableModel);
            objectParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            objectParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            objectParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            JTabbedPane tabbedPanel = new JTabbedPane();
            tabbedPanel.add(actionsPanel, "Действия");
            tabbedPanel.add(actionGroupPanel, "Группы действий");
            tabbedPanel.add(new JScrollPane(contractParameterTable), "Доступ к параметрам договоров");
            tabbedPanel.add(new JScrollPane(objectParameterTable), "Доступ к параметрам объектов");
            tabbedPanel.add(new JScrollPane(contractLabelTree), "Метки договора");
            tabbedPanel.add(new JScrollPane(domains), "Домены");

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Выберите составляющие набора на вкладках ниже"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            panel.add(tabbedPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

            return panel;
        }

        void openEditor(PermissionKit kit) {
            // Waits on the loader first; a null kit becomes a fresh PermissionKit so save always
            // has an object to fill.
            editorAsyncLoader.get();
            this.currentKit = kit;

            if (currentKit == null) {
                currentKit = new PermissionKit();
            }
            // Tests the argument, not currentKit, which is never null here: a new kit clears all
            // widgets, an existing one fills them from its fields.
            if (kit == null) {
                title.setText("");
                description.setText("");
                contractLabelTree.setSelectedIds(Collections.emptyList());
                domains.setChecked(new HashSet<>());
                actionsPanel.setSelectedActions(Collections.emptyList());
                contractParameterTableModel.setValues(Collections.emptyList());
                objectParameterTableModel.setValues(Collections.emptyList());
                listGroupActions.setListValues("");
            } else {
                title.setText(currentKit.getTitle());
                description.setText(currentKit.getDescription());
                contractLabelTree.setSelectedIds(currentKit.getContractLabels());
                domains.setChecked(new HashSet<>(currentKit.getDomenIds()));
                actionsPanel.setSelectedActions(currentKit.getActions());
                contractParameterTableModel.setValues(currentKit.getPids());
                objectParameterTableModel.setValues(currentKit.getContractObjects());
                // Action groups are reduced to their int ids and passed to the list as one string
                // built by Utils.toString.
                listGroupActions.setListValues(Utils.toString(currentKit.getActionGroups().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            }

            switchVisiblePanel(EDITOR_PANEL);
        }

        /**
         * Copies every widget back into currentKit, saves it, refreshes the table, publishes an
         * UPDATE event and hides the editor. A blank title shows an error and returns before
         * anything is changed or saved.
         */
        void save() {
            if (currentKit == null) {
                currentKit = new PermissionKit();
            }
            if (Utils.isBlankString(this.title.getText())) {
                ClientUtils.showErrorMessageDialog("Укажите имя набора!");
                return;
            }

            currentKit.setTitle(this.title.getText());
            currentKit.setDescription(description.getText());
            currentKit.setContractLabels(contractLabelTree.getSelectedIds());
            currentKit.setDomenIds(new ArrayList<>(domains.getChecked()));
            currentKit.setActions(actionsPanel.getSelectedActions());
            currentKit.setContractObjects(Utils.toList(objectParameterTableModel.getValues()));
            currentKit.setPids(Utils.toList(contractParameterTableModel.getValues()));

            // Maps selected ids back to objects from bgsActionGroups in the order of the ids; an
            // id with no matching group is dropped, and an id listed twice adds its group twice.
            List<Integer> items = Utils.toIntegerList(listGroupActions.getListValues());
            List<BGSActionGroup> selectedGroups = new ArrayList<>();
            for (Integer groupId : items) {
                for (BGSActionGroup group : bgsActionGroups) {
                    if (groupId == group.getId()) {
                        selectedGroups.add(group);
                    }
                }
            }
            currentKit.setActionGroups(selectedGroups);

            tryCall(() -> {
                // The id returned by updatePermissionKit is stored on currentKit and is the one
                // the UPDATE event carries.
                currentKit.setId(roleService.updatePermissionKit(currentKit));
            });

            performAction("refresh");
            EventBus.publish(new PermissionKitUpdateEvent(currentKit.getId(), 0, PermissionKitUpdateEvent.EventType.UPDATE));
            switchVisiblePanel(TABLE_PANEL);
        }

        private void loadDomainTree() {
            // Check tree over Domain nodes; leaves get the leaf icon and every other node the tree
            // icon.
            domains = new BGUCheckTree<>(new BGCheckTreeModel<Domain>("domains", Domain.class) {
                private final Icon folder = ClientUtils.getIcon("fugue/tree");
                private final Icon leaf = ClientUtils.getIcon("fugue/leaf");

                @Override
                public Icon getIcon(Domain value) {
                    return isLeaf(value) ? leaf : folder;
                }
            });
        }

        private void loadTableData() {
            // Two separate background loads: contract parameters arrive as JSON from UserService,
            // object parameters as XML from the ParamTable request of the contract.object module.
            // Each sets the model's default access levels first, passing 1 as the fallback to
            // Utils.parseInteger, and then its rows.
            Async.of(() -> {
                tryCall(() -> {
                    JSONObject payload = getContext().getPort(UserService.class).contractParameters(0);
                    contractParameterTableModel.setDefault(Utils.parseInteger(payload.getString("userDefaultRead"), 1), Utils.parseInteger(payload.getString("userDefaultWrite"), 1));
                    contractParameterTableModel.setData(payload.getJSONArray("contractParameters"));
                });
            });

            Async.of(() -> {
                Document doc = TransferManager.getDocument(new Request()
                        .setModule("contract.object")
                        .setAction("ParamTable")
                );
                // Object parameter rows are set only when the response passes checkStatus;
                // otherwise the model is left untouched.
                if (ClientUtils.checkStatus(doc)) {
                    tryCall(() -> {
                        Element table = XMLUtils.selectElement(doc, "//table");
                        objectParameterTableModel.setDefault(Utils.parseInteger(table.getAttribute("groupDefaultRead"), 1), Utils.parseInteger(table.getAttribute("groupDefaultWrite"), 1));
                        objectParameterTableModel.setData(XMLUtils.selectElements(table, "data/row"));
                    });
                }
            });
        }

        /**
         * Creates listGroupActions and bgsActionGroups, which openEditor and save depend on, so
         * init must call it before the editor can open.
         */
        private JPanel getActionGroupPanel() throws Exception {
            JPanel panel = new JPanel(new GridBagLayout());
            listGroupActions = new BGControlPanelListSelect();
            bgsActionGroups = roleService.getBGSActionGroups();
            ClientUtils.buildList(listGroupActions.getList(), bgsActionGroups);

            panel.add(
                    listGroupActions,
                    new GridBagConstraints(
                            0, 0, 1, 1, 1.0, 1.0,
                            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
                    )
            );

            return panel;
        }
    }

}
