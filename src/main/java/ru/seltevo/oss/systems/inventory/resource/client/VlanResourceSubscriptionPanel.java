/*
 * Shows, for one VLAN resource, a paged table of its subscriptions within a chosen date period.
 * jbInit builds a top bar with a period selector and a pager above the table. initActions
 * registers three actions: "refresh" loads one page through ResourceService off the Swing thread
 * and then fills the model and pager, a popup action opens the contract behind a subscription, and
 * "close" switches the enclosing editor back to its "table" view. The resource to show is set from
 * outside with setVlanResource, which must be called before any refresh because the request reads
 * its id.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.inet.common.bean.InetServ;
import ru.seltevo.bgbilling.modules.inet.common.service.InetServService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

public class VlanResourceSubscriptionPanel
    extends BGUPanel
{
    /**
     * Starts null and is read by the refresh background task through current.getId(), so a refresh
     * before setVlanResource has no resource to query.
     */
    private VlanResource current = null;
    private BGControlPanelPages pages;
    private BGControlPanelPeriodNoB period;

    /**
     * Created with the field so it exists before jbInit passes it to the table and before
     * refresh's done writes rows into it.
     */
    private VlanResourceSubscriptionTableModel model = new VlanResourceSubscriptionTableModel();

    public VlanResourceSubscriptionPanel()
    {
        super(new BorderLayout(0, 0));
    }

    @Override
    @SuppressWarnings("serial")
    protected void jbInit()
    {
        BGUTable table = new BGUTable(model);

        period = new BGControlPanelPeriodNoB();
        pages = new BGControlPanelPages();

        // Hands the period and pager controls to the shared refresh helper together with this
        // panel, whose "refresh" action is defined in initActions.
        BGSwingUtilites.handleRefresh(this, period, pages);

        GridBagConstraints gridBagConstraints;
        JPanel topPanel = new JPanel(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        topPanel.add(new JLabel("Период: "), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        topPanel.add(period, gridBagConstraints);

        // The glue is the only cell with weightx 1, so it takes all spare width and pushes the
        // pager to the right edge while the label and period keep their natural width.
        gridBagConstraints = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        topPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        topPanel.add(pages, gridBagConstraints);

        // The popup prefix matches the key of the contract-opening action declared in initActions.
        BGSwingUtilites.buildPopupMenu(table, this, "vlanResourceSubscription");

        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    @SuppressWarnings("serial")
    protected void initActions()
    {
        // Overriding setEnabled to always pass true keeps the menu item active whatever state is
        // pushed to it, so the handler below guards a null source itself.
        new MenuAction("vlanResourceSubscription.contract", "Открыть договор")
        {
            @Override
            public void setEnabled(boolean newValue)
            {
                super.setEnabled(true);
            }

            @Override
            public void actionPerformedImpl(ActionEvent e)
                throws Exception
            {
                // The handler expects the event source to be the subscription row; with a null
                // source it does nothing.
                VlanResourceSubscription vlanResourceSubscription = (VlanResourceSubscription) e.getSource();

                if (vlanResourceSubscription != null)
                {
                    // The subscriber id is resolved as an Inet service id; the contract opens only
                    // if a service is returned.
                    InetServ serv = getContext().getPort(InetServService.class).inetServGet(vlanResourceSubscription.getSubscriberId());

                    if (serv != null)
                    {
                        ClientUtils.openContract(serv.getContractId());
                    }
                }
            }
        };

        new AsyncAction<Result<VlanResourceSubscription>>("refresh", "Обновить")
        {
            @Override
            protected Result<VlanResourceSubscription> doInBackground()
                throws Exception
            {
                // One request carries the resource id, both period bounds and the pager's current
                // page, and the Result returns both the rows and the page state.
                Result<VlanResourceSubscription> result = getContext().getPort( ResourceService.class ).vlanSubscriptionList(current.getId(), period.getDateFrom(), period.getDateTo(), pages.getPage());
                return result;
            }

            @Override
            protected void done( Result<VlanResourceSubscription> result )
                throws Exception
            {
                // Runs on the Swing thread after doInBackground, so the table model and the pager
                // are only touched from the event thread.
                model.setData(result.getList());
                // Writing the page back from the result keeps the pager in step with what the
                // server returned rather than with what was requested.
                pages.setPage(result.getPage());
            }
        };

        new DefaultAction("close", "Закрыть")
        {

            @Override
            public void actionPerformedImpl(ActionEvent e)
                throws Exception
            {

                ((BGEditor) getParent().getParent()).show("table");

            }
        };
    }

    /**
     * Only stores the resource and does not reload; the caller has to trigger "refresh" to show
     * its subscriptions.
     */
    public void setVlanResource(VlanResource vlanResource)
    {
        current = vlanResource;
    }

    class VlanResourceSubscriptionTableModel extends BGTableModel<VlanResourceSubscription>
    {
        public VlanResourceSubscriptionTableModel()
        {
            // The model's class name is passed to the base model as its identifier.
            super(VlanResourceSubscriptionTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("VLAN", DeviceGroup.class, 150, 150, 150,
                    "vlan", false, false, HorizontalAlignmentTableCellRenderer.LEFT());
            // This column has no property name, so the base model cannot read it and getValue
            // supplies it.
            addColumn("Период", String.class, 180, 180, 180, null, false, false,
                    HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Подписчик", String.class, -1, 120, -1, "subscriberTitle",
                    false, false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue( VlanResourceSubscription val, int column)
            throws Exception
        {
            // Column indexes count the id column as 0, so 2 is the "Период" column, formatted from
            // the subscription's start and end dates; every other column falls through to the base
            // model's property lookup.
            switch (column)
            {
            case 2:
               return TimeUtils.formatPeriod( val.getDateFrom(),  val.getDateTo());
            }
            return super.getValue(val, column);
        }
    }
}
