/*
 * Shows a tree-table of service specifications for the context's module, filtered by title and
 * period. jbInit builds one of two layouts depending on mode. In edit mode, an editor holds the
 * filter-and-table split pane under the key "table" next to the forms from addForms, and
 * handleEdit links the table to this panel. In select mode, only the filter pane with the table is
 * shown. Refresh reads the filter's title and period, fetches the tree from ServiceService, loads
 * it into the model and expands it. The model and the service are created lazily and then reused.
 */
package ru.seltevo.oss.systems.inventory.service.client;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGFilterPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

public class ServiceSpecPanel extends BGUPanel {

	public static final int MODE_EDIT = 0;
	public static final int MODE_SELECT = 1;

	/**
	 * Read only in jbInit, so it has to hold its final value before the layout is built.
	 */
	private int mode = MODE_EDIT;

	protected BGEditor editor;

	private BGUTreeTable table;
	private ServiceSpecFilter filter;

	private ServiceService serviceService;
	private ServiceSpecTreeTableModel model;

	public ServiceSpecPanel(ClientContext context) {
		super(new BorderLayout(), context);
	}

	@Override
	protected void initActions() {
		// Relies on jbInit having created filter and table; both branches there assign filter.
		new BGActionRefresh(e -> {
			String title = filter.mainFilter.title.getText();
			Date dateFrom = filter.mainFilter.period.getDateFrom();
			Date dateTo = filter.mainFilter.period.getDateTo();
			getServiceSpecTreeTableModel().setData(getServiceService().serviceSpecTree(getContext().getModuleId(), dateFrom, dateTo, title));
			table.expandAfterUpdate();
		});
	}

	@Override
	protected void jbInit() throws Exception
	{
		table = new BGUTreeTable(getServiceSpecTreeTableModel());
		
		JPanel rightPanel = new JPanel(new BorderLayout());

		BGFilterPane splitPane = new BGFilterPane(mode != MODE_EDIT);

		if (mode == MODE_EDIT) {

			// The editor's argument matches the key the split pane is added under below.
			editor = new BGEditor("table");

			JPanel tablePanel = new JPanel(new BorderLayout());
			tablePanel.setName("table");
			tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);

			rightPanel.add(editor, BorderLayout.CENTER);

			splitPane.setFilterComponent(filter = createFilter());
			splitPane.setDataComponent(tablePanel);

			editor.addForm(splitPane, "table");

			// Runs after the table form is added; it is protected, so a subclass can add other
			// forms to the same editor.
			addForms();

			add(editor, BorderLayout.CENTER);

			BGSwingUtilites.handleEdit(table, this);

		} else {
			rightPanel.add(new JScrollPane(table), BorderLayout.CENTER);

			splitPane.setFilterComponent(filter = createFilter());
			splitPane.setDataComponent(rightPanel);

			add(splitPane, BorderLayout.CENTER);
		}
	}

	protected void addForms() {
		editor.addForm(new ServiceSpecForm(this, getContext()));
    }

	/**
	 * The result is stored in filter in both modes, and refresh reads its mainFilter fields.
	 */
	protected ServiceSpecFilter createFilter() {
		return new ServiceSpecFilter(this, getContext());
	}

	/**
	 * Created on the first call, so jbInit and refresh share one model instance.
	 */
	ServiceSpecTreeTableModel	getServiceSpecTreeTableModel() {
		if (model == null) {
			model = new ServiceSpecTreeTableModel(ServiceSpecTreeTableModel.class.getName());
		}
		return model;
	}

	ServiceService getServiceService() {
		if (serviceService == null) {
			// Looked up on the first call with argument 0 and cached for later refreshes.
			serviceService = getContext().getPort(ServiceService.class, 0);
		}
		return serviceService;
	}

	/**
	 * Returns 0 here; it is protected so a subclass can return another id.
	 */
	protected int getEntitySpecId() throws Exception {
		return 0;
	}

	class ServiceSpecTreeTableModel extends BGTreeTableModel<ServiceSpec> {

		/**
		 * The root and inner nodes share the folder icon; only leaves get a different one.
		 */
		private final Icon iconRoot = ClientUtils.getIcon("fugue/folder");
		private final Icon iconNode = ClientUtils.getIcon("fugue/folder");
		private final Icon iconLeaf = ClientUtils.getIcon("fugue/cake");

		public ServiceSpecTreeTableModel(String name) {
			super(name);
		}

		@Override
		protected void initColumns() {
			addColumn("Название", ServiceSpec.class, false);
			addColumn("Комментарий", 100, 100, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Идентификатор", 100, 150, 200, "identifier", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumnId();
		}

		@Override
		public Object getValue(ServiceSpec val, int column) throws Exception
		{
			Object value = null;
			switch (column) {
			case 0: {
				// The root is found by identity and shown with the fixed label "Сервисы" instead
				// of its title.
				if (val == root) {
					value = "Сервисы";
				} else {
					value = val.getTitle();
				}
			}
			break;

			default:
				value = super.getValue(val, column);
			}
			return value;
		}

		@Override
		public Icon getIcon(ServiceSpec val) {
			// The root check comes first, so a root with no children still gets the root icon and
			// not the leaf icon.
			if (val == root) {
				return iconRoot;
			}
			if (isLeaf(val)) {
				return iconLeaf;
			}
			return iconNode;
		}
	}

}
