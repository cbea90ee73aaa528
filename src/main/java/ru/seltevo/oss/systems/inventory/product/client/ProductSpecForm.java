/*
 * Swing editor for one product specification. It builds a tabbed form, fills it either from a new
 * blank spec or from the server copy of the spec selected in the owning panel's tree, and writes
 * it back through the product service on save. The spec under edit is held in currentRef, which
 * the attributes and service-link sub-panels also receive. So the new and edit actions set it
 * before forwarding "new" or "edit" to those panels, and save forwards "ok" to them before sending
 * the spec. Dependency and compatibility flags are edited in a flat table built by walking the
 * whole product tree. On save they are split into id sets and a JSON map of compatibility codes.
 * Copy, cut and paste menu actions keep product ids in two sets, then either duplicate those specs
 * under the selected parent or move them there.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.modules.tv.common.service.TvService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;
import ru.seltevo.oss.kernel.entity.client.EntityAttributesForm;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

class ProductSpecForm extends BGUPanel
{
	/**
	 * Owning panel: supplies the product service, the entity spec id, the tree model whose
	 * selected row drives new, edit, delete and paste, and the "refresh" action run after changes.
	 */
	private final ProductSpecPanel productSpecPanel;

	private JTabbedPane pane;

	/**
	 * Only the attributes form and the service-link panel are added here, so only they get the
	 * "new", "edit" and "ok" commands. The activation-mode panel is filled and read directly
	 * instead.
	 */
	private List<BGUPanel> panels;
	/**
	 * Spec being edited. The same reference object is handed to the attributes form and the
	 * service-link panel, so replacing its value is how those tabs learn which spec they work on.
	 */
	private AtomicReference<ProductSpec> currentRef = new AtomicReference<>();
	private JLabel productCostLabel = new JLabel("Стоимость:");
	private JLabel priorityLabel = new JLabel("Приоритет:");
	private JLabel realtimeLabel = new JLabel("Продление:");
	private JLabel npayServiceLabel = new JLabel("Услуга модуля абонплат:");
	private JTextArea comment = new JTextArea();
	private JTextArea description = new JTextArea();
	private BGTextField title = new BGTextField();
	private BGTextField identifier = new BGTextField();
	private BGTextField productCost = new BGTextField();
	private IntTextField priority = new IntTextField();
	private BGUComboBox<IdTitle> periodic = new BGUComboBox<>();
	private BGUComboBox<IdTitle> realtime = new BGUComboBox<>();
	private BGUComboBox<IdTitle> mode = new BGUComboBox<>();
	private BGUComboBox<IdTitle> npayService = new BGUComboBox<>();
	private BGUComboBox<IdTitle> activationByCustomerGroup = new BGUComboBox<>();
	private BGUComboBox<IdTitle> deactivationByCustomerGroup = new BGUComboBox<>();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	/**
	 * Holds tariff plan ids. It is filled from the tariff module's list each time new or edit
	 * runs, and its selected values are turned into the spec's tariff id set on save.
	 */
	private BGControlPanelListSelect tariffPlans;
	private ContractLabelTree contractLabels;

	// условия
	private DepensTableModel depensTableModel;
	/**
	 * Pairs of code and label, loaded once in jbInit from the product service. They feed both the
	 * compatibility popup menu and the label shown in the compatibility column, so jbInit must
	 * have run before either is used.
	 */
	private List<String[]> incompatibleItems;

	// видимость
	private JCheckBox hide;
	/**
	 * The two radio buttons are joined in a ButtonGroup. On save AND is stored as mode 1 and OR as
	 * 0, and on edit mode 0 selects OR while any other value selects AND.
	 */
	private JRadioButton hideForGroupsModeOr;
	private JRadioButton hideForGroupsModeAnd;
	private ContractLabelTree hideForContractLabels;

	/**
	 * Not part of panels. New gives it a single default mode, edit gives it the spec's list, and
	 * save reads its list back both into the JSON data and into the spec.
	 */
	private ProductSpecActivationModePanel activationModePanel;
	private ProductSpecServiceLinkPanel serviceLinkPanel;

	/**
	 * Ids double as booleans for the customer activation flags: on save id 1 becomes true and id 0
	 * becomes false. On edit a flag is matched back to the item with the same id, falling back to
	 * the first item.
	 */
	private List<IdTitle> onOffItems = Arrays.asList(new IdTitle(0, "запрещено"), new IdTitle(1,
		"разрешено"));

	private List<IdTitle> modeItems = Arrays.asList(new IdTitle(0, "базовый"), new IdTitle(1, "интеграция с модулем абонплат"));
	/**
	 * Id 1 means periodic and 0 one-time. The order in the combo box puts periodic first, and save
	 * sets the periodic flag only when id 1 is selected.
	 */
	private List<IdTitle> periodicItems = Arrays.asList(new IdTitle(1, "периодический"), new IdTitle(0,
		"единоразовый"));
	/**
	 * Id 1 maps to the spec's notRealtime flag on save and 0 clears it, so the first entry is the
	 * real-time choice.
	 */
	private List<IdTitle> realtimeItems = Arrays.asList(new IdTitle(0, "в реальном времени"), new IdTitle(1,
		"по планировщику"));

	public ProductSpecForm(ProductSpecPanel productSpecPanel, ClientContext context)
	{
		super(new BorderLayout(), context);
		this.productSpecPanel = productSpecPanel;
		setName("ProductSpecForm");
	}

	/**
	 * Builds the tabs in display order, creates the sub-panels that share currentRef, and lays out
	 * the visibility controls. It also loads incompatibleItems, which the dependency table and its
	 * popup read later.
	 */
	@Override
	protected void jbInit()
		throws Exception
	{
		BGSwingUtilites.wrapBorder(this, "Редактор продукта");

		JPanel titlePanel = new JPanel(new GridBagLayout());
		titlePanel.add(new JLabel("Продукт:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 5), 0, 0));
		titlePanel.add(title, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,
			0, 10, 0), 0, 0));

		pane = new JTabbedPane();
		panels = new ArrayList<>();

		pane.addTab("Параметры", getBasePanel());

		// The raw cast lets the typed reference be passed where a differently typed
		// AtomicReference is expected. Both still point at the same object, so later
		// currentRef.set calls are seen by this form.
		BGUPanel bguPanel = new EntityAttributesForm((AtomicReference) currentRef, getContext());
		pane.addTab("Атрибуты", bguPanel);
		panels.add(bguPanel);

		serviceLinkPanel = new ProductSpecServiceLinkPanel(this, currentRef);
		pane.addTab("Сервисы", serviceLinkPanel);
		panels.add(serviceLinkPanel);

		activationModePanel = new ProductSpecActivationModePanel();
		pane.addTab("Режимы активации", activationModePanel);

		tariffPlans = new BGControlPanelListSelect(0);
		contractLabels = new ContractLabelTree(getContext());

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Тарифные планы", tariffPlans);
		tabPane.addTab("Группы договоров", contractLabels);

		JPanel availablePanel = new JPanel(new GridLayout(0, 2));

		tariffPlans.setBorder(new BGTitleBorder("Тарифные планы:"));
		availablePanel.add(tariffPlans);
		contractLabels.setBorder(new BGTitleBorder("Метки договоров:"));
		availablePanel.add(new JScrollPane(contractLabels));

		// The availability tab shows the tariff-plan selector and the contract-label tree side by
		// side in a two-column grid, the labels wrapped in a scroll pane.
		pane.addTab("Доступность", availablePanel);
		pane.addTab("Зависимость", getDependPanel());

		hide = new JCheckBox("Скрыт в веб-статистике");
		hideForGroupsModeOr = new JRadioButton("ИЛИ");
		hideForGroupsModeAnd = new JRadioButton("И");
		hideForContractLabels = new ContractLabelTree(getContext());

		JPanel visibilityPanel = new JPanel(new GridBagLayout());
		JPanel hideForGroups = new JPanel(new GridBagLayout());

		visibilityPanel.add(hide, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3,
			3), 0, 0));
		hideForGroups.setBorder(BorderFactory.createTitledBorder("Скрыт в веб-статистике для групп договоров"));
		visibilityPanel.add(hideForGroups, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		hideForGroups.add(new JLabel("Режим совпадения:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 5), 0, 0));
		hideForGroups.add(hideForGroupsModeOr, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
		hideForGroups.add(hideForGroupsModeAnd, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
		hideForGroups.add(new JScrollPane(hideForContractLabels), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Grouping makes the OR and AND buttons mutually exclusive, so exactly one hide mode is
		// selected once new or edit has set one.
		ButtonGroup group = new ButtonGroup();
		group.add(hideForGroupsModeOr);
		group.add(hideForGroupsModeAnd);

		pane.addTab("Видимость", visibilityPanel);

		// Fetched once per form initialisation for the current module. Changes on the server are
		// not picked up until the form is built again.
		incompatibleItems = productSpecPanel.getProductService()
			.getIncompatibleItems(getContext().getModuleId());

		add(pane, BorderLayout.CENTER);
		add(titlePanel, BorderLayout.NORTH);
	}

	/**
	 * Builds the parameters tab: a left column of stacked label and field pairs and a right column
	 * with the comment and description areas, joined by a horizontal split.
	 */
	private JPanel getBasePanel()
	{
		identifier.setHorizontalAlignment(BGTextField.CENTER);
		productCost.setHorizontalAlignment(BGTextField.CENTER);
		// Caps the priority field so the entered value stays within an int, which save relies on
		// when it casts getValue to int.
		priority.setMaxValue(999999999);
		comment.setLineWrap(true);
		comment.setWrapStyleWord(true);
		comment.setMargin(new Insets(3, 3, 3, 3));
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setMargin(new Insets(3, 3, 3, 3));

		periodic.setData(periodicItems);
		realtime.setData(realtimeItems);
		mode.setData(modeItems);
		// Reacts only to SELECTED events, not to the DESELECTED event fired for the previous item,
		// so each mode change toggles the mode-specific fields once.
		mode.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				setVisible();
		});
		activationByCustomerGroup.setData(onOffItems);
		deactivationByCustomerGroup.setData(onOffItems);

		// GridBagConstraints.RELATIVE as gridy places each component on the next row of column 0,
		// so the label and field pairs stack in the order they are added.
		JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Режим:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(mode, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Тип:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(periodic, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(realtimeLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3,
			0, 5), 0, 0));
		leftPanel.add(realtime, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0,
			0, 0), 0, 0));
		leftPanel.add(new JLabel("Реактивация клиентом:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3,
			0, 5), 0, 0));
		leftPanel.add(activationByCustomerGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Деактивация клиентом:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3,
			0, 5), 0, 0));
		leftPanel.add(deactivationByCustomerGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(npayServiceLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(npayService, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Идентификатор:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(identifier, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(priorityLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(priority, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		leftPanel.add(productCostLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0,
			5), 0, 0));
		leftPanel.add(productCost, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		// The glue is the only row with vertical weight, so extra height collects below the fields
		// instead of stretching them.
		leftPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		BGSwingUtilites.wrapEmptyBorder(leftPanel);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
			0), 0, 0));
		rightPanel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		rightPanel.add(new JLabel("Описание:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
			0), 0, 0));
		rightPanel.add(new JScrollPane(description), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,
			0, 0, 0), 0, 0));
		BGSwingUtilites.wrapEmptyBorder(rightPanel);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 800), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Builds the dependency tab: a single-selection table over DepensTableModel. Double-clicks
	 * edit the flags in place in the row's JSON.
	 */
	private JPanel getDependPanel()
	{
		depensTableModel = new DepensTableModel(DepensTableModel.class.getName());
		BGUTable dependsTable = new BGUTable(depensTableModel);
		dependsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dependsTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				// Only double-clicks edit. The first click of the pair selects the row, which
				// getSelectedRow then returns.
				if (mouseEvent.getClickCount() == 2)
				{
					// Converted to the model index so the checks below follow the model's column
					// order: 0 is dependency, 1 is compatibility, 2 is the title, which is not
					// editable.
					final int column = dependsTable.convertColumnIndexToModel(dependsTable.columnAtPoint(mouseEvent.getPoint()));
					if (column < 2)
					{
						JSONObject json = depensTableModel.getSelectedRow().getJson();
						// The compatibility cell opens a menu of codes rather than toggling. The
						// menu is placed 50 px left of the pointer and just below the bottom edge
						// of the clicked cell.
						if (column == 1)
						{
							Rectangle cell = dependsTable.getCellRect(dependsTable.rowAtPoint(mouseEvent.getPoint()), dependsTable.columnAtPoint(mouseEvent.getPoint()), true);
							getPopupMenu().show(mouseEvent.getComponent(), mouseEvent.getX() - 50, cell.y + cell.height);
						}
						else
						{
							// This branch is reached only for column 0, so the key is always the
							// dependency flag. That flag is stored as a JSON boolean, so
							// getBoolean succeeds and the value flips, e.g. false becomes true.
							final String key = column == 0 ? DepensTableModel.COLUMN_D : DepensTableModel.COLUMN_I;
							json.put(key, !json.getBoolean(key));
						}
						// The row JSON is changed in place without a model event, so a repaint is
						// needed to show the new value.
						dependsTable.repaint();
					}
				}
			}
		});

		int gridy = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(dependsTable), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

		return panel;
	}

	/**
	 * Built lazily on first use and then reused. Its items come from incompatibleItems as it stood
	 * at that moment, followed by a final "not set" entry.
	 */
	@Override
	protected JPopupMenu getPopupMenu()
	{
		if (popupMenu == null)
		{
			popupMenu = new JPopupMenu();
			// Writes the chosen code into the selected row's compatibility value. The value then
			// is neither "true" nor "false", so on save the row lands in the JSON code map rather
			// than in the incompatible id set.
			ActionListener actionListener = e -> {
				final JSONObject json = depensTableModel.getSelectedRow().getJson();
				json.put(DepensTableModel.COLUMN_I, e.getActionCommand());
			};

			for (String[] item : incompatibleItems)
			{
				JMenuItem menuItem = popupMenu.add(item[1]);
				menuItem.setActionCommand(item[0]);
				menuItem.addActionListener(actionListener);
			}
			// An empty action command clears the compatibility value. getIncompatibleData skips
			// such rows and getIds does not count them, so the product ends up with neither a code
			// nor an incompatible flag.
			JMenuItem menuItem = popupMenu.add("<не установлено>");
			menuItem.setActionCommand("");
			menuItem.addActionListener(actionListener);
		}
		return popupMenu;
	}

	/**
	 * Switches the parameters tab between the two modes. Mode id 0 shows priority, renewal and
	 * cost, and hides the subscription-fee service choice; any other mode does the opposite.
	 */
	private void setVisible()
	{
		boolean visible = mode.getSelectedItem().getId() == 0;
		priorityLabel.setVisible(visible);
		priority.setVisible(visible);
		realtimeLabel.setVisible(visible);
		realtime.setVisible(visible);
		productCostLabel.setVisible(visible);
		productCost.setVisible(visible);
		npayServiceLabel.setVisible(!visible);
		npayService.setVisible(!visible);
	}

	/**
	 * Asks the tariff module for its plan list as an XML document. The selector is rebuilt from
	 * the tariffPlans node only when ClientUtils.checkStatus accepts the reply; otherwise the list
	 * is left as it was.
	 */
	private void initTariffPlansList()
	{
		Request request = new Request();
		request.setModule("tariff");
		request.setAction("ListTariffPlans");
		Document doc = getContext().getDocument(request);
		if (ClientUtils.checkStatus(doc))
		{
			tryCall(() -> ClientUtils.buildList(tariffPlans.getList(), tariffPlans.getListModel(), XMLUtils.selectNode(
				doc, "//tariffPlans")));
		}
	}

	/**
	 * Appends one row per spec in depth-first preorder, parent before its children, each child one
	 * level deeper. The result is a flat list that the table shows as an indented tree.
	 */
	private void getDependRowData(List<RowData> rowDatas, ProductSpec productSpec, Set<Integer> depenIds, Set<Integer> incompIds, JSONObject incompData, int level)
	{
		JSONObject json = new JSONObject();
		json.put("id", productSpec.getId());
		// Indents the title by five spaces per level. For example, a grandchild at level 2 gets
		// ten leading spaces, while the root at level 0 gets none.
		json.put(DepensTableModel.COLUMN_TITLE, String.join("", Collections.nCopies(level, "     ")) + productSpec.getTitle());
		// A null dependency set marks every row as independent instead of failing.
		json.put(DepensTableModel.COLUMN_D, depenIds != null ? depenIds.contains(productSpec.getId()) : false);
		String value = "";
		// The incompatible id set wins: if it has any entry, every row gets "true" or "false" and
		// the code map is ignored. For example, set {5} gives row 5 "true" and row 6 "false". Only
		// when the set is null or empty does the code map fill in codes keyed by the id as text,
		// with "" for absent ids.
		if (incompIds != null && !incompIds.isEmpty())
		{
			value = String.valueOf(incompIds.contains(productSpec.getId()));
		}
		else if (incompData != null && !incompData.keySet().isEmpty())
		{
			value = incompData.optString(String.valueOf(productSpec.getId()), "");
		}
		json.put(DepensTableModel.COLUMN_I, value);

		rowDatas.add(new RowData(json));

		// A null children list ends the recursion for that branch.
		if (productSpec.getChildren() != null)
		{
			for (ProductSpec productSpecChild : productSpec.getChildren())
			{
				getDependRowData(rowDatas, productSpecChild, depenIds, incompIds, incompData, level + 1);
			}
		}
	}

	/**
	 * Registers the new, edit, delete and save actions. New and edit refuse to run while the form
	 * is showing, so a spec being edited cannot be overwritten by a second open.
	 */
	@Override
	protected void initActions()
	{
		new BGActionNew(e -> {
			if (isShowing())
			{
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт.");
				return;
			}
			initNpayService();
			initTariffPlansList();
			// The new spec's parent is the selected tree row, or 0 when nothing is selected. Id -1
			// marks it as not yet stored.
			ProductSpec parent = productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();
			ProductSpec current = ProductSpec.builder()
				.setId(-1)
				.setEntitySpecId(productSpecPanel.getEntitySpecId())
				.setEntityAttributes(new HashMap<>())
				.setParentId(parent != null ? parent.getId() : 0)
				.build();
			mode.setSelectedItem(modeItems.get(0));
			title.setText("");
			identifier.setText("");
			// Cost starts as zero formatted by Utils.formatCost. Save later parses the field back
			// with new BigDecimal, so the text must stay numeric.
			productCost.setText(Utils.formatCost(BigDecimal.ZERO));
			periodic.setSelectedItem(1);
			realtime.setSelectedItem(0);
			priority.setValue(0);
			period.setDateCalendar1(null);
			period.setDateCalendar2(null);
			activationByCustomerGroup.setSelectedIndex(0);
			deactivationByCustomerGroup.setSelectedIndex(0);
			comment.setText("");
			description.setText("");
			tariffPlans.setListValues("");
			contractLabels.loadLabels(getContext().getWebService(ContractLabelService.class,
				0));
			contractLabels.setSelectedIds(Collections.emptyList());

			// зависимости
			ProductSpec root = productSpecPanel.getProductService().productSpecRoot(
				getContext().getModuleId(),
				null, null, null, null);

			// The dependency table always lists the whole product tree from the root, and the new
			// spec's own depends and incompatible values decide the initial flags.
			List<RowData> rowDatas = new ArrayList<>();
			getDependRowData(rowDatas, root, current.getDepends(), current.getIncompatible(),
				new JSONObject(current.getData()).optJSONObject("incompatible"), 0);
			depensTableModel.setData(rowDatas);
			// видимость
			hide.setSelected(false);
			hideForGroupsModeOr.setSelected(true);
			hideForContractLabels.loadLabels(getContext().getWebService(ContractLabelService.class,
				0));
			hideForContractLabels.setSelectedIds(Collections.emptyList());

			// Gives a new product one activation mode starting today, with period amount 0 and the
			// stated mode codes, so the activation-mode tab is never empty for a new spec.
			ProductSpecActivationMode defaultActivationMode = ProductSpecActivationMode.builder()
				.setDateFrom(new Date())
				.setPeriodAmount(0)
				.setPeriodMode(111)
				.setDeactivationMode(10)
				.setReactivationMode(0)
				.setTitle("")
				.build();
			List<ProductSpecActivationMode> activationModeList = new ArrayList<>();
			activationModeList.add(defaultActivationMode);
			activationModePanel.setData(activationModeList);

			// Runs after the mode combo has been set to the basic item, so the fields shown match
			// that mode.
			setVisible();
			// Must happen before the loop below: the attributes and service-link panels read
			// currentRef when they handle "new".
			currentRef.set(current);

			for (BGUPanel panel : panels)
			{
				panel.performAction("new");
			}
			// Opening comes last, after every field and sub-panel has been filled.
			performActionOpen();
		});

		// Loads the selected spec into the form. Nothing happens when no row or the tree root is
		// selected.
		new BGActionEdit(e -> {
			if (isShowing())
			{
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт");
				return;
			}

			if (productSpecPanel.getProductSpecTreeTableModel().getSelectedRow() == null
				|| productSpecPanel.getProductSpecTreeTableModel().getSelectedRow() == productSpecPanel.getProductSpecTreeTableModel()
				.getRoot())
			{
				return;
			}

			ProductSpec current = productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();
			// Reloads the spec by id from the product service rather than using the tree row. That
			// reloaded object is what the form fills from and later saves.
			current = productSpecPanel.getProductService().productSpecGet(current.getId());
			if (current != null)
			{
				initNpayService();
				initTariffPlansList();
				// Extra settings live in the spec's JSON data: modeId defaults to 0, the basic
				// mode, and npayServiceId defaults to -1, an id that no fee service is assumed to
				// have.
				JSONObject data = new JSONObject(current.getData());
				int modeId = data.optInt("modeId", 0);
				int npayServiceId = data.optInt("npayServiceId", -1);
				title.setText(current.getTitle());
				mode.setSelectedItem(modeItems.stream().filter(a -> a.getId() == modeId).findFirst().orElse(
					modeItems.get(0)));
				identifier.setText(current.getIdentifier());
				productCost.setText(Utils.formatCost(data.optBigDecimal("cost", BigDecimal.ZERO)));
				// Falls back to the first entry, which initNpayService just put at index 0 as the
				// placeholder. So a missing or unknown service id shows as "not selected", and
				// initNpayService must run before this line.
				npayService.setSelectedItem(npayService.getData().stream().filter(a -> a.getId() == npayServiceId)
					.findFirst()
					.orElse(npayService.getData().get(0)));
				// The spec's flags are turned back into combo ids: periodic true selects 1, and
				// notRealtime true selects 1.
				periodic.setSelectedItem(current.isPeriodic() ? 1 : 0);
				realtime.setSelectedItem(current.isNotRealtime() ? 1 : 0);
				priority.setValue(current.getPriority());
				period.setDateCalendar1(TimeUtils.convertDateToCalendar(current.getDateFrom()));
				period.setDateCalendar2(TimeUtils.convertDateToCalendar(current.getDateTo()));
				final int activationByCustomerId = current.isActivationByCustomer() ? 1 : 0;
				activationByCustomerGroup.setSelectedItem(onOffItems
					.stream()
					.filter(a -> a.getId() == activationByCustomerId)
					.findAny()
					.orElse(onOffItems.get(0)));
				final int deactivationByCustomerId = current.isDeactivationByCustomer() ? 1 : 0;
				deactivationByCustomerGroup.setSelectedItem(onOffItems
					.stream()
					.filter(a -> a.getId() == deactivationByCustomerId)
					.findAny()
					.orElse(onOffItems.get(0)));
				comment.setText(current.getComment());
				description.setText(current.getDescription());
				tariffPlans.setListValues(Utils.toString(current.getTariffIds()));
				contractLabels.setSelectedIds(current.getContractLabels());

				// зависимости
				ProductSpec root = productSpecPanel.getProductService().productSpecRoot(
					getContext().getModuleId(), null, null, null, null);

				List<RowData> rowDatas = new ArrayList<>();
				getDependRowData(rowDatas, root, current.getDepends(), current.getIncompatible(),
					data.optJSONObject("incompatible"), 0);
				depensTableModel.setData(rowDatas);

				// видимость
				hide.setSelected(current.isHideForCustomer());
				// Mode 0 selects OR and any other stored mode selects AND, which mirrors the 0 or
				// 1 written on save.
				if (current.getHideForContractGroupsMode() == 0)
					hideForGroupsModeOr.setSelected(true);
				else
					hideForGroupsModeAnd.setSelected(true);
				hideForContractLabels.setSelectedIds(current.getHideForContractLabels());

				activationModePanel.setData(current.getActivationModeList());
				// Stamps the entity spec id of the owning panel on the reloaded spec so the
				// attributes tab works against that entity spec.
				current.setEntitySpecId(productSpecPanel.getEntitySpecId());
			}

			// Runs after the mode combo was set, so the visible fields follow the loaded mode. The
			// spec is then published to currentRef before the sub-panels get "edit".
			setVisible();
			currentRef.set(current);

			for (BGUPanel panel : panels)
			{
				panel.performAction("edit");
			}
			performActionOpen();
		});

		// Deletes the selected leaf product after confirmation, then selects its parent and
		// refreshes the tree.
		new BGActionDelete(e -> {
			if (!isEnabled())
			{
				ClientUtils.showErrorMessageDialog("Операция недоступна");
				return;
			}
			if (isShowing())
			{
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт");
				return;
			}
			ProductSpec selected = productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();
			if (selected == null || selected == productSpecPanel.getProductSpecTreeTableModel().getRoot())
			{
				ClientUtils.showMessageDialog("Продукт не выбран");
				return;
			}

			// Any non-null children list blocks deletion, so children must be removed first.
			if (selected.getChildren() != null)
			{
				ClientUtils.showErrorMessageDialog("Сначала удалите дочерние продукты");
				return;
			}

			int confirm = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
				"Вы действительно хотите удалить этот продукт?",
				"Подтверждение удаления", JOptionPane.YES_NO_OPTION);

			// OK_OPTION and YES_OPTION share the same value in JOptionPane, so answering Yes in
			// the YES_NO dialog passes this check.
			if (confirm == JOptionPane.OK_OPTION)
			{
				productSpecPanel.getProductService().productSpecDelete(selected.getId());

				// The parent id is selected before the refresh, so after the refresh the tree
				// points at the deleted product's parent.
				productSpecPanel.getProductSpecTreeTableModel().setSelectedRow(selected.getParentId());
				productSpecPanel.performAction("refresh");
			}
		});

		// Save. It validates cost and, in fee-module mode, the chosen service, then builds the
		// JSON data and applies the form fields. Each sub-panel's ok runs next, then the spec is
		// sent and the form closes. Any failed check returns early and leaves the form open.
		new DefaultAction("ok", "Сохранить")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e)
				throws Exception
			{
				// Any text that new BigDecimal rejects, including an empty field, aborts the save
				// with an error before anything is changed.
				BigDecimal cost = BigDecimal.ZERO;
				try
				{
					cost = new BigDecimal(productCost.getText());
				}
				catch (Exception ex)
				{
					ClientUtils.showErrorMessageDialog("Некорректное значение стоимости продукта");
					return;
				}

				int modeId = mode.getSelectedItem().getId();
				// Starts from the spec's existing JSON data, so keys this form does not manage are
				// kept, while incompatible, cost and modeId are overwritten.
				JSONObject data = new JSONObject(currentRef.get().getData());
				data.put("incompatible", depensTableModel.getIncompatibleData());
				data.put("cost", cost);
				data.put("modeId", modeId);

				// Fee-module mode requires a service with a non-zero id. Basic mode drops
				// npayServiceId, so a stale id does not survive a switch back to basic.
				if (modeId == 1)
				{
					IdTitle npayServiceItem = npayService.getSelectedItem();
					if (npayServiceItem == null || npayServiceItem.getId() == 0)
					{
						ClientUtils.showErrorMessageDialog("Не выбрана услуга модуля абонплат");
						return;
					}
					else
					{
						data.put("npayServiceId", npayServiceItem.getId());
					}
				}
				else
				{
					data.remove("npayServiceId");
				}

				// Each activation mode is also written into the JSON data as its id with from and
				// to dates in dd.MM.yyyy form.
				JSONArray activationModes = new JSONArray();

				for (ProductSpecActivationMode activationMode : activationModePanel.getData())
				{
					final JSONObject modeItem = new JSONObject();
					modeItem.put("modeId", activationMode.getId());
					modeItem.put("dateFrom", TimeUtils.format(activationMode.getDateFrom(), "dd.MM.yyyy"));
					modeItem.put("dateTo", TimeUtils.format(activationMode.getDateTo(), "dd.MM.yyyy"));
					activationModes.put(modeItem);
				}

				data.put("activationModes", activationModes);
				// The builder is started from the spec held in currentRef, and it is that
				// referenced spec which productSpecUpdate receives below. Depends, incompatible
				// ids and the JSON data come from the dependency table.
				ProductSpec.builder(currentRef.get())
					.setModuleId(getContext().getModuleId())
					.setTitle(title.getText())
					.setIdentifier(identifier.getText())
					.setPeriodic(periodic.getSelectedItem().getId() == 1)
					.setNotRealtime(realtime.getSelectedItem().getId() == 1)
					.setPriority((int) priority.getValue())
					.setDateFrom(TimeUtils.convertCalendarToDate(period.getDateCalendar1()))
					.setDateTo(TimeUtils.convertCalendarToDate(period.getDateCalendar2()))
					.setActivationByCustomer(activationByCustomerGroup.getSelectedItem().getId() == 1)
					.setDeactivationByCustomer(deactivationByCustomerGroup.getSelectedItem().getId() == 1)
					.setComment(comment.getText())
					.setDescription(description.getText())
					.setTariffIds(Utils.toIntegerSet(tariffPlans.getListValues()))
					.setContractLabels(new HashSet<>(contractLabels.getSelectedIds()))

					.setDepends(depensTableModel.getDependIds())
					.setIncompatible(depensTableModel.getIncompatibleIds())
					.setData(data.toString())

					.setHideForCustomer(hide.isSelected())
					.setHideForContractGroupsMode(hideForGroupsModeAnd.isSelected() ? 1 : 0)
					.setHideForContractLabels(new HashSet<>(hideForContractLabels.getSelectedIds()))
					.setActivationModeList(activationModePanel.getData());

				// Sub-panels handle "ok" before the product itself is stored. If any returns
				// false, the save stops with no call to productSpecUpdate and the form stays open.
				for (BGUPanel panel : panels)
				{
					if (!panel.performAction("ok"))
						return;
				}

				// Uses the id returned by the service, which for a new spec differs from the -1
				// placeholder, to reselect the saved product after the refresh.
				int id = productSpecPanel.getProductService().productSpecUpdate(currentRef.get());
				productSpecPanel.performAction("refresh");
				productSpecPanel.getProductSpecTreeTableModel().setSelectedRow(id);
				performActionClose();
			}
		};
	}

	/**
	 * Refills the fee-module service combo box before new or edit.
	 */
	private void initNpayService()
	{
		// the placeholder stays when the subscription-fee module's service does not answer
		npayService.setData(new ArrayList<>(List.of(IdTitle.NO_SELECT)));
		tryCall(() -> {
			List<IdTitle> data = getContext().getWebService(TvService.class).npayServiceList();
			// Inserts the placeholder at index 0 of the list returned by the service, so it stays
			// the first entry, the one edit falls back to.
			data.add(0, IdTitle.NO_SELECT);
			npayService.setData(data);
		});
	}

	/**
	 * Records the selected products' ids for a later paste as copies. Both sets are cleared first,
	 * so a copy cancels any pending cut.
	 */
	MenuAction copy = new MenuAction("ProductSpec.copy", "Копировать", ClientUtils.getIcon("copy"))
	{
		@Override
		public void actionPerformedImpl(ActionEvent e)
			throws Exception
		{
			copySet.clear();
			cutSet.clear();
			List<ProductSpec> selectedRows = productSpecPanel.getProductSpecTreeTableModel().getSelectedRows();
			// With no selection both sets stay empty, so a later paste does nothing.
			if (selectedRows == null)
				return;
			for (ProductSpec d : selectedRows)
			{
				copySet.add(d.getId());
			}
		}
	};
	/**
	 * Records the selected products' ids for a later move. Both sets are cleared first, so a cut
	 * cancels any pending copy.
	 */
	MenuAction cut = new MenuAction("ProductSpec.cut", "Вырезать", ClientUtils.getIcon("cut"))
	{
		@Override
		public void actionPerformedImpl(ActionEvent e)
			throws Exception
		{
			copySet.clear();
			cutSet.clear();
			List<ProductSpec> selectedRows = productSpecPanel.getProductSpecTreeTableModel().getSelectedRows();
			if (selectedRows == null)
				return;
			for (ProductSpec d : selectedRows)
			{
				cutSet.add(d.getId());
			}
		}
	};

	/**
	 * Puts the recorded products under the selected row. Copies take precedence, but copy and cut
	 * each clear both sets, so only one of them can hold ids at a time.
	 */
	MenuAction paste = new MenuAction("ProductSpec.paste", "Вставить", ClientUtils.getIcon("paste"))
	{
		@Override
		public void actionPerformedImpl(ActionEvent e)
			throws Exception
		{
			ProductSpec parent = productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();
			if (parent != null)
			{
				// Paste gets its own product service port from the context rather than using the
				// owning panel's service.
				ProductService productService = getContext().getPort(ProductService.class, 0);
				if (copySet.size() > 0)
				{
					for (Integer productSpecId : copySet)
					{
						ProductSpec productSpec = productService.productSpecGet(productSpecId);
						productSpec.setParentId(parent.getId());
						// Zeroing the spec id and every activation-mode id makes productSpecUpdate
						// store a new product with new modes under the target parent.
						productSpec.setId(0);
						for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList())
							activationMode.setId(0);
						int newProductSpecId = productService.productSpecUpdate(productSpec);
						// The original product's service links are read by the old id, have their
						// ids zeroed, and are stored under the id returned for the copy.
						List<ProductSpecServiceLink> serviceLinkList = productService.serviceLinkList(productSpecId,
							null);
						for (ProductSpecServiceLink link : serviceLinkList)
							link.setId(0);
						productService.serviceLinkUpdate(newProductSpecId, serviceLinkList);
					}
					// copySet is not cleared, so the same products can be pasted again under
					// another parent.
					productSpecPanel.performAction("refresh");
				}
				else if (cutSet.size() > 0)
				{
					// Moves every cut product to the selected parent in one call, then clears the
					// set so a second paste does not move them again.
					productService.productSpecMove(parent.getId(), cutSet);
					cutSet.clear();
					productSpecPanel.performAction("refresh");
				}
			}
		}
	};
	/**
	 * Ids recorded by cut and copy. They are shared by the three menu actions and kept until the
	 * next copy or cut, or until a cut is pasted.
	 */
	final Set<Integer> cutSet = new HashSet<>();
	final Set<Integer> copySet = new HashSet<>();

	/**
	 * Table model for the dependency tab. Each row is the JSON built by getDependRowData, with
	 * keys id, title, d and i. The i value is "true", "false", "" or a code from
	 * incompatibleItems.
	 */
	class DepensTableModel extends BGTableModel<RowData>
	{
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_D = "d";
		public static final String COLUMN_I = "i";

		public DepensTableModel(String name)
		{
			super(name);
		}

		@Override
		protected void initColumns()
		{
			// The column order here fixes the model indices the double-click handler relies on: 0
			// dependency, 1 compatibility, 2 product title.
			addColumn("Зависимость", 120, 200, 250, COLUMN_D, true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Совместимость", 120, 300, 400, COLUMN_I, true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Продукт", 200, 400, -1, COLUMN_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		/**
		 * Turns the stored JSON values into display text. Titles are shown as stored, the
		 * dependency boolean as one of two words, and the compatibility value as a word or a code
		 * label.
		 */
		@Override
		public Object getValue(RowData rowData, int column)
			throws Exception
		{
			Object value;
			JSONObject json = rowData.getJson();
			final String i = getIdentifier(column);
			switch (i)
			{
				case COLUMN_TITLE:
					value = json.optString(i);
					break;
				case COLUMN_D:
					value = json.optBoolean(i) ? "зависит" : "не зависит";
					break;
				// For a code the loop returns the label of the matching item, whatever its
				// position. For "true" or "false" it returns a fixed word on the first item. When
				// incompatibleItems is empty the raw stored string is shown, as it is for a code
				// that matches no item.
				case COLUMN_I:
					String val = json.optString(i, "");
					for (String[] item : incompatibleItems)
					{
						if (val.equals(item[0]))
						{
							return item[1];
						}
						else if ("true".equals(val))
						{
							return "не совместим";
						}
						else if ("false".equals(val))
						{
							return "совместим";
						}
					}
					value = val;
					break;
				default:
					value = super.getValueAt(rowData, column);
					break;
			}
			return value;
		}

		/**
		 * Ids of rows whose dependency flag is true. The stored boolean reads back as the string
		 * "true" through optString.
		 */
		public Set<Integer> getDependIds()
		{
			return getIds(COLUMN_D);
		}

		/**
		 * Ids of rows whose compatibility value is exactly "true". Rows holding a code are left
		 * out here and collected by getIncompatibleData.
		 */
		public Set<Integer> getIncompatibleIds()
		{
			return getIds(COLUMN_I);
		}

		/**
		 * Builds the map from row id as text to compatibility code that is saved under
		 * "incompatible" in the spec's JSON data. For example, row 7 holding a code c yields {"7":
		 * c}.
		 */
		public JSONObject getIncompatibleData()
		{
			JSONObject incompatibleData = new JSONObject();
			for (RowData rowData : getRows())
			{
				String val = rowData.getJson().optString(COLUMN_I, "false");
				// "true", "false" and the empty "not set" value are not codes, so those rows are
				// skipped here.
				if (!"true".equals(val) && !"false".equals(val) && !"".equals(val))
				{
					incompatibleData.put(String.valueOf(rowData.getJson().getInt("id")), val);
				}
			}
			return incompatibleData;
		}

		/**
		 * Collects the id of every row whose value under key reads as "true". A missing key counts
		 * as "false", and an empty table gives an empty set.
		 */
		private Set<Integer> getIds(String key)
		{
			Set<Integer> ids = new HashSet<>();
			for (RowData rowData : getRows())
			{
				if ("true".equals(rowData.getJson().optString(key, "false")))
				{
					ids.add(rowData.getJson().getInt("id"));
				}
			}
			return ids;
		}
	}
}
