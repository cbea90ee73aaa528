/*
 * Shows a tree table of IP categories and reports selection and double-click edit requests to a
 * listener supplied by the owner. When a selection settles, the row is stored in selectedCategory
 * and an ACTION_CATEGORY_SELECTED event is sent. A left double-click sends ACTION_CATEGORY_EDIT,
 * and the owner calls getSelectedCategory to find the row. Refresh reloads the whole tree from the
 * resource service and tries to reselect the row that was selected before. The border flag only
 * decides whether the scroll pane gets a titled "Категории" border.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

/** Дерево с категориями. */
public class InetIpCategoryTreePanel
	extends BGUPanel
{
	// когда выбрана категория
	public static final String ACTION_CATEGORY_SELECTED = "ip.category.selected";
	// двойной щелчок по категории - запрос на редактирование
	public static final String ACTION_CATEGORY_EDIT = "ip.category.edit";

	private boolean border;
	private ActionListener actionListener;
	/**
	 * This field changes only when a selection settles, so it can differ from the table while the
	 * selection is still being adjusted.
	 */
	private IpCategory selectedCategory;
	
	/**
	 * Fetched on first use by getResourceService and then cached here.
	 */
	private ResourceService resourceService = null;
	private IpCategoryTreeTableModel treeModel;
	private BGUTreeTable treeTable;

	public InetIpCategoryTreePanel(ActionListener actionListener, boolean border, ClientContext clientContext)
	{
		super(clientContext);
		this.treeModel = new IpCategoryTreeTableModel();
		this.treeTable = new BGUTreeTable( treeModel );
		this.actionListener = actionListener;
		this.border = border;
	}

	@Override
	protected void jbInit()
	{
		setLayout( new GridBagLayout() );

		// This replaces the table built in the constructor. The listeners below are attached to
		// the new instance, and getTreeTable returns it once jbInit has run.
		treeTable = new BGUTreeTable( treeModel );
		
		treeTable.getSelectionModel().addListSelectionListener( e ->
		{
			// Events fired while the selection is still adjusting are skipped, so the listener
			// gets one event per finished selection.
			if(!e.getValueIsAdjusting())
			{
				selectedCategory = treeModel.getSelectedRow();
				if( actionListener != null )
				{
					// Inside the lambda, this refers to the panel, so the panel is the event
					// source.
					actionListener.actionPerformed( new ActionEvent( this, 0, ACTION_CATEGORY_SELECTED ) );
				}
			}
		});

		treeTable.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 &&
				    e.getButton() == MouseEvent.BUTTON1 &&
				    actionListener != null)
				{
					// Here the event source is the anonymous mouse adapter, not the panel.
					actionListener.actionPerformed( new ActionEvent( this, 0, ACTION_CATEGORY_EDIT ));
				}
			}
		});

		treeTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		if(!border)
		{
			add( new JScrollPane( treeTable ),
					new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
		}
		else
		{
			add( BGSwingUtilites.wrapBorder( new JScrollPane( treeTable ), "Категории" ),
					new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		}
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( e ->
		{
			// The selection is captured before setData replaces the tree and restored afterwards.
			// A null root leaves the current tree unchanged.
			IpCategory selected = treeModel.getSelectedRow();

			IpCategory ipCategoryRoot = getResourceService().ipCategoryRoot();

			if (ipCategoryRoot != null)
			{
				treeModel.setData( ipCategoryRoot );
				treeModel.setSelectedRow( selected );
			}
		});
	}

	public IpCategory getSelectedCategory()
	{
		return selectedCategory;
	}

	public void setSelectedCategoryId(Integer categoryId)
	{
		treeModel.setSelectedRow( categoryId );
	}

	public BGUTreeTable getTreeTable()
	{
		return treeTable;
	}

	public BGTreeTableModel<IpCategory> getTreeModel()
	{
		return treeModel;
	}

	private ResourceService getResourceService()
	{
		if(resourceService == null)
			resourceService = getContext().getPort( ResourceService.class );
		return resourceService;
	}

	class IpCategoryTreeTableModel
		extends BGTreeTableModel<IpCategory>
	{
		public IpCategoryTreeTableModel()
		{
			super( IpCategoryTreeTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Название", IpCategory.class, -1, 300, -1, "title", false );
			addColumnId(false);
		}
	}
}
