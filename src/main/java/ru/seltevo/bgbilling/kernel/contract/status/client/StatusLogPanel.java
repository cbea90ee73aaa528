/*
 * Swing panel that shows a paged table of status-change log entries for the current contract and
 * one object id. The refresh action fetches the status list once, resets paging to page 1 and
 * calls loadStatusLogData. That loader clears the table and asks ContractStatusService for one
 * page. The pager's events whose names begin with "to" call the same loader. The inner table model
 * turns raw ids into display text using statusList and the user directory, so statusList has to be
 * set, by refresh or setStatusList, before status cells are drawn.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class StatusLogPanel extends BGUPanel {
    /**
     * Object whose log is shown; 0 until setObjectId is called, and loading runs only while it is
     * above -1.
     */
    private int objectId = 0;
    /**
     * Status definitions used to name status ids in the table; null until the refresh action loads
     * them or setStatusList supplies them.
     */
    private List<Status> statusList = null;
    private JLabel logCount = new JLabel();
    private BGControlPanelPages pages = new BGControlPanelPages();
    /**
     * Built during field initialisation, so its constructor already calls getContext() to reach
     * the user directory.
     */
    private StatusLogTableModel statusLogTableModel =
            new StatusLogTableModel();
    
    private ContractStatusService contractStatusService = null;

    @Override
    protected void jbInit() throws Exception {
        // Two rows in one column: the counter and pager at the top right, then the table filling
        // the rest.
        setLayout(new GridBagLayout());
        add(getTopPanle(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1,
                1.0d, 0.0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(new JScrollPane(new BGUTable(statusLogTableModel)), new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1,
                1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        // Paging events reload with the pager's current page, which loadStatusLogData passes to
        // the search.
        pages.addPropertyChangeListener(event -> {
            if (event.getPropertyName().startsWith("to")) {
                loadStatusLogData();
            }
        });
    }

    private JPanel getTopPanle() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(logCount, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1,
                0.0d, 0.0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(pages, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1,
                0.0d, 0.0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        return panel;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    

    /**
     * Clears old rows and the page count before the request, so the table stays empty if the
     * search fails or objectId is negative.
     */
    public void loadStatusLogData() {
        statusLogTableModel.deleteRows();
        pages.getPage().setPageCount(0);
        if (objectId > -1){
                Async.ofWithTry(() -> {
                // The server gets the pager's current page and returns both the rows and the
                // updated page, which replaces the pager's state.
                SearchResult<ContractStatusLog> searchResult = getContractStatusService().contractStatusLogSearch(getContext().getContractId(), objectId, pages.getPage());
                statusLogTableModel.setData(searchResult.getList());
                pages.setPage(searchResult.getPage());
            });
        }
        
    }

    public void setStatusList(List<Status> statusList) {
        this.statusList = statusList;
    }

    /**
     * Created on first use and cached, so every later call reuses the same service instance.
     */
    private ContractStatusService getContractStatusService() {
        if (contractStatusService == null) {
            contractStatusService = getContext().getWebService(ContractStatusService.class, 0);
        }
        return contractStatusService;
    }

    /**
     * Table model that maps each ContractStatusLog to five columns; the identifiers given in
     * initColumns are what getValueAt switches on.
     */
    class StatusLogTableModel extends BGTableModel<ContractStatusLog> {
        private Directory<UserInfo> directory = null;
                
        /**
         * If the directory lookup fails, an error dialog is shown and directory stays null.
         */
        public StatusLogTableModel() {
            super(StatusLogTableModel.class.getName());
            try {
                directory = StatusLogPanel.this.getContext().getDirectory(UserInfo.class);
            }
            catch(Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        @Override
        protected void initColumns() {
            addColumn("Период", 100, 200, 200, "period", false, new PeriodTableCellRenderer());
            addColumn("Дата", 200, 200, 200, "date", false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Статус", 100, 200, 300, "status", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Пользователь", 100, 200, 300, "userId", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        /**
         * User and status ids become titles, the two dates become one Period, and every other
         * column is read by super.getValue through its identifier.
         */
        @Override
        public Object getValueAt(ContractStatusLog val, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("userId".equals(identifier)) {
                UserInfo userInfo = directory.get(val.getUserId());
                // An unknown user shows the raw id, for example userId 7 gives "??? [ID#7]".
                return userInfo != null ? userInfo.getGuiTitle() : "??? [ID#"+val.getUserId()+"]";
            } else if ("status".equals(identifier)) {
                // First status in statusList with a matching id gives the title. With no match, -1
                // gives the fixed contract-status label, and any other id, say 5, gives "??? #5".
                return statusList.stream()
                        .filter(s -> s.getId() == val.getStatus())
                        .map(s -> s.getGuiTitle())
                        .findFirst()
                        .orElseGet(() -> val.getStatus() == -1 ? "Статус договора" : "??? #"+val.getStatus());
            } else if ("period".equals(identifier)){
                return new Period(val.getDate1(), val.getDate2());
            } else {
                return super.getValue(val, column);
            }
        }
        
        
    }

    /**
     * Refresh runs the full reload sequence described below.
     */
    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(e -> {
            // The status list is fetched only once; after a failure it stays null and the next
            // refresh tries again.
            if (statusList == null) {
                try {
                    statusList = getContractStatusService().getStatusList(false);
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            // Paging restarts from the first page before the reload.
            pages.setPageIndex(1);
            loadStatusLogData();
        });
    }

}
