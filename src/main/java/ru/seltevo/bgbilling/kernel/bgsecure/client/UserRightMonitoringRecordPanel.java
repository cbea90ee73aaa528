/*
 * Shows the server's list of user-action recordings (request record logs) in a table, lets the
 * operator start a new recording for a chosen user, stop a running one, delete one, and inspect or
 * remove the individual actions a recording holds. Every list load goes through the lazily fetched
 * RoleService, and the "in progress" filter is applied on the client by keeping only logs with no
 * end time. A right-click menu and the toolbar actions share the same operations. The lower
 * actions panel is bound to one log at a time through its openedRecordLog field, which must be set
 * before the panel is shown so that removing an action updates the right log.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class UserRightMonitoringRecordPanel
    extends BGUPanel {
    
    /**
     * Filled on first use by getRoleService and reused afterwards; read it only through that
     * getter.
     */
    private RoleService roleService;
    /**
     * Item id 0 means every log, item id 1 means only logs still recording; any id of 0 or less,
     * or no selection, is treated as "all".
     */
    private final BGUComboBox<IdTitle> filter = new BGUComboBox<>();
    private RequestLogActionsPanel requestLogActionsPanel;
    private RequestRecordLogTable recordLogTable;
    
    public UserRightMonitoringRecordPanel(ClientContext context) {
        super(context);
    }
    
    @Override
    protected void jbInit() throws Exception {
        this.requestLogActionsPanel = new RequestLogActionsPanel(getContext());
        this.recordLogTable = new RequestRecordLogTable(getContext());
        // A right-click (BUTTON3) opens a menu only when a row is selected; the menu is rebuilt on
        // every click so its items match that row.
        recordLogTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseEvent.BUTTON3
                    && recordLogTable.getSelectedRequest() != null) {
                    popupMenu = new JPopupMenu();
                    popupMenu.add("Показать действия").addActionListener(e -> showActionsPanel());
                    // Only a log with no end time is still recording, so the stop item is offered
                    // for that case alone.
                    if (recordLogTable.getSelectedRequest().getEndRecordingTime() == null) {
                        popupMenu.add("Завершить запись действий").addActionListener(e -> performAction("edit"));
                    }
                    popupMenu.show(recordLogTable, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
    
        final BGButton createUserActionsRecord = new BGButton("Создать запись");
        createUserActionsRecord.addActionListener(e -> new CreateUserActionsRecordDialog());
        filter.addItem(new IdTitle(0, "Все"));
        filter.addItem(new IdTitle(1, "В процессе"));
        // Each newly selected filter item reloads the whole list from the server; for id 1 the
        // stream keeps only logs whose end time is null, so choosing "in progress" after "all"
        // never reuses the table's current rows.
        filter.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                tryCall(() -> {
                    if (filter.getSelectedItem() == null || filter.getSelectedItem().getId() <= 0) {
                        recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
                    } else {
                        recordLogTable.setData(getRoleService().searchRequestRecordLogList()
                                                   .getList()
                                                   .stream().filter(requestRecordLog -> requestRecordLog.getEndRecordingTime() == null)
                                                   .collect(Collectors.toList())
                        );
                    }
                });
            }
        });
        // Row 0 holds the create button, label and combo; the label's weightx of 1 takes the spare
        // width and pushes the combo to the right edge. The table and the actions panel each span
        // all three columns with weighty 1, so they split the height when the actions panel is
        // visible.
        this.setLayout(new GridBagLayout());
        this.add(createUserActionsRecord,  new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE,       new Insets(5, 5, 0, 0),  0, 0));
        this.add(new JLabel("Показать:"), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(3, 3, 0, 5), 0, 0));
        this.add(filter,                                          new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(3, 3, 0, 5), 0, 0));
        this.add(new JScrollPane(recordLogTable),                 new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(requestLogActionsPanel,                          new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1, 1, GridBagConstraints.WEST,   GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }
    /**
     * Does nothing when the selected log has no actions (null or empty set), so the panel keeps
     * its previous state. The log is stored before showPanel so the panel's remove action later
     * edits and saves this same log.
     */
    private void showActionsPanel() {
        Set<RecordAction> actions = recordLogTable.getSelectedRequest().getActions();
        if(Utils.isEmptyCollection(actions))
            return;
        requestLogActionsPanel.openedRecordLog = recordLogTable.getSelectedRequest();
        requestLogActionsPanel.showPanel(actions);
    }
    
    private RoleService getRoleService() {
        if (roleService == null) {
            roleService = getContext().getPort(RoleService.class);
        }
        return roleService;
    }
    
    /**
     * Refresh, new, edit and delete are registered here; the popup and the create dialog re-run
     * refresh and edit through performAction by those names.
     */
    @Override
    protected void initActions() {
        // Uses the same predicate as the filter listener in one pass: a log passes when the filter
        // is unset or "all" (id 0 or less), or when its end time is null. The actions panel is
        // hidden because the log it shows may no longer match the reloaded rows.
        new BGActionRefresh(e -> {
            recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList().stream()
                                       .filter(r -> filter.getSelectedItem() == null || filter.getSelectedItem().getId() <= 0
                                                    || r.getEndRecordingTime() == null)
                                       .collect(Collectors.toList()));
            if (this.requestLogActionsPanel.isVisible()) {
                this.requestLogActionsPanel.setVisible(false);
            }
        });
        new BGActionNew(e -> {
            new CreateUserActionsRecordDialog();
        });
        new BGActionEdit(e -> {
            RequestRecordLog requestRecordLog = this.recordLogTable.getSelectedRequest();
            if (requestRecordLog != null) {
                // A finished log (end time set) cannot be changed, so only a running one is
                // offered the stop confirmation.
                if (requestRecordLog.getEndRecordingTime() == null) {
                    if (ClientUtils.confirm("Завершить запись действий пользователя?", "Завершить запись")) {
                        // Stopping goes by the log's user id, not by the log itself, and the table
                        // is reloaded afterwards so the new end time appears.
                        getRoleService().stopRecordingActions(requestRecordLog.getUserId());
                        performAction("refresh");
                    }
                } else {
                    ClientUtils.showMessageDialog("Данная запись завершена и не подлежит изменению");
                }
            }
        });
        // With no selected row a message is shown and nothing is sent; otherwise the log is
        // deleted only after the delete confirmation and the table is then reloaded.
        new BGActionDelete(e -> {
            RequestRecordLog record = recordLogTable.getSelectedRequest();
            
            if (record == null) {
                ClientUtils.showMessageDialog("Выберите запись для удаления");
                return;
            }
            
            if (ClientUtils.confirmDelete(record.getTitle())) {
                getContext().getWebService(RoleService.class, 0).deleteRequestRecordLog(record);
                performAction("refresh");
            }
        });
    }
    
    /**
     * Builds, sizes, centers and shows itself in its constructor, so creating an instance is all a
     * caller does. Closing only hides it.
     */
    private final class CreateUserActionsRecordDialog
        extends BGDialog {
        public CreateUserActionsRecordDialog() {
            getContentPane().setLayout(new GridBagLayout());
            // The same 500x300 is set as size, maximum and preferred size, so pack(), which uses
            // the preferred size, keeps the dialog at 500x300.
            final Dimension dimension = new Dimension(500, 300);
            setSize(dimension);
            setMaximumSize(dimension);
            setPreferredSize(dimension);
            
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            setTitle("Запись действий");
            this.add(createSettingsPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            pack();
            moveWindowToCenterScreen();
            setVisible(true);
        }
        /**
         * Loads the user list once when the panel is built. On apply it checks that a user is
         * selected and the title is not blank, showing a tooltip on the offending field and
         * stopping at the first failure; only then does it start recording for that user with the
         * typed title, hide the dialog and refresh the main table.
         */
        private JPanel createSettingsPanel() {
            final JTextField title = new JTextField();
            final BGUComboBox<User> users = new BGUComboBox<>();
            
            UserRightMonitoringRecordPanel.this.tryCall(() -> {
                users.setData(getContext().getPort(UserService.class).listUsers());
            });
            final BGButton apply = new BGButton("Начать запись действий");
            
            apply.addActionListener(e -> {
                UserRightMonitoringRecordPanel.this.tryCall(() -> {
                    User selectedUser = users.getSelectedItem();
                    if (selectedUser == null) {
                        BGToolTip.showErrorMessage(users, "Не выбран пользователь!");
                        return;
                    }
                    if (Utils.isBlankString(title.getText())) {
                        BGToolTip.showErrorMessage(title, "Не указано название");
                        return;
                    }
                    getRoleService().startRecordingActions(selectedUser.getId(), title.getText());
                    this.setVisible(false);
                    UserRightMonitoringRecordPanel.this.performAction("refresh");
                });
            });
            
            // One constraints object is reused with gridy RELATIVE, so each add lands on a new row
            // below the previous one; GridBagLayout keeps its own copy per component, so the later
            // weighty and anchor changes affect only the apply button, which takes the spare
            // height and sits at the bottom-left.
            final GridBagConstraints constraints =
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,  3, 0, 3), 0, 0);
            final JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Укажите название"), constraints);
            panel.add(title, constraints);
            panel.add(new JLabel("Выберите пользователя"), constraints);
            panel.add(users, constraints);
            constraints.weighty = 1;
            constraints.anchor = GridBagConstraints.SOUTHWEST;
            panel.add(apply, constraints);
            return panel;
        }
    }
    /**
     * Loads the module list and the installed plugin list once, when the model is built, and uses
     * them to turn the module column's raw id into a title. If loading fails, an error dialog is
     * shown and the lists stay unset, so later lookups fall back as described in getValueAt.
     */
    private static final class ActionsTableModel extends BGTableModel<RecordAction> {
        private List<BGModule> moduleList;
        private List<BGInstalledModule> pluginList;
        
        public ActionsTableModel(ClientContext clientContext) {
            super("Actions");
            try {
                ModuleService moduleService = clientContext.getWebService(ModuleService.class);
                this.moduleList = moduleService.moduleList();
                this.pluginList = moduleService.installedPluginList();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    
        @Override
        protected void initColumns() {
            // Column order sets the indexes getValueAt relies on: description is 0, module id is
            // 1, service is 2, operation is 3.
            addColumn("Описание",-1, -1, -1,"description", false,
                    HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Модуль",50, 50, -1,"moduleId", true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Сервис", 150, 150, -1, "service",
                    false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действие",150, 150, -1,"operation", false,
                    HorizontalAlignmentTableCellRenderer.LEFT());
    
        }
    
        @Override
        public Object getValueAt(RecordAction val, int column) throws Exception {
            // Column 1 returns a display title instead of the raw id. "0" gives the fixed core
            // label; an id with a "p", such as "p12", has every "p" removed, is parsed as 12 and
            // looked up among plugins, falling back to "p12" if none matches; any other id, such
            // as "5", is looked up among modules, falling back to "5". When the module list is
            // null or empty, every id other than "0" yields an empty string.
            if(column == 1) {
                String moduleName = "";
                String moduleId = Utils.maskBlank(val.getModuleId(), "");
                if("0".equals(moduleId)) {
                    moduleName = "Ядро";
                } else if(moduleId.contains("p") && Utils.notEmptyCollection(moduleList)) {
                    // plugin ids carry a "p" marker
                    final String pluginId = moduleId.replace("p", "");
                    final Optional<BGInstalledModule> plugin = pluginList.stream().filter(p -> p.getId() == Utils.parseInt(pluginId, 0)).findFirst();
                    moduleName = plugin.isPresent() ? plugin.get().getTitle() : moduleId;
                } else if(Utils.notEmptyCollection(moduleList)) {
                    final Optional<BGModule> module = moduleList.stream().filter(m -> m.getId() == Utils.parseInt(moduleId, 0)).findFirst();
                    moduleName = module.isPresent() ? module.get().getTitle() : moduleId;
                }
                return moduleName;
            }
            // Other columns are read through the base model using the field names passed to
            // addColumn.
            return super.getValueAt(val, column);
        }
    }
    
    /**
     * Starts hidden and is shown by showPanel with the actions of one log; the close button only
     * hides it and leaves openedRecordLog and the table rows as they were.
     */
    private final class RequestLogActionsPanel extends JPanel {
        private final ActionsTableModel actionsTableModel;
        /**
         * The log whose actions are listed; the remove action edits and saves this object, so it
         * must be set before the panel is shown.
         */
        private RequestRecordLog openedRecordLog;
        
        public RequestLogActionsPanel(ClientContext clientContext) {
            this.actionsTableModel = new ActionsTableModel(clientContext);
            this.setLayout(new GridBagLayout());
            this.setVisible(false);
            BGSwingUtilites.wrapEmptyBorder(this);
            final BGToolBar toolBar = new BGToolBar();
            toolBar.add(new BGUAction("remove", "Удалить действие", ClientUtils.getIcon("delete")) {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes the selected row's action from the opened log's action set, sends
                    // the whole changed log to the server, then reloads the main table with the
                    // full, unfiltered list and refills this table from the local set instead of
                    // fetching it again.
                    UserRightMonitoringRecordPanel.this.tryCall(() -> {
                        RequestRecordLog openedRecordLog = RequestLogActionsPanel.this.openedRecordLog;
                        openedRecordLog.getActions().remove(actionsTableModel.getSelectedRow());
                        getRoleService().updateRequestLog(openedRecordLog);
                        recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
                        actionsTableModel.setData(new ArrayList<RecordAction>(openedRecordLog.getActions()));
                    });
                }
            });
            final BGButton hidePanel = new BGButton("Закрыть");
            hidePanel.addActionListener(e -> setVisible(false));
            final BGUTable actionsTable = new BGUTable(actionsTableModel);
            // Single selection keeps the remove action down to one action at a time.
            actionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.add(toolBar,                      new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.add(new JScrollPane(actionsTable),new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(hidePanel,                    new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        }
        
        /**
         * Copies the set into a list because the table model takes a list; the row order follows
         * the set's iteration order.
         */
        private void showPanel(Set<RecordAction> actions) {
            actionsTableModel.setData(new ArrayList<>(actions));
            this.setVisible(true);
        }
    }
}
