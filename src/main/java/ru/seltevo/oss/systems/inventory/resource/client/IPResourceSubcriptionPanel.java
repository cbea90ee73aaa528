/*
 * Shows which subscribers used one IP resource during a chosen period, one page at a time. The
 * "ipResource.subscription" menu action receives the resource as the event source and stores it in
 * current. It then puts the resource id in the panel's border title, refreshes and opens the
 * panel. Refresh queries the resource service with current's id, the period bounds and the pager's
 * page. It loads the returned list into the table and writes the returned page back to the pager.
 * The back button closes the enclosing editor.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

public class IPResourceSubcriptionPanel extends BGUPanel
{
	private IpResourceSubscriptionTableModel model;
	private BGControlPanelPeriod period;
	private BGControlPanelPages pages;

	/**
	 * Holds the resource whose usage is shown. Only the menu action sets it, and refresh reads its
	 * id, so refresh depends on the menu action having run first.
	 */
	private IpResource current = null;

	public IPResourceSubcriptionPanel()
	{
		super(new BorderLayout(0, 3));
		model = new IpResourceSubscriptionTableModel();
		period = new BGControlPanelPeriod();
		pages = new BGControlPanelPages();
	}

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable(model);

		BGSwingUtilites.handleRefresh( this, period, pages );

		add( getTopPanel(), BorderLayout.NORTH );
		add( new JScrollPane( table ), BorderLayout.CENTER );
	}

	private JPanel getTopPanel()
	{
		JButton backButton = new JButton( "<-- назад к списку" );
		// The cast requires the panel's direct parent to be a BGEditor. Its "close" action is what
		// takes the user back to the list.
		backButton.addActionListener( e-> ((BGEditor<?>)getParent()).performAction( "close" ) );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( backButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// This glue has weight 1 and so takes all spare width. That keeps the back button at the
		// left and pushes the period and pages controls to the right.
		panel.add( Box.createHorizontalGlue(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( period, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( BGSwingUtilites.wrapBorder( pages, " Страницы " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	@Override
	protected void initActions()
	{
		new MenuAction( "ipResource.subscription", "Использование" )
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				current = (IpResource)e.getSource();
				// If the event carries no resource, current is cleared and nothing else happens.
				if( current != null )
				{
					BGSwingUtilites.wrapBorder( IPResourceSubcriptionPanel.this, " Использование ресурса " + current.getId() + "  " );
					performAction( "refresh" );
					performActionOpen();
				}
			}
		};

		new AsyncAction<Result<IpResourceSubscription>>( "refresh", "Обновить" )
		{
			@Override
			protected Result<IpResourceSubscription> doInBackground()
				throws Exception
			{
				// Runs in the background and sends the selected resource id, both period dates and
				// the pager's current page to the service.
				return getContext().getPort(ResourceService.class).ipSubscriptionList( IPResourceSubcriptionPanel.this.current.getId(), period.getDateFrom(), period.getDateTo(), pages.getPage() );
			}

			@Override
			protected void done(Result<IpResourceSubscription> result) throws Exception
			{
				model.setData( result.getList() );
				// The page from the result replaces the pager's state, so the pager matches the
				// list that was actually returned.
				pages.setPage( result.getPage() );
			}
		};
	}

	class IpResourceSubscriptionTableModel extends BGTableModel<IpResourceSubscription>
	{
		public IpResourceSubscriptionTableModel()
		{
			super(IpResourceSubscriptionTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			// The range and period columns have no property name because getValue below builds
			// their text.
			addColumn("Диапазон", 200, 300, 400, null, false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Период", 200, 200, 200, null, false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Подписчик", -1, 120, -1, "subscriberTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(IpResourceSubscription val, int column) throws Exception
		{
			// Column 0 is the id and column 3 reads subscriberTitle through the default lookup.
			// Only columns 1 and 2 are computed here.
			switch(column)
			{
				case 1:
					// Shows both address bounds as text joined by " - ".
					return IpAddress.toString(val.getAddressFrom()) + " - " + IpAddress.toString(val.getAddressTo());
				case 2:
					// Formats the subscription's start and end dates into one period string.
					return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());

			}
			return super.getValue(val, column);
		}
	}
}
