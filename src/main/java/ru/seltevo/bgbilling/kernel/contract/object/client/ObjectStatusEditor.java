/*
 * Swing panel showing the status history of one contract object in two tabs: a paged status table
 * and a change log. Every refresh goes through the one refresh action, which branches on the
 * selected tab. The first tab loads the selectable statuses once, then reloads the current page
 * for the contract and objectId. The second tab passes objectId to the log panel and refreshes it.
 * Submitting the status control changes the status on the server, refreshes, and fires a
 * statusUpdate property event.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.client.ClientStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusLogPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;

public class ObjectStatusEditor extends BGUPanel
{
    /**
     * Set once the selectable status list has been requested, so later refreshes of the first tab
     * skip loading it again.
     */
    private boolean initStatusControl = false;

    private JTabbedPane tabbedPane = new JTabbedPane();
    private JLabel recordCountLabel = new JLabel();
    private BGControlPanelPages panelPages = new BGControlPanelPages();
    private StatusControlPanel statusControlPanel = new StatusControlPanel();
    /**
     * Server-side table model keyed by the given name; rows are fetched page by page with the
     * contract id and objectId as parameters.
     */
    private BGDataSourceTableModel statusTableModel = new BGDataSourceTableModel("ContractObjectStatus");
    private StatusLogPanel statusLogPanel = new StatusLogPanel();

    /**
     * Stays -1 until setObjectId is called; a refresh before that still runs and sends -1 as the
     * objectId parameter.
     */
    private int objectId = -1;

    /**
     * Used to turn status ids into titles in StatusTableModel and passed on to the log panel; it
     * starts empty, so titles fall back to the ??? form until setStatusList is called.
     */
    private List<Status> statusList = new ArrayList<>();
    private ContractStatusService contractStatusService = null;

    @Override
    protected void jbInit() throws Exception
    {
        tabbedPane.add(getStatusPanel(), "Статус");
        tabbedPane.add(statusLogPanel, "Лог изменения");

        // Switching tabs runs a refresh, and the refresh action branches on the selected index, so
        // the newly shown tab loads its own data.
        tabbedPane.addChangeListener(e ->performAction("refresh"));

        setLayout(new GridBagLayout());

        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getStatusPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getStatusFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // The table takes all extra space below the filter row, which stretches only horizontally.
        panel.add(new JScrollPane(new BGUTable(statusTableModel)), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1	, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }


    private JPanel getStatusFilterPanel()
    {
        statusControlPanel.addActionListener(e -> {
            // The page is reset to 1 before the change, so the refresh inside changeStatus loads
            // the first page.
            panelPages.setPageIndex(1);
            changeStatus();
        });

        panelPages.addPropertyChangeListener(e -> {
           String name = e.getPropertyName();
           // Only property names beginning with "to" trigger a reload; any other property change
           // from the page control is ignored, and a null name is checked before startsWith.
           if (name != null && name.startsWith("to")) {
               performAction("refresh");
           }
        });

        JPanel panel = new JPanel( new GridBagLayout());

        panel.add(statusControlPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 15), 0, 0));
        panel.add(panelPages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        return panel;
    }

    private void changeStatus()
    {
        // A start date is required; the end date may be null and is passed through as is. Without
        // a start date nothing is sent, and no refresh or event follows.
        if(statusControlPanel.getDateFrom() == null) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");
            return;
        }

        // The server call takes an array of contract ids; here it always holds just the current
        // contract.
        int[] cids = { getContext().getContractId() };
        ClientStatusUtil.changeStatusOnServer(this, getContext(), cids, objectId, statusControlPanel.getStatusId(),
                statusControlPanel.getDateFrom(), statusControlPanel.getDateTo(), statusControlPanel.getComment());

        performAction("refresh");
        // The int form of firePropertyChange fires only when old and new differ, so with -2 as the
        // old value listeners hear every change except one to status id -2.
        firePropertyChange("statusUpdate", -2, statusControlPanel.getStatusId());
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh(e -> {
            // Index 0 is the status table tab; any other index is treated as the log tab.
            if (tabbedPane.getSelectedIndex() == 0) {
                if(!initStatusControl) {
                    Async.ofWithTry(() -> {
                        // A placeholder with id -1 goes first in the selectable list, ahead of the
                        // statuses the service returns for true.
                        Status contractStatus = new Status();
                        contractStatus.setId(-1);
                        contractStatus.setTitle("Статус договора");

                        List<Status> manualStatusList = getContractStatusService().getStatusList(true);
                        manualStatusList.add(0, contractStatus);

                        statusControlPanel.setStatusList(manualStatusList);
                    });

                    // The flag is set as soon as the load is handed to Async, not when it
                    // finishes, so a second refresh does not start another load.
                    initStatusControl = true;
                }

                Async.ofWithTry(() -> {
                    // Each load sends the contract id, objectId as a string and the current page;
                    // loadData is also given the page control and the record count label.
                    BGUTableParams tableParams = new BGUTableParams(getContext().getContractId())
                            .addParam("objectId", String.valueOf(objectId))
                            .setPage(panelPages.getPage())
                    ;

                    statusTableModel.loadData(getKernelContext(), tableParams, panelPages, recordCountLabel);
                });
            } else {
                // The log panel gets the current objectId before its own refresh, so it reads the
                // latest object.
                statusLogPanel.setObjectId(objectId);
                statusLogPanel.performAction("refresh");
            }
        });
    }


    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
        // Refreshes at once, so whichever tab is selected reloads for the new object.
        performAction("refresh");
    }


    public void setStatusList(List<Status> statusList)
    {
        this.statusList = statusList;
        // The same list instance is shared with the log panel, so both resolve status titles from
        // it.
        statusLogPanel.setStatusList(statusList);
    }


    private ContractStatusService getContractStatusService()
    {
        // The service is looked up on first use and reused for the panel's lifetime.
        if(contractStatusService == null)
        {
            contractStatusService = getContext().getWebService(ContractStatusService.class, 0);
        }
        return contractStatusService;
    }


    /**
     * Maps ContractStatus rows to id, period, status and comment columns; status and period are
     * computed in getValueAt, and the other columns are read by identifier in the base class.
     */
    class StatusTableModel extends BGTableModel<ContractStatus>
    {
        public StatusTableModel()
        {
            super(StatusTableModel.class.getName(), ContractStatus.class, false);
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Период", 100, 200, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", 100, 200, 300, "status", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(ContractStatus val, int column) throws Exception
        {
            String identifier = getIdentifier(column);

            if ("status".equals(identifier)) {
                // Takes the first status in statusList whose id equals the row's status and
                // appends " [дог.]" when the row id is 0; a status 7 missing from the list shows
                // as "??? [#7]".
                return ObjectStatusEditor.this.statusList.stream()
                        .filter(status -> status.getId() == val.getStatus())
                        .map(status -> status.getGuiTitle() + (val.getId() == 0 ? " [дог.]" : ""))
                        .findFirst()
                        .orElse("??? [#" + val.getStatus() + "]");
            }

            else if ("period".equals(identifier)) {
                // Both dates are combined into one Period value for the single period column.
                return new Period(val.getDateFrom(), val.getDateTo());
            }

            return super.getValueAt(val, column);
        }
    }
}
