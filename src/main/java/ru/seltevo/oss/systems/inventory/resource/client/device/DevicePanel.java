/*
 * Builds a Swing panel that shows devices as a tree table and adjusts its layout and behaviour to
 * one of four modes: editing, picking one device, multi-select filtering, or picking a source
 * device. The refresh action reads the filter panel, asks the device service for a filtered tree
 * root and passes it to setData, which loads the model, expands rows and reselects a device.
 * Selection changes are reported to the supplied ActionListener as a "device.selected" event. In
 * edit mode the row popup menu gets commands built from the device manager methods of the selected
 * row's device type. Subclasses supply the device and type classes, factories, the service and the
 * root trees.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGFilterPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.client.device.port.DeviceInterfacePanel;
import ru.seltevo.oss.systems.inventory.resource.common.DeviceManagerMethodType;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * D and T tie each device to its type class so that the model, forms and service stay typed
 * together.
 */
public abstract class DevicePanel<D extends Device<D, T>, T extends DeviceType> extends BGUPanel {

	/**
	 * Modes chosen at construction; jbInit, the column set, the selection behaviour and the
	 * refresh action all branch on these values.
	 */
	public static final int		MODE_EDIT			= 1;
	public static final int		MODE_SELECT			= 2;
	public static final int		MODE_FILTER			= 3;
	public static final int		MODE_FILTER_SOURCE	= 4;

	/**
	 * ACTION_DEVICE_SELECT is a command this panel handles, while ACTION_DEVICE_SELECTED is the
	 * command it sends to its listener.
	 */
	public static final String	ACTION_DEVICE_SELECT	= "device.select";
	public static final String	ACTION_DEVICE_SELECTED	= "device.selected";

	protected final Icon iconRoot = ClientUtils.getIcon("fugue/globe-network");
	protected final Icon iconNode = ClientUtils.getIcon("fugue/server-network");
	protected final Icon iconLeaf = ClientUtils.getIcon("fugue/network-ethernet");
	protected final Icon iconFolder = ClientUtils.getIcon("fugue/folder-network");

	private BGEditor editor;
	private BGUTreeTable deviceTable;

	/**
	 * Assigned only by the refresh action, so anything that calls get() on it needs at least one
	 * refresh to have run first.
	 */
	private Supplier<Map<Integer, T>> deviceTypeMap;

	private ActionListener actionListener;

	/**
	 * Integer.MIN_VALUE means no commands are in the popup; any other value is the device type
	 * whose commands are already shown.
	 */
	private int oldMenuDeviceTypeId = Integer.MIN_VALUE;
	private JSeparator menuSeparator = new JSeparator();
	private List<JMenuItem> oldMenuItemList = new ArrayList<>();

	protected int mode;

	protected String rootTitle = "Устройства";
	protected String rootTitleSuffix = "";

	protected D selectedDevice;
	/**
	 * Set once when the panel is built; getTitle greys devices whose end date falls before this
	 * day.
	 */
	protected Calendar currentDay = new GregorianCalendar();
	protected DeviceFilter<D, T> filter;
	/**
	 * Used when the device type filter has id -2 in place of a single type.
	 */
	protected Set<Integer> defaultDeviceTypeIds;

	private BGTreeTableModel<D> model;

	protected abstract Class<D> getDeviceClass();

	protected abstract Class<T> getDeviceTypeClass();

	public abstract D newDevice();

	public abstract T newDeviceType(int id, String title);

	public abstract DeviceService<D, T> getWs();

	/** Создание новой панели. */
	public DevicePanel(ClientContext clientContext, int mode, ActionListener actionListener) {
		// The model is created here, before jbInit and initActions run, because both use it.
		super(new BorderLayout(), clientContext);
		this.mode = mode;
		this.actionListener = actionListener;
		model = newModel();
		// Only the picking mode gets "ok" and device-select actions: "ok" needs a selected row,
		// stores it, notifies the listener and closes the panel.
		if (mode == MODE_SELECT) {
			new DefaultAction("ok", "Ok") {
				@Override
				public void actionPerformedImpl(final ActionEvent e) throws Exception {
					selectedDevice = model.getSelectedRow();
					if (selectedDevice == null) {
						ClientUtils.showErrorMessageDialog("Не выбрано устройство");
						return;
					}
					performDeviceSelected();
					performActionClose();
				}
			};

			new DefaultAction(ACTION_DEVICE_SELECT, "Устройство") {
				@Override
				public void actionPerformedImpl(final ActionEvent e) throws Exception {
					performAction("refresh", e.getActionCommand());
					performActionOpen();
				}
			};
		}
	}

	@Override
	protected void jbInit() {

		// Drag reordering goes to the service and then triggers a refresh; any exception is shown
		// in a dialog and reported as a failed move by returning false.
		deviceTable = new BGUTreeTable(model) {
			@Override
			protected boolean reorderNode(int srcId, int dstId, byte step) {
				boolean result = false;
				try {
					result = getWs().deviceTreeReorder(srcId, dstId, step);
					performAction("refresh");
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
					result = false;
				}
				return result;
			}
		};
		
		filter = new DeviceFilter<D, T>(this, getContext());

		JPanel rightPanel = new JPanel(new BorderLayout());
		// Edit and select modes construct the filter pane with false, and the two filter modes
		// construct it with true.
		BGFilterPane splitPane = new BGFilterPane(mode != MODE_EDIT && mode != MODE_SELECT);

		// Edit mode puts the split pane into an editor form named "table", adds the interface
		// panel if needInterfacePanel allows it, and lets subclasses add forms through initEditor.
		if (mode == MODE_EDIT) {
			editor = new BGEditor("table");
			rightPanel.add(editor, BorderLayout.CENTER);
			JPanel tablePanel = new JPanel(new BorderLayout());
			tablePanel.setName("table");
			tablePanel.add(new JScrollPane(deviceTable), BorderLayout.CENTER);

			splitPane.setFilterComponent(filter);
			splitPane.setDataComponent(tablePanel);

			editor.addForm(treeWrap(splitPane), "table");

			if (needInterfacePanel()) {
				editor.addForm(new DeviceInterfacePanel<D>(this, model, getContext()));
			}
			initEditor(editor);
			add(editor, BorderLayout.CENTER);
			BGSwingUtilites.handleEdit(deviceTable, this);
		} else if (mode == MODE_FILTER || mode == MODE_FILTER_SOURCE) {
			// Plain filtering allows several rows to be selected, but source picking allows only
			// one, because performDeviceSelected reads a single row.
			deviceTable.setSelectionMode((mode == MODE_FILTER) ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
					: ListSelectionModel.SINGLE_SELECTION);
			// Every mouse press notifies the listener, so the filter is updated as soon as the
			// selection changes.
			deviceTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					performDeviceSelected();
				}
			});

			JButton buttonClearSelect = new JButton();
			buttonClearSelect.setActionCommand("clear");
			buttonClearSelect.setMargin(new Insets(2, 2, 2, 2));
			buttonClearSelect.setText("Сброс");
			// Clearing the selection also notifies the listener, so an empty selection is reported
			// too.
			buttonClearSelect.addActionListener(e -> {
				model.setSelectedRows(Collections.emptyList());
				performDeviceSelected();
			});

			JPanel controlPanel = new JPanel(new GridBagLayout());
			controlPanel.add(buttonClearSelect,	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(3, 0, 0, 0), 0, 0));

			rightPanel.add(new JScrollPane(deviceTable), BorderLayout.CENTER);
			rightPanel.add(controlPanel, BorderLayout.SOUTH);

			splitPane.setFilterComponent(filter);
			splitPane.setDataComponent(rightPanel);
			add(splitPane, BorderLayout.CENTER);
		} else { // выбор устройства
			deviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			rightPanel.add(new JScrollPane(deviceTable), BorderLayout.CENTER);

			splitPane.setFilterComponent(filter);
			splitPane.setDataComponent(rightPanel);

			add(splitPane, BorderLayout.CENTER);
		}

		// The popup listener rebuilds the device manager commands just before the menu appears,
		// using the row selected at that moment.
		if (mode == MODE_EDIT) {
			JPopupMenu popupMenu = deviceTable.getComponentPopupMenu();

			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
					updateDeviceManagerMethodList(popupMenu);
				}

				@Override
				public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(final PopupMenuEvent e) {
				}
			});
		}
	}

	/**
	 * The order of checks matters: null means the root, type id 0 is a folder even when it has no
	 * children, and after that leaf or node is decided by the model.
	 */
	public Icon getIcon(D value) {
		if (value == null) {
			return iconRoot;
		}
		if (value.getDeviceTypeId() == 0) {
			return iconFolder;
		}
		if (model.isLeaf(value)) {
			return iconLeaf;
		}
		return iconNode;
	}

	/**
	 * For example, a device with dateTo yesterday and currentDay today is drawn in grey HTML,
	 * while a device with no dateTo keeps its plain title.
	 */
	protected String getTitle(final D val, final Calendar calendar) {
		String result = val.getTitle();
		if (val.getDateTo() != null) {
			calendar.setTime(val.getDateTo());
			if (TimeUtils.dateBefore(calendar, currentDay)) {
				result = "<html><font color='#666666'>" + result + "</font></html>";
			}
		}
		return result;
	}
	
	protected boolean needInterfacePanel() {
		return true;
	}

	/**
	 * Creates the model lazily if it is still null, so callers always get a model back.
	 */
	public BGTreeTableModel<D> getModel() {
		if (model == null) {
			model = newModel();
		}
		return model;
	}

	protected BGTreeTableModel<D> newModel() {
		return new DeviceTableModel();
	}
	
	public boolean isLibrary() {
		return true;
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	/**
	 * Rebuilds the popup commands only when the selected device type differs from the last one,
	 * which avoids a service call on every opening.
	 */
	private void updateDeviceManagerMethodList(final JPopupMenu popupMenu) {

		D d = model.getSelectedRow();
		// A type id that matches the cached one keeps the current items; a null selection goes on
		// to remove them.
		if (d != null && d.getDeviceTypeId() == oldMenuDeviceTypeId) {
			return;
		}

		for (JMenuItem m : oldMenuItemList) {
			popupMenu.remove(m);
		}
		// Removes the previous commands and their separator before new ones are added, so items
		// never appear twice.
		popupMenu.remove(menuSeparator);
		oldMenuItemList.clear();

		if (d == null) {
			oldMenuDeviceTypeId = Integer.MIN_VALUE;
			return;
		}

		oldMenuDeviceTypeId = d.getDeviceTypeId();

		try {
			List<DeviceManagerMethod> methodList = getWs().deviceManagerMethodList(d.getDeviceTypeId());
			// When the popup is empty, separatorAdded starts as true, so a separator is added only
			// to divide existing items from the new commands.
			boolean separatorAdded = popupMenu.getComponentCount() == 0;
			for (DeviceManagerMethod m : methodList) {
				// Only methods marked for DEVICE become menu items.
				if (!m.getTypes().contains(DeviceManagerMethodType.DEVICE)) {
					continue;
				}

				if (!separatorAdded) {
					popupMenu.add(menuSeparator);
					separatorAdded = true;
				}

				DefaultAction action = new DefaultAction("command." + m.getMethod(), m.getTitle(),
						ClientUtils.getIcon("fugue/terminal-network")) {
					@Override
					public void actionPerformedImpl(final ActionEvent e) throws Exception {
						try {
							// The device is read again when the item is clicked, so the command
							// runs on the row selected at that moment.
							D d = model.getSelectedRow();
							executeCommand(d, m.getMethod());
						} catch (BGException ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
				};

				JMenuItem menu = new JMenuItem(action);
				popupMenu.add(menu);

				oldMenuItemList.add(menu);
			}
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	protected JComponent treeWrap(BGFilterPane splitPane) {
		return splitPane;
	}

	public D getSelectedDevice() {
		return selectedDevice;
	}

	public List<D> getSelectedDevices() {
		return model.getSelectedRows();
	}

	public Set<Integer> getSelectedDeviceIds() {
		return Utils.getIdSet(model.getSelectedRows());
	}

	protected void initEditor(BGEditor editor) {
		editor.addForm(new DeviceForm<D, T>(this, getContext()));
	}

	@Override
	protected void shownNotify() {
		// Moves keyboard focus on from this panel when it is shown.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this);
	}

	protected abstract D getLoadingStateRoot();

	/**
	 * Counts nodes below root but stops descending at any node whose direct children alone reach
	 * max. For example, a root with 3 children that each have 10 children gives 3 + 30 = 33.
	 */
	private int count(D root, int max) {
		int count = 0;
		List<D> children = root.getChildren();
		if (children != null) {
			int size = children.size();
			count += size;
			if (count >= max) {
				return count;
			}

			for (int i = 0; i < size; i++) {
				count += count(children.get(i), max);
			}
		}
		return count;
	}

	private void setData(D root, int selectedId) {
		model.setData(root);
		
		
		// Small trees of up to 25 nodes are fully expanded; bigger ones expand only in select
		// mode, and only to the depth set in module preferences.
		int count = count(root, 25);		
		if(count <= 25) {
			deviceTable.expand();
		} else {
			if (mode == MODE_SELECT) {
				final boolean isNeedExpand = ClientSetup.getInstance().getModuleParameterPreferences(getContext().getModuleId()).getBoolean("client.gui.expand.device.tree", false);
				if (isNeedExpand) {
					final int depth = ClientSetup.getInstance().getModuleParameterPreferences(getContext().getModuleId()).getInt("client.gui.expand.device.tree.depth", 2);
					deviceTable.expand(depth);
				}
			}
		}
		
		D[] findCodePath = null;
		// Ids of 0 or less mean there is nothing to reselect; otherwise the path from the root to
		// that device is expanded, selected and scrolled into view.
		if (selectedId > 0) {
			findCodePath = (D[]) model.getRoot().findCodePath(selectedId);
		}
		if (findCodePath != null && findCodePath.length != 0) {
			TreePath path = new TreePath(findCodePath);
			deviceTable.expandPath(path);
			deviceTable.setSelectionPath(path);
			deviceTable.scrollPathToVisible(path);
		}
		// The editor refresh runs after the new root is set, so forms see the new data.
		if (editor != null) {
			editor.performAction(null, "refresh", "refresh");
		}
	}

	@Override
	protected void initActions() {
		new BGActionRefresh(e -> {

			// The action command can carry the id of a device to select; a missing or non-positive
			// value falls back to the current selection, so a plain refresh keeps the selected
			// row.
			int _selectedId = Utils.parseInt(e.getActionCommand(), -1);
			if (_selectedId <= 0) {
				D selected = model.getSelectedRow();
				if (selected != null) {
					_selectedId = selected.getId();
				}
			}
			int selectedId = _selectedId;
			// Device type map is reloaded on each refresh; source-mode rendering and selection
			// read types from it.
			deviceTypeMap = Async.of(() -> Id.newMap(getContext().getDirectory(getDeviceTypeClass()).list()));
			if (mode == MODE_FILTER_SOURCE) {
				try {
					setData(deviceSourceRoot(), selectedId);
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			} else {
				String deviceId = filter.mainFilter.deviceId.getText();
				String host = filter.mainFilter.host.getText();
				String identifier = filter.mainFilter.identifier.getText();
				IdTitle deviceType = filter.mainFilter.deviceType.getSelectedItem();
				Set<Integer> deviceGroups = filter.mainFilter.deviceGroup.getChecked();
				IdTitle idTitle = filter.mainFilter.deviceActive.getSelectedItem();
				int deviceActiveId = idTitle == null ? 0 : idTitle.getId();

				Date dateFrom, dateTo, intersectDateFrom, intersectDateTo;
				// Activity filter: 1 keeps devices whose period includes the current moment, 2
				// limits dateTo to a time from TimeUtils.nowPlusPeriod, and any other id,
				// including no selection (0), applies no date limits.
				switch (deviceActiveId) {
					// Активные
					case 1:
						dateFrom = null;
						dateTo = null;
						intersectDateFrom = intersectDateTo = new Date();
						break;
					// Неактивные
					case 2:
						dateFrom = null;
						dateTo = TimeUtils.nowPlusPeriod(5, -1);
						intersectDateTo = null;
						intersectDateFrom = null;
						break;
					default:
						dateTo = null;
						dateFrom = null;
						intersectDateTo = null;
						intersectDateFrom = null;
						break;
				}

				Set<Integer> deviceTypeIds;

				// Type id -2 uses defaultDeviceTypeIds, any other negative id means all types, and
				// a non-negative id limits the tree to that one type.
				if (deviceType == null) {
					deviceTypeIds = null;
				} else {
					if (deviceType.getId() == -2) {
						deviceTypeIds = defaultDeviceTypeIds;
					} else {
						if (deviceType.getId() < 0) {
							deviceTypeIds = null;
						} else {
							deviceTypeIds = Collections.singleton(deviceType.getId());
						}
					}
				}

				// The suffix on the root title shows that at least one criterion narrows the tree.
				if ((deviceTypeIds != null && deviceTypeIds.size() > 0) || Utils.notBlankString(identifier)
						|| Utils.notBlankString(deviceId) || Utils.notBlankString(host)
						|| (deviceGroups != null && deviceGroups.size() > 0) || (filter.getFilters() != null && filter.getFilters().size() > 0)) {
					rootTitleSuffix = " (установлен фильтр)";
				} else {
					rootTitleSuffix = "";
				}

				try {
					D deviceRoot = deviceRoot(DeviceTreeFilter.builder()
							.setDeviceId(deviceId)
							.setIdentifier(identifier)
							.setHost(host)
							.setDeviceTypeIds(deviceTypeIds)
							.setDeviceGroupIds(deviceGroups)
							.setDateFrom(dateFrom)
							.setDateTo(dateTo)
							.setIntersectDateFrom(intersectDateFrom)
							.setIntersectDateTo(intersectDateTo)
							.setEntityFilter(filter.getFilters())
							.setLoadDeviceGroupLink(false)
							.build());
					setData(deviceRoot, selectedId);
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
			// In the filter modes, a root that is still null after loading is replaced by the
			// loading-state root, so the table always has a root.
			if ((mode == MODE_FILTER || mode == MODE_FILTER_SOURCE)) {
				if(model.getRoot() == null) {
					model.setData(getLoadingStateRoot());
				}
			}
		});

		// Picking mode gets the same commands as in the constructor; here "ok" goes through the ok
		// method, which subclasses can override.
		if (mode == MODE_SELECT) {
			new DefaultAction(ACTION_DEVICE_SELECT, "Устройство") {
				@Override
				public void actionPerformedImpl(final ActionEvent e) throws Exception {
					performAction("refresh", e.getActionCommand());
					performActionOpen();
				}
			};
			new DefaultAction("ok", "Ok") {
				@Override
				public void actionPerformedImpl(final ActionEvent e) throws Exception {
					ok();
				}
			};
		}
	}

	protected void ok() {
		selectedDevice = model.getSelectedRow();
		if (selectedDevice == null) {
			ClientUtils.showErrorMessageDialog("Не выбрано устройство");
			return;
		}
		performDeviceSelected();
		performActionClose();
	}

	/**
	 * In source-picking mode, a row whose type is unknown or not a source is dropped from
	 * selectedDevice, but the listener is still notified.
	 */
	protected void performDeviceSelected() {

		if (mode == MODE_FILTER_SOURCE) {
			selectedDevice = model.getSelectedRow();

			if (selectedDevice != null) {
				// deviceTypeMap is filled by the refresh action, so this branch needs that action
				// to have run first.
				DeviceType type = deviceTypeMap.get().get(selectedDevice.getDeviceTypeId());
				if (type == null || !type.isSource()) {
					selectedDevice = null;
				}
			}
		}

		actionListener.actionPerformed(new ActionEvent(this, 0, ACTION_DEVICE_SELECTED));
	}

	public D deviceGet(int id) throws Exception {
		return getWs().deviceGet(id);
	}

	public void deviceDelete(int id) throws Exception {
		getWs().deviceDelete(id);
	}

	public int deviceUpdate(D device) throws Exception {
		return getWs().deviceUpdate(device);
	}

	public void deviceMove(int id, Set<Integer> cutSet) throws Exception {
		getWs().deviceMove(id, cutSet);
	}

	public abstract D deviceSourceRoot() throws Exception;

	/**
	 * Sends the filter built by the refresh action to the service and returns the root it gives
	 * back.
	 */
	public D deviceRoot(DeviceTreeFilter deviceTreeFilter) throws Exception {
		return getWs().deviceRoot(deviceTreeFilter);
	}

	public int getInvDeviceId(D device) {
		return device.getId();
	}

	/**
	 * Column 0 shows the device title, or the root title with its filter suffix; other columns
	 * come from the base model.
	 */
	protected class DeviceTableModel extends BGTreeTableModel<D> {

		private final Calendar calendar = new GregorianCalendar();

		/**
		 * Holds the index of the InvDeviceID column; it is set to 2 only when that column is added
		 * after title (0) and comment (1).
		 */
		protected int invDeviceIdCol;

		public DeviceTableModel() {
			super("device", getDeviceClass());
		}

		@Override
		protected void initColumns() {
			addColumn("Название", Device.class, -1, 300, -1, "title", false);
			// The multi-select filter mode shows only the title column.
			if (mode != MODE_FILTER) {
				addColumn("Комментарий", "comment", false);
				if (!isLibrary() && mode == MODE_EDIT) {
					addColumn("InvDeviceID", -1, 60, 80, "invDeviceId", false, DecimalTableCellRenderer.INTEGER());
					invDeviceIdCol = 2;
				}
				addColumnId(false);
			}
		}

		@Override
		public Object getValue(final D val, final int column) throws Exception {
			Object value = null;
			switch (column) {
				case 0:
					// A root with id -1 is the loading placeholder and shows loading text in place
					// of the root title.
					if (val == root) {
						if (val.getId() == -1) {
							value = "Загрузка дерева...";
						} else {
							value = rootTitle + rootTitleSuffix;
						}
					} else {
						value = getTitle(val, calendar);
					}
					break;
				default:
					value = super.getValue(val, column);
					break;
			}

			// InvDeviceID values are greyed under the same condition that added their column.
			if (column == invDeviceIdCol && !isLibrary() && mode == MODE_EDIT){
				value = "<html><font color='#666666'>" + value + "</font></html>";
			}
			// In source-picking mode, rows whose type is known and not a source are struck
			// through.
			if (mode == MODE_FILTER_SOURCE && value != null) {
				DeviceType type = deviceTypeMap.get().get(val.getDeviceTypeId());
				if (type != null && !type.isSource()) {
					value = "<html><span style=\"color: #CCCCCC; text-decoration: line-through;\">" + value + "</span></html>";
				}
			}
			return value;
		}

		/**
		 * The root always gets the root icon, whatever its type id.
		 */
		@Override
		public Icon getIcon(D value) {
			if (value == root) {
				return DevicePanel.this.getIcon(null);
			}
			return DevicePanel.this.getIcon(value);
		}
	}

	protected BGUPanel newMainForm(AtomicReference<D> currentRef) {
		return new DeviceFormMain<D, T>(this, currentRef, "");
	}

	// ==== Для расширения вкладок и выполнение на дереве ====

	protected void executeCommand(D device, String operation) throws BGException {
	}

	/**
	 * Empty hook: subclasses can override it to add tabs to the device form, and by default no
	 * tabs are added.
	 */
	protected void addFormTabs(JTabbedPane pane, List<BGUPanel> panels, AtomicReference<D> currentRef) {
	}
}
