/*
 * Shows a paged table of UnregRequestRecord entries and lets the user reload, recheck, delete and
 * report them. initActions registers named actions that call RoleService. Refresh is the hub: the
 * pager, delete, clear and recheck all run it after their own work, and it writes the server's
 * list, page and count back into the model, pager and label. jbInit builds the table around
 * UnregRequestLogTableModel and puts the control strip above it. The model turns module ids and
 * user ids into readable text and loads the user directory the first time it needs it.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class UserRightMonitoringUnregPanel
    extends BGUPanel
{
    /**
     * Holds the total record count from the last refresh and stays empty until the first refresh
     * runs.
     */
    private final JLabel recordCountLabel = new JLabel("");
    /**
     * Paging control: its current page goes out with every search, and the page the server returns
     * replaces it, so navigation and counts stay in step.
     */
    private final BGControlPanelPages pages = new BGControlPanelPages();

    /**
     * Created in jbInit; the refresh and delete actions dereference it, so they rely on jbInit
     * having run first.
     */
    private UnregRequestLogTableModel logTableModel = null;

    /**
     * Cache for getUserDirectory, and null until a load succeeds.
     */
    private Directory<UserInfo> userDirectory;

    /**
     * Builds the table on a new model and lays out the control strip above it.
     */
    @Override
    protected void jbInit() throws Exception {
        this.logTableModel = new UnregRequestLogTableModel();
        final BGUTable table = new BGUTable(logTableModel);

        // Adds the deleteRecords action from initActions to the table's context menu, so that
        // action must already be in the action map when this line runs.
        table.getPopupMenu().add(getActionMap().get("deleteRecords"));

        setLayout(new GridBagLayout());
        // Row 0 has weighty 0, so the control strip keeps its preferred height, while the table
        // row below has weighty 1.0 and takes all spare height.
        add(getUnregRequestControlPanel(), new GridBagConstraints(0,0,1,1,1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5),0,0));
        add(new JScrollPane(table), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5),0,0));
    }

    private JPanel getUnregRequestControlPanel() {
        // Any pager property change whose name starts with "to" reloads data through the refresh
        // action; other property changes are ignored.
        pages.addPropertyChangeListener(event -> {
            if (event.getPropertyName().startsWith("to")) {
                performAction("refresh");
            }
        });

        JButton recheckButton = new JButton(getActionMap().get("recheck"));
        JButton clearButton =  new JButton(getActionMap().get("deleteAllRecords"));
        JButton sendReportButton = new JButton(getActionMap().get("devReport"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(recheckButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0.0,0, GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0, 5, 0, 5), 0,0));
        panel.add(clearButton, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0.0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0,0));
        panel.add(sendReportButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0,1,1,0.0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0,0));
        // Only the count label has horizontal weight, so its cell takes the spare width. Anchored
        // EAST, the label sits against the pager while the buttons stay at the left.
        panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,1.0,0, GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
        panel.add(pages, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0.0,0, GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,15,0,5),0,0));
        return panel;
    }

    @Override
    protected void initActions() {
        // Reloads the current page by sending the pager's page with the request, then writes the
        // server's list, page and record count to the model, pager and label, in that order.
        new BGActionRefresh(e -> {
            RoleService rs = getContext().getWebService(RoleService.class, 0);
            SearchResult<UnregRequestRecord> res = rs.searchUnregRequestRecordList(pages.getPage());

            logTableModel.setData(res.getList());
            pages.setPage(res.getPage());
            recordCountLabel.setText("Всего записей: " + Utils.formatInteger(res.getPage().getRecordCount()));
        });

        new BGActionNew(e -> {

        });

        new BGActionEdit(e -> {

        });

        new BGActionDelete(e -> {

        });
        new BGDefaultAction("deleteRecords", "Удалить выбранные записи", e -> {
            // Works on the rows selected in the table; when none are selected, nothing is sent and
            // no refresh happens.
            List<UnregRequestRecord> list = logTableModel.getSelectedRows();
            if (!list.isEmpty())
            {
                RoleService rs = getContext().getWebService(RoleService.class, 0);
                // Each record becomes a key: service_<service>_<operation> when it has a service,
                // otherwise action_<moduleId>_<action>. For example, service "X" with operation
                // "get" gives service_X_get, and moduleId "0" with action "list" gives
                // action_0_list.
                rs.clearUnregRequestRecordList(list.stream()
                        .map(p-> p.getService() != null ? "service_" + p.getService() + "_" + p.getOperation() : "action_" + p.getModuleId() + "_" + p.getAction())
                        .toList());

                performAction("refresh");
            }
        });
        new BGDefaultAction("deleteAllRecords", "Очистить", e -> {
            // Asks for confirmation first; if the user refuses, nothing is sent.
            if (ClientUtils.confirmDelete("все записи")) {
                tryCall(()-> {
                    RoleService rs = getContext().getWebService(RoleService.class, 0);
                    // Passes null in place of a key list and then refreshes, with both steps
                    // inside tryCall.
                    rs.clearUnregRequestRecordList(null);

                    performAction("refresh");
                });
            }
        });
        // Builds a plain-text report grouped by module id and shows it in a dialog; the record
        // list is fetched with a null page.
        new BGDefaultAction("devReport", "Отчет разработчикам", e -> tryCall(() -> {
            StringBuilder sb = new StringBuilder();

            LicenseService ls = getContext().getWebService(LicenseService.class, 0);
            // The about info arrives as a JSON string, and JSON pointer queries read the server
            // and client version strings from it for the "0" section.
            JSONObject aboutInfo = new JSONObject(ls.aboutGet());

            RoleService rs = getContext().getWebService(RoleService.class, 0);
            SearchResult<UnregRequestRecord> res = rs.searchUnregRequestRecordList(null);
            // Collects the distinct module ids; HashSet order is unspecified, so the sections can
            // appear in any order.
            Set<String> componentIds = new HashSet<>();
            res.getList().forEach(urr -> { componentIds.add(urr.getModuleId()); });

            for (String componentId: componentIds) {
                // Takes the section name from the first record with this module id, or "?" if no
                // record matches.
                String componentName = res.getList().stream().filter(item -> item.getModuleId().equals(componentId)).findFirst().map(UnregRequestRecord::getModuleName).orElse("?");

                // Module id "0" gets a version header in place of a named banner.
                if ("0".equals(componentId)) {
                    sb.append("server " + aboutInfo.query("/server/versionstring") + "\n");
                    sb.append("client " + aboutInfo.query("/client/versionstring") + "\n\n");
                } else {
                    sb.append("################### " + (componentName) + " ###################\n\n");
                }

                // Sorts a fresh copy by service with nulls first, so records without a service
                // come before service records in each section; the fetched list itself stays
                // unsorted.
                List<UnregRequestRecord> reqList = new ArrayList<>(res.getList());
                // action records have no service
                reqList.sort(Comparator.comparing(UnregRequestRecord::getService, Comparator.nullsFirst(Comparator.naturalOrder())));

                // A record with an action prints as a mask line, for example
                // module=Foo;action=list, and every other record prints as a name-and-operation
                // line; the id attribute is always left empty.
                reqList.stream().filter(item -> componentId.equals(item.getModuleId())).forEach(item -> {
                    if (item.getAction() != null) {
                        sb.append("\t<service id=\"\" mask=\"module=").append(item.getModuleName()).append(";action=").append(item.getAction()).append("\" title=\"").append(item.getAction()).append("\"/>\n");
                    } else {
                        sb.append("\t<service id=\"\" name=\"").append(item.getService()).append("\" operation=\"").append(item.getOperation()).append("\" title=\"").append(item.getOperation()).append("\"/>\n");
                    }
                });

                sb.append("\n");
            }

            // The report opens in a 30-row, 80-column text area, wrapped in a scroll pane inside
            // an information dialog.
            BGTextArea area = new BGTextArea(30, 80);
            area.setText(sb.toString());
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    new JScrollPane(area),
                    "Отчет разработчикам",
                    JOptionPane.INFORMATION_MESSAGE);
        }));
        // Asks the server to recheck the stored records, then reloads the current page.
        new BGDefaultAction("recheck", "Перепроверить", e -> tryCall(()-> {
            RoleService rs = getContext().getWebService(RoleService.class, 0);
            rs.recheckUnregRequestRecordList();

            performAction("refresh");
        }));
    }

    /**
     * Loads the user directory on first use and caches it; if the load fails inside tryCall, the
     * field stays null and the next call tries again.
     */
    private Directory<UserInfo> getUserDirectory() {
        if (userDirectory == null) {
            tryCall(()-> {
                userDirectory = getContext().getDirectory(UserInfo.class);
            });
        }
        return userDirectory;
    }

    /**
     * Table model for the log: columns bind to UnregRequestRecord properties by identifier, and
     * getValueAt rewrites two of them for display.
     */
    class UnregRequestLogTableModel extends BGTableModel<UnregRequestRecord> {
        public UnregRequestLogTableModel() {
            super(UnregRequestLogTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Дата регистрации", 180, 190, 200, "lastTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("moduleId", 200, 300, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Action", 200, 250, 300, "action", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Service", 200, 250, 300, "service", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Operation", 300, 350, 400,  "operation", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("contractId", 100, 100, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пользователь", 100, 100, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        /**
         * Returns display text for moduleId and userId and passes every other column to the base
         * model.
         */
        @Override
        public Object getValueAt(UnregRequestRecord val, int column) throws Exception {

            switch (getIdentifier(column)) {
                case "moduleId":
                    String moduleId = val.getModuleId();
                    // "0" shows as Kernel. "p" plus a number is a plugin, so "p12" with name Foo
                    // gives Плагин: Foo [#12]. Any other id is parsed as a module number, so "5"
                    // gives Модуль: Foo [#5].
                    if ("0".equals(moduleId)) {
                        return "Kernel";
                    } else {
                        if (val.getModuleId().startsWith("p")) {
                            int pluginId = Utils.parseInt(moduleId.substring(1));
                            return "Плагин: " + val.getModuleName() + " [#" + pluginId + "]";
                        } else {
                            int id = Utils.parseInt(moduleId);
                            return "Модуль: " + val.getModuleName() + " [#" + id + "]";
                        }
                    }
                case "userId":
                    // Looks the user up in the lazily loaded directory; an id not found there,
                    // such as 7, shows as #7.
                    UserInfo user = getUserDirectory().get(val.getUserId());
                    return (user != null) ? user.getGuiTitle() : ("#" + val.getUserId());
            }
            return super.getValueAt(val, column);
        }
    }

}
