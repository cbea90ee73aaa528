/*
 * Swing tab that lists the running applications on the left and, on the right, a table of data for
 * the selected application. While the panel is attached to a window, a timer fires the refresh
 * action. That action fetches the list from AdminService, replaces the list data and tries to
 * restore the previous selection. A change of selection, in turn, reloads the AppParameters table
 * filtered by appId or empties it. appsList and dataTableModel are the state these steps share.
 */
package ru.seltevo.bgbilling.kernel.admin.apps.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.list.BGUList;

public class AppsMonitor extends BGUTabPanel {

    /**
     * Tab identifier passed to the superclass constructor together with the context.
     */
    public static final String TAB_ID = "appsMonitor";

    /**
     * Table model bound to the AppParameters data source; it is refilled whenever the selection
     * changes.
     */
    private BGDataSourceTableModel dataTableModel = new BGDataSourceTableModel("AppParameters");
    private BGUList<AppInfo.AppInfoItem> appsList = new BGUList<>();

    public AppsMonitor() {
        // The no-argument constructor builds a default context for the kernel.admin.apps module
        // with zero ids.
        this(new ClientContext("kernel.admin.apps", 0, 0, ""));
    }

    public AppsMonitor(ClientContext ctx) {
        super(ctx, TAB_ID, "Монитор приложений");
    }

    @Override
    protected void jbInit() throws Exception {
        // The split pane puts the application list on the left and the data table on the right,
        // with the divider value 300.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getAppsListPanel(), getDataPanel(), 300L);

        this.setLayout(new GridBagLayout());
        add(splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // refresh the list every 30 seconds while the panel is shown
        addAncestorListener(new AncestorListener() {
            // The timer is kept between ancestor events so that ancestorRemoved can cancel the one
            // ancestorAdded created.
            Timer timer = null;
            @Override
            public void ancestorRemoved(AncestorEvent event) {
                if (timer != null) {
                    timer.cancel();
                    // Setting the field to null lets the next ancestorAdded create a new Timer,
                    // because a cancelled java.util.Timer cannot be scheduled again.
                    timer = null;
                }
            }
            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
            @Override
            public void ancestorAdded(AncestorEvent event) {
                timer = new Timer();
                // A delay of 0 makes the first refresh run as soon as the panel is shown, and
                // later runs follow every 30,000 ms.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        performAction("refresh");
                    }
                }, 0, 30_000);
            }
        });
    }

    private JPanel getAppsListPanel() {
        appsList.setCellRenderer(new AppListCellRenderer());
        appsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        appsList.addListSelectionListener(e -> {
            // Events fired while the selection is still adjusting are skipped, so the table loads
            // once per settled selection.
            if (!e.getValueIsAdjusting()) {
                try {
                    AppInfo.AppInfoItem app = appsList.getSelectedValue();
                    if (app == null) {
                        // A cleared selection (null) empties the table instead of keeping the rows
                        // of the previous application.
                        dataTableModel.deleteRows();
                    } else {
                        // The server filters the AppParameters rows by appId, which is sent as a
                        // string parameter.
                        BGUTableParams tableParams = new BGUTableParams()
                                .addParam("appId", String.valueOf(app.getAppId()));
                        dataTableModel.loadData(getKernelContext(), tableParams);
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        JPanel p = new JPanel(new GridBagLayout());
        // A gridy of -1 is GridBagConstraints.RELATIVE, so each component goes below the previous
        // one. The label gets no vertical weight, while the scroll pane takes all extra height.
        p.add(new JLabel("Приложения:"),  new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        p.add(new JScrollPane(appsList),  new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

        return p;
    }

    private JPanel getDataPanel() {
        BGUTable table = new BGUTable(dataTableModel);

        JPanel p = new JPanel(new GridBagLayout());
        p.add(new JLabel("Данные:"),    new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        p.add(new JScrollPane(table),   new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

        return p;
    }

    @Override
    protected void initActions() {
        // Registers the refresh action that the timer triggers through performAction("refresh").
        new AbstractBGUPanel.BGActionRefresh(e -> {
            List<AppInfo.AppInfoItem> apps = getContext().getWebService(AdminService.class, 0).appInfoItemList();
            // The selection is read before setData replaces the list contents, so it can be
            // restored afterwards.
            AppInfo.AppInfoItem selectedApp = appsList.getSelectedValue();
            appsList.setData(apps);
            if (selectedApp != null) {
                for (int i=0; i<apps.size(); i++) {
                    // Items are matched by appId rather than by object, so the same application is
                    // reselected after reload even though the list items are replaced. If no item
                    // matches, no index is set here.
                    if (apps.get(i).getAppId() == selectedApp.getAppId()) {
                        appsList.setSelectedIndex(i);
                        break;
                    }
                }
            }
        });
    }


    /**
     * Builds a new panel for each cell, showing the name in large italics, the appId beside it and
     * the uptime on a second row. Selected rows use the list's selection background.
     */
    public static class AppListCellRenderer implements ListCellRenderer<AppInfo.AppInfoItem> {
        @Override
        public Component getListCellRendererComponent(JList<? extends AppInfo.AppInfoItem> list, AppInfo.AppInfoItem app,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            JLabel title = new JLabel(app.getAppName());
            title.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 20));

            JLabel appId = new JLabel("appId: " + String.valueOf(app.getAppId()));
            appId.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));

            // Uptime is read as milliseconds and split into days, hours and minutes, dropping
            // seconds. For example, 93,780,000 ms gives 1 day (86,400,000), then 2 hours
            // (7,200,000), then 3 minutes (180,000), shown as "Uptime: 1 дн. 2 ч. 3 мин.".
            Duration time = Duration.ofMillis(app.getUptime());
            long days = time.toDays();
            long hours = time.minusDays(days).toHours();
            long minutes = time.minusDays(days).minusHours(hours).toMinutes();
            JLabel uptime = new JLabel("Uptime: " + days + " дн. " + hours + " ч. " +  minutes + " мин.");
            uptime.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));

            JPanel p = new JPanel(new GridBagLayout());
            p.setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
            p.add(title, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 15, 0, 15), 0, 0));
            p.add(appId, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 15, 0, 5), 0, 0));
            p.add(uptime, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 15, 3, 5), 0, 0));

            return p;
        }
    }
}
