/*
 * Shows a paged, period-filtered table of the subscriptions on one device interface. The
 * "port.subscription" menu action gets the interface as its event source and stores it in current.
 * It then titles the panel border, runs refresh and opens the panel. Refresh queries
 * DeviceInterfaceService in the background with current's device id and port, the chosen period
 * and page, then fills the table and updates the pages control. Close hands the event to the
 * parent action.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device.port;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;

public class DevicePortSubscriptionPanel extends BGUPanel
{
	private BGTableModel<DevicePortSubscription> model = new BGTableModel<DevicePortSubscription>("devicePortSubscription")
	{
		@Override
		protected void initColumns() {
			addColumnId();
			addColumn("Интерфейс", -1, 120, -1, "portId", false);
			// Has no property name, so its value comes from getValue's case 2; with the id column
			// at index 0, this is column 2.
			addColumn("Период", String.class, -1, 120, -1, null, false);
			addColumn("Подписчик", String.class, -1, 120, -1, "subscriberTitle", false);			
		}
		
		@Override
		public Object getValue(DevicePortSubscription val, int column) throws Exception
		{
			switch (column)
			{
				case 2:
				// Both dates go to one formatted string for the period column.
				return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());				
				default:
				return super.getValue(val, column);
			}
		}
	};
	
	private BGControlPanelPeriod period;
	private BGControlPanelPages pages;
	
	public DevicePortSubscriptionPanel() {
		super(new BorderLayout(0, 3));
	}
	
	@Override
	protected void jbInit() {
		
		BGUTable table = new BGUTable(model);
		
		period = new BGControlPanelPeriod();
		pages = new BGControlPanelPages();
		
		BGSwingUtilites.handleRefresh(this, period, pages);
		
		JPanel topPanel = new JPanel(new GridBagLayout());		
		topPanel.add(period, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(BGSwingUtilites.wrapBorder(pages, " Страницы "), new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// The glue has weightx 1 and takes all spare width, which keeps the period and pages
		// controls packed to the left.
		topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(topPanel, BorderLayout.NORTH);
		
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
	
	/**
	 * Shared between the menu action and refresh; refresh reads it, so it must be set before
	 * refresh runs.
	 */
	private DeviceInterface current = null;
	
	@Override
	protected void initActions()
	{
		new MenuAction("port.subscription", "Использование")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				current = (DeviceInterface)e.getSource();
				
				// A null source does nothing: no border change, no refresh and no open.
				if (current != null)
				{
					// The border title uses the interface's string form.
					BGSwingUtilites.wrapBorder(DevicePortSubscriptionPanel.this, " Использование интерфейса "+current+" ");
					performAction("refresh");
					performActionOpen();
				}
			}
		};
		new AsyncAction<Result<DevicePortSubscription>>("refresh", "Обновить")
		{
			@Override
			protected Result<DevicePortSubscription> doInBackground() throws Exception
			{
				// The page and page size are taken from the pages control.
				return getContext().getPort(DeviceInterfaceService.class).devicePortSubscriptionList(current.getDeviceId(), current.getPort(), period.getDateFrom(), period.getDateTo(), pages.getPage());
			}

			@Override
			protected void done(Result<DevicePortSubscription> result)
				throws Exception
			{
				model.setData(result.getList());
				// The page returned by the service is written back, so the control shows what was
				// actually loaded.
				pages.setPage(result.getPage());
			}
		};
		new DefaultAction("close", "Закрыть \"Использование\"")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// Closing is left entirely to the parent action, with the same event.
				getParentAction().actionPerformed(e);
			}
		};
	}
}
