/*
 * Runs a Swing tab that searches contracts and opens the chosen ones in contract editor tabs. A
 * search can start from the title field, from the suggestion popup (through customSearchImpl),
 * from the contract label tree, or from the contract and object parameter filter tabs. Each path
 * builds a ContractSearchParam or a custom request, calls a remote service port, and stores the
 * rows in the shared SearchData. SearchData keeps the rows as JSON objects in old mode (rows built
 * from ContractSearchDto) or new mode (rows, titles and list layout returned by a custom search).
 * switchViewMode then redraws the card for the selected view: the layout-driven list, the colored
 * table, recent history, or the open contract tabs. The page panel, face-type buttons and
 * hidden/sub/closed checkboxes feed the queries; the checkbox and list/table choices persist in
 * the user configuration.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGToggleButton;

import jakarta.xml.ws.Holder;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.BGClientInit;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Implements SearchPopup.CustomSearch so that the suggestion popup created in jbInit, which
 * receives this instance, can hand a picked search implementation back through customSearchImpl.
 */
public class ContractOpen
	extends BGTabPanel
	implements SearchPopup.CustomSearch
{
	/**
	 * User-config key for the preferred view mode; only the list and table values are ever written
	 * under it, so history and tabs are never restored on the next start.
	 */
	private static final String VIEW_MODE_KEY = "contractOpenViewMode";
	private static final String VIEW_MODE_LIST = "list";
	private static final String VIEW_MODE_TABS = "tabs";
	private static final String VIEW_MODE_TABLE = "table";
	private static final String VIEW_MODE_HISTORY = "history";

	/**
	 * Passed to the BGTabPanel constructor as the tab identifier.
	 */
	public static final String TAB_ID = "findContract";

	/**
	 * Action commands of the two parameter-mode toggle buttons; they also serve as the card names
	 * in the parameter card panel, so the action command can be passed straight to
	 * CardLayout.show.
	 */
	private static final String TAB_OBJECT = "object";
	private static final String TAB_CONTRACT = "contract";
	/**
	 * Prefix of every result-count text written to labelCount.
	 */
	final String prefix = "Договоров/объектов";
	/**
	 * Title/comment split of the text field, refreshed by setValue before a search; the Map form
	 * of doFilter nulls both parts for parameter searches.
	 */
	private TitleComment titleComment = new TitleComment();
	/**
	 * Ids of the checked label-tree items; rebuilt by groups_valueChanged, emptied by the clear
	 * button, and handed to every ContractSearchParam built here.
	 */
	private Set<Integer> selectedLabels = new HashSet<>();

	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private JTabbedPane tabPane = new JTabbedPane();

	private final JTextField contractTitleField = new JTextField();

	private SearchPopup searchPopup;

	/**
	 * Each checkbox carries a one-character action command; the selected ones are stored
	 * concatenated in the searchFilters user-config string (see getBottomPanel).
	 */
	private final SearchCheckBox showHidden = new SearchCheckBox("Учитывать скрытые", "2");
	private final SearchCheckBox showSub = new SearchCheckBox("Учитывать субдоговоры", "3");
	private final SearchCheckBox showClosed = new SearchCheckBox("Учитывать закрытые", "4");
	private final SearchCheckBox searchAll = new SearchCheckBox("Поиск по всем параметрам", "1");

	private final JLabel labelCount = new JLabel();

	/**
	 * Holds the contract/object parameter-mode toggles; its selected action command decides which
	 * filter tab getSelectFilter reads and which branch of the Map form of doFilter runs.
	 */
	private final ButtonGroup group = new ButtonGroup();
	private final ButtonGroup viewMode = new ButtonGroup();
	/**
	 * Face-type toggles with action commands -1, 0 and 1; every reader parses the selection with
	 * Utils.parseInt and falls back to -1.
	 */
	private final ButtonGroup typeContractButton = new ButtonGroup();

	private final ContractLabelTree contractLabelTree = new ContractLabelTree();
	/**
	 * Paired radio buttons; whichever is selected is written into each saved ContractSearchParam
	 * through setInAllLabels.
	 */
	private final JRadioButton inAll = new JRadioButton("И");
	private final JRadioButton inSelected = new JRadioButton("ИЛИ");

	private JTabbedPane contractFiltersTab = new JTabbedPane();
	private JTabbedPane objectFiltersTab = new JTabbedPane();

	/**
	 * Both contract and object filters are collected here in insertion order; the search-all loops
	 * tell them apart only by the class simple name.
	 */
	private ArrayList<ContractFilter_Default> contractFilters = new ArrayList<>();


	/**
	 * Last request sent through one of the three search helpers; cleared at the start of each
	 * search, so it stays null after a custom search or a memo search, and getSearchData
	 * re-queries only when it is set.
	 */
	private ContractSearchParam lastRequestData = new ContractSearchParam();

	/**
	 * Single instance shared with the list renderer and every table model, so all views read the
	 * same current result.
	 */
	private final SearchData searchData = new SearchData();

	private ContractSearchService contractSearchService = null;

	private List<ContractSearchDto> findedContracts = new ArrayList<>();

	/**
	 * Cards are keyed by the VIEW_MODE_* strings, which lets switchViewMode show a card by the
	 * selected button's action command.
	 */
	private CardLayout contractListCardLayout = new CardLayout();
	private JPanel contractListPanel = new JPanel(contractListCardLayout);

	/**
	 * Its viewport is replaced by a freshly built ContractTable each time the table view is shown.
	 */
	private JScrollPane tableScroll = new JScrollPane();

	private final JList<JSONObject> contractList = new JList<>();

	private ContracTabsTableModel contracTabsTableModel = new ContracTabsTableModel();

	private ContracHistoryTableModel contracHistoryTableModel = new ContracHistoryTableModel();

	/**
	 * Replaced in switchViewMode, because the columns are chosen once from searchData when the
	 * model is created.
	 */
	private ContracTableModel contracTableModel = new ContracTableModel("contractTableModel", searchData);

	/**
	 * Layout and view mode come first, then the page key, the label tree, the filters and the
	 * radio buttons, and finally the initial data load; switchViewMode here relies on
	 * getViewModePanel having selected one view button.
	 */
	public ContractOpen() {
		super(TAB_ID, "Поиск договоров");
		try {
			jbInit();
			switchViewMode();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		pagePanel.setKey(this.getClass().getName());

		// The label tree is read-only here; a changeSelected property event re-collects the
		// checked labels and runs a new title search.
		contractLabelTree.setCtrlDown(false);
		contractLabelTree.setEditable(false);
		contractLabelTree.onNodeSelectionListener();
		contractLabelTree.addPropertyChangeListener(event -> {
			if ("changeSelected".equals(event.getPropertyName())) {
				groups_valueChanged();
			}
		});

		// Each filter goes into the tab given as argument and into contractFilters; tab order here
		// is the order getSelectFilter and the search-all loops see.
		addFilter(new ContractFilter_Text("c1"), contractFiltersTab, "Текст");
		addFilter(new ContractFilter_Address("c8"), contractFiltersTab, "Адрес");
		addFilter(new ContractFilter_Email(), contractFiltersTab, "E-Mail");
		addFilter(new ContractFilter_Date(), contractFiltersTab, "Дата");
		addFilter(new ContractFilter_List(), contractFiltersTab, "Списки");
		addFilter(new ContractFilter_Phone(), contractFiltersTab, "Телефон");
		addFilter(new ContractFilter_Id("ID договора"), contractFiltersTab, "ID договора");
		addFilter(new ContractFilter_Memo(), contractFiltersTab, "Примечание");
		addFilter(new ContractFilter_MultiList(), contractFiltersTab, "Мультисписки");

		addFilter(new ObjectFilter_Text("o1"), objectFiltersTab, "Текст");
		addFilter(new ObjectFilter_Address("o8"), objectFiltersTab, "Адрес");
		addFilter(new ObjectFilter_Date(), objectFiltersTab, "Дата");
		addFilter(new ObjectFilter_List(), objectFiltersTab, "Списки");
		addFilter(new ObjectFilter_Id("ID объекта"), objectFiltersTab, "ID объекта");

		initRadioButtons();

		LookAndFeelUtils.updateOnChangeLookAndFeel(this);

		trySetData();
	}

	/**
	 * Groups the two label-match radio buttons and restores the last choice from the user
	 * configuration, defaulting to the first button when no value is stored.
	 */
	private void initRadioButtons() {
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(inAll);
		buttonGroup.add(inSelected);

		// Each click stores the choice as the string true or false, saves the configuration at
		// once, and reruns the label search so the results follow the new match setting.
		ActionListener radioButtonsListener = e -> {
			setup.getUserConfig().set("inAll", inAll.isSelected() ? "true" : "false");
			setup.saveUserConfig();
			groups_valueChanged();
		};
		inAll.addActionListener(radioButtonsListener);
		inSelected.addActionListener(radioButtonsListener);

		if (setup.getUserConfig().getBoolean("inAll", true)) {
			inAll.setSelected(true);
		} else {
			inSelected.setSelected(true);
		}
	}

	/**
	 * Wires one filter into this panel; init receives the module and module id only after the
	 * filter has its open panel and has been added to its tab.
	 */
	private void addFilter(
		ContractFilter_Default filter,
		JTabbedPane tab,
		String title
	) {
		filter.setOpenPanel(this);
		tab.add(filter, title);
		contractFilters.add(filter);
		filter.init(module, getModuleId());
	}

	/**
	 * Builds the left search area (title field, face type, label tree, and a parameter tab
	 * switching between contract and object filters) and the right result area (view buttons,
	 * result cards, checkboxes and OK), joined by a split pane.
	 */
	private void jbInit()
		throws Exception
	{
		CardLayout cardLayoutParam = new CardLayout();
		JPanel bottomPanel = new JPanel(cardLayoutParam);
		labelCount.setText("");

		contractTitleField.setHorizontalAlignment(JTextField.CENTER);

		pagePanel.init();
		// Page navigation fires property names starting with to; the current page is reloaded
		// without resetting the page panel, by the title search on the first tab or by the filter
		// path on the parameter tab.
		pagePanel.addPropertyChangeListener(e -> {
			String propertyName = e.getPropertyName();
			if (propertyName != null && propertyName.startsWith("to")) {
				if (tabPane.getSelectedIndex() == 0) {
					simpleFind(false);
				} else {
					// With null params and type -1 the Map form of doFilter skips its search
					// branches and calls doFilter(false) on the selected filter, so paging on the
					// parameter tab is left to that filter.
					doFilter(null, "-1", false);
				}
			}
		});

		// Moving the mouse over the title field pulls keyboard focus into it.
		contractTitleField.addMouseMotionListener(
				new MouseAdapter()
				{
					@Override
					public void mouseMoved(MouseEvent e) {
						contractTitleField.requestFocus();
					}
				});

		// The popup gets this panel as its CustomSearch callback, so a chosen suggestion ends up
		// in customSearchImpl.
		searchPopup = new SearchPopup(getContext(), this, true);

		JPanel contractsPanel = new JPanel(new GridBagLayout());
		contractsPanel.setRequestFocusEnabled(false);

		contractsPanel.add(
				getContractPanel(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 5, 0, 5), 0, 0));

		contractsPanel.add(
				getFaceTypeFilterPanel(),
				new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new java.awt.Insets(0, 5, 0, 5), 0, 0));

		contractsPanel.add(
				getContractFilterPanel(),
				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new java.awt.Insets(0, 5, 5, 5), 0, 0));

		JPanel paramFindTab = new JPanel(new GridBagLayout());

		tabPane.setMinimumSize(new Dimension(280, 61));
		tabPane.setPreferredSize(new Dimension(280, 170));
		tabPane.setRequestFocusEnabled(false);
		tabPane.add(contractsPanel, "Договоры");
		tabPane.add(paramFindTab, "Параметры");

		JToggleButton contractParamButton = new JToggleButton("Договоров");
		contractParamButton.setActionCommand(TAB_CONTRACT);
		contractParamButton.setSelected(true);

		JToggleButton objectParamButton = new JToggleButton("Объектов");
		objectParamButton.setActionCommand(TAB_OBJECT);

		group.add(contractParamButton);
		group.add(objectParamButton);

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(
				contractParamButton,
				new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));
		topPanel.add(
				objectParamButton,
				new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 5, 0, 5), 0, 0));

		paramFindTab.add(
				topPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(5, 0, 5, 0), 0, 0));

		paramFindTab.add(
				bottomPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		bottomPanel.add(contractFiltersTab, TAB_CONTRACT);
		bottomPanel.add(objectFiltersTab, TAB_OBJECT);
		cardLayoutParam.show(bottomPanel, TAB_CONTRACT);

		// Search-all is disabled while the parameter tab is shown and either object mode is on or
		// the selected contract filter is the phone or id filter; in every other case it is
		// re-enabled.
		ChangeListener changeListener = (ChangeEvent e) -> {
			ContractFilter_Default fil = getSelectFilter();
			if (tabPane.getSelectedComponent() == paramFindTab &&
					(objectParamButton.isSelected() || fil instanceof ContractFilter_Phone
							|| fil instanceof ContractFilter_Id)) {
				searchAll.setEnabled(false);
				return;
			}
			searchAll.setEnabled(true);
		};

		tabPane.addChangeListener(changeListener);
		contractFiltersTab.addChangeListener(changeListener);

		// Switching parameter mode enables search-all only for contract mode; the change listener
		// above may later override this when the tabs change.
		ActionListener listener = e -> searchAll.setEnabled(!objectParamButton.isSelected());
		objectParamButton.addActionListener(listener);
		contractParamButton.addActionListener(listener);

		// Shows the filter card whose name equals the clicked button's action command.
		ActionListener actionListener = event -> cardLayoutParam.show(bottomPanel, event.getActionCommand());
		contractParamButton.addActionListener(actionListener);
		objectParamButton.addActionListener(actionListener);

		// Each time the panel becomes visible, focus returns to the title field.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				contractTitleField.requestFocusInWindow();
			}
		});

		contractList.setBorder(new EmptyBorder(2, 2, 2, 2));
		contractList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		contractList.setCellRenderer(new SearchRowListRendered(searchData));
		// One listener opens the selection for the list, history and tabs views; the table view
		// registers its own when switchViewMode rebuilds the table.
		AWTEventListener openContractEventListener = e -> openContract();
		ClientUtils.addOpenAction(contractList, openContractEventListener);

		BGUTable contractHistoryTable = new BGUTable(contracHistoryTableModel);
		ClientUtils.addOpenAction(contractHistoryTable, openContractEventListener);

		BGUTable contractTabsTable = new BGUTable(contracTabsTableModel);
		contractTabsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ClientUtils.addOpenAction(contractTabsTable, openContractEventListener);

		// Card names must match the VIEW_MODE_* constants used by switchViewMode and openContract.
		contractListPanel.add(new JScrollPane(contractList), VIEW_MODE_LIST);
		contractListPanel.add(tableScroll, VIEW_MODE_TABLE);
		contractListPanel.add(new JScrollPane(contractTabsTable), VIEW_MODE_TABS);
		contractListPanel.add(new JScrollPane(contractHistoryTable), VIEW_MODE_HISTORY);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.add(
				getViewModePanel(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 0, 5), 0, 0));

		rightPanel.add(
				contractListPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 10, 5), 0, 0));

		rightPanel.add(
				getBottomPanel(),
				new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		setLayout(new GridBagLayout());
		// The split pane gives the search tab on the left its initial 200 and the result area the
		// rest.
		add(
				new BGSplitPaneNoBorder(BGSplitPaneNoBorder.HORIZONTAL_SPLIT, tabPane, rightPanel, 200),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getContractFilterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Метки договоров "));

		panel.add(
				getContractLabelFilterPanel(),
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	/**
	 * Builds the face-type toggles; the any-type button starts selected, so typeContractButton
	 * always has a selection for the searches to parse.
	 */
	private JPanel getFaceTypeFilterPanel() {
		JToggleButton aFaceTypeButton = new JToggleButton("Любое", true);
		aFaceTypeButton.setActionCommand("-1");
		typeContractButton.add(aFaceTypeButton);

		JToggleButton fFaceTypeButton = new JToggleButton("Физич.");
		fFaceTypeButton.setActionCommand("0");
		typeContractButton.add(fFaceTypeButton);

		JToggleButton uFaceTypeButton = new JToggleButton("Юрид.");
		uFaceTypeButton.setActionCommand("1");
		typeContractButton.add(uFaceTypeButton);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Лицо "));

		panel.add(
				aFaceTypeButton,
				new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				fFaceTypeButton,
				new GridBagConstraints(
						1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				uFaceTypeButton,
				new GridBagConstraints(
						2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	/**
	 * Builds the view-mode toggles, the result count label and the page panel in one row; the
	 * button matching the saved mode starts selected.
	 */
	private JPanel getViewModePanel() {
		ActionListener viewModeActionListener = event -> {
			String actionCommand = event.getActionCommand();
			// History and tabs are transient views and are not persisted, so the saved mode stays
			// list or table.
			if (!VIEW_MODE_HISTORY.equals(actionCommand) && !VIEW_MODE_TABS.equals(actionCommand)) {
				ClientSetup.getInstance().getUserConfig().set(VIEW_MODE_KEY, event.getActionCommand());
			}
			switchViewMode();
		};

		// Falls back to the list mode when no mode is saved; the four buttons compare against this
		// value to decide which starts selected.
		String contractOpenViewMode = ClientSetup.getInstance().getUserConfig().get(VIEW_MODE_KEY, VIEW_MODE_LIST);
		ViewModeButton viewListButton = new ViewModeButton(
				VIEW_MODE_LIST,
				"list.png",
				"список",
				viewMode,
				viewModeActionListener,
				VIEW_MODE_LIST.equals(contractOpenViewMode));
		ViewModeButton viewTableButton = new ViewModeButton(
				VIEW_MODE_TABLE,
				"table.png",
				"таблица",
				viewMode,
				viewModeActionListener,
				VIEW_MODE_TABLE.equals(contractOpenViewMode));
		ViewModeButton viewHistoryButton = new ViewModeButton(
				VIEW_MODE_HISTORY,
				"fugue/clock",
				"история",
				viewMode,
				viewModeActionListener,
				VIEW_MODE_HISTORY.equals(contractOpenViewMode));
		ViewModeButton viewTabsButton = new ViewModeButton(
				VIEW_MODE_TABS,
				"opened.png",
				"открытые вкладки",
				viewMode,
				viewModeActionListener,
				VIEW_MODE_TABS.equals(contractOpenViewMode));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(
				viewListButton,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(
				viewTableButton,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		panel.add(
				viewHistoryButton,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		panel.add(
				viewTabsButton,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		panel.add(
				labelCount,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
		panel.add(
				pagePanel,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Builds the title field with its clear button and key handling; on macOS the comment hint
	 * text is changed to show the Command key combination.
	 */
	private JPanel getContractPanel() {
		NoteLabel hintLabel = new NoteLabel("Enter - искать по договору", false);
		NoteLabel secondHintLabel = new NoteLabel("Ctrl+Enter - искать по комментарию", false);

		BGButton contractMaskClearButton = new BGButton("X");
		contractMaskClearButton.setColumns(1);
		contractMaskClearButton.setMargin(new Insets(2, 2, 2, 2));
		// Clears the text and the label tree selection without running a search; when search-all
		// is on it also resets every filter on the contract tab, leaving the object filters as
		// they are.
		contractMaskClearButton.addActionListener(e -> {
			contractTitleField.setText("");
			contractLabelTreeClearSelection();
			if (searchAll.isSelected()) {
				for (Component comObject : contractFiltersTab.getComponents()) {
					if (comObject instanceof ContractFilter_Default) {
						((ContractFilter_Default) comObject).resetAction();
					}
				}
			}
		});

		contractTitleField.setFont(new Font("Dialog", Font.BOLD, 25));
		contractTitleField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// While the popup is visible, key codes 38 and 40 are forwarded to it, so the
				// popup receives them instead of the text field.
				if (searchPopup.isVisible() && (keyEvent.getKeyCode() == 38 || keyEvent.getKeyCode() == 40)) {
					searchPopup.dispatchEvent(keyEvent);
				} else if (keyEvent.getKeyCode() == 10) {
					if (searchPopup.isVisible() && searchPopup.getSelectionModel().getSelectedIndex() >= 0) {
						searchPopup.getSearchImplementationByIndex(searchPopup.getSelectionModel().getSelectedIndex())
								.ifPresent(selectedImpl -> {
									searchPopup.setVisible(false);
									// The popup is hidden before the custom search runs, and
									// hidden again after the branch in every case.
									customSearchImpl(selectedImpl);
								});
					} else {
						titleComment.setValue(keyEvent.isControlDown());
						simpleFind(true);
					}
					searchPopup.setVisible(false);
				}
			}
		});

		// On macOS the menu shortcut modifier plus Enter is bound through the input and action
		// maps to a comment search, the same as the Ctrl case above.
		if (BGClientInit.isMacOs()) {
			Action commandAndEnter = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					titleComment.setValue(true);
					simpleFind(true);
				}
			};
			int modif = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
			contractTitleField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modif), "commandAndEnter");
			contractTitleField.getActionMap().put("commandAndEnter", commandAndEnter);

			secondHintLabel.setText("⌘ + Enter - искать по комментарию");
		}

		hintLabel.setVisible(true);
		secondHintLabel.setVisible(true);

		JPanel panel = new JPanel(new GridBagLayout());
		// The document listener built by SearchPopup is given the panel and field, so edits to the
		// text are reported to the popup.
		contractTitleField.getDocument().addDocumentListener(
				SearchPopup.getDocumentListenerBySearchField(panel, contractTitleField, searchPopup));

		panel.setBorder(new BGTitleBorder(" Номер договора(комментарий) "));

		panel.add(
				contractTitleField,
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 3, 0), 0, 0));

		panel.add(
				contractMaskClearButton,
				new GridBagConstraints(
						1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 3, 5),
						0, 0));

		panel.add(
				hintLabel,
				new GridBagConstraints(
						0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 1, 5), 0, 0));

		panel.add(
				secondHintLabel,
				new GridBagConstraints(
						0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 3, 5), 0, 0));

		return panel;
	}

	/**
	 * Builds the checkbox row and the OK button; OK opens the selected contracts in the current
	 * view.
	 */
	private JPanel getBottomPanel() {
		searchAll.setToolTipText("Поиск по всем введенным параметрам");
		// Removes this box's command from the stored string and appends it again only when
		// checked; with a stored 24, checking the box with command 3 gives 243, and then
		// unchecking the box with command 2 gives 43.
		ActionListener al = e -> {
			String updatedConfigurationString = setup.getUserConfig()
					.get("searchFilters",
							setup.get("dbinfo.contract.searchDefaultFilters"))
					.replace(e.getActionCommand(), "")
					+ (((JCheckBox) e.getSource()).isSelected() ? e.getActionCommand() : "");
			setup.getUserConfig().set("searchFilters", updatedConfigurationString);
			setup.saveUserConfig();
		};

		// The user value wins; the server default filter string is used only when the user has
		// none stored.
		String configurationString = setup.getUserConfig().get(
				"searchFilters",
				setup.get("dbinfo.contract.searchDefaultFilters"));
		// With no string at all, the boxes stay unchecked and get no listener, so their state is
		// not saved.
		if (configurationString != null) {
			Arrays.asList(searchAll, showHidden, showSub, showClosed)
					.forEach(e -> {
						e.addActionListener(al);
						e.setSelected(configurationString.contains(e.getActionCommand()));
					});
		}

		BGButtonPanel buttonPanel = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.OK);
		buttonPanel.addActionListener(e -> {
			((JComponent) e.getSource()).requestFocus();
			String actionCommand = e.getActionCommand();
			if (BGButtonPanel.OK.getActionCommand().equals(actionCommand)) {
				openContract();
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(
				searchAll,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				showHidden,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				showSub,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				showClosed,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));

		panel.add(
				buttonPanel,
				new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 10, 10), 0, 0));

		return panel;
	}

	/**
	 * Clears the title field, loads the OpenContract document from the contract module, passes it
	 * to setDocument, then refreshes the history table.
	 */
	@Override
	public void setData()
		throws Exception
	{
		contractTitleField.setText("");
		Request request = new Request();
		request.setModule("contract");
		request.setAction("OpenContract");
		setDocument(TransferManager.getDocument(request));

		loadContractHistoryRecordData();
	}

	/**
	 * On a good status each filter receives the root element and the document, and the page panel
	 * is reset; the label directory sync and tree reload run whatever the status.
	 */
	@Override
	public void setDocument(Document doc)
		throws Exception
	{
		if (ClientUtils.checkStatus(doc)) {
			for (ContractFilter_Default filter : contractFilters) {
				filter.setParametersList(doc.getDocumentElement());
				filter.setDocument(doc);
			}
			pagePanel.init();
		}
		try {
			// The directory is synced before the tree is filled for the current user; a
			// BGException from either call is shown in a dialog.
			getContext().getPort(ContractLabelService.class).syncLabelAndGroupDirectory();
			contractLabelTree.setData(
					getContext().getPort(ContractLabelService.class)
							.getContractLabelTreeItemListForUser(getSetup().getUserId()));
		} catch (BGException ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Before a new search, if history or tabs is selected, the view buttons fall back to the saved
	 * list/table mode so the new result is visible after switchViewMode.
	 */
	private void setViewMode() {
		String viewModeValue = viewMode.getSelection().getActionCommand();
		if (VIEW_MODE_HISTORY.equals(viewModeValue) || VIEW_MODE_TABS.equals(viewModeValue)) {
			String contractOpenViewMode = ClientSetup.getInstance().getUserConfig().get(VIEW_MODE_KEY, VIEW_MODE_LIST);
			for (Enumeration<AbstractButton> enumeration = viewMode.getElements(); enumeration.hasMoreElements();) {
				AbstractButton abstractButton = enumeration.nextElement();
				if (contractOpenViewMode.equals(abstractButton.getActionCommand())) {
					viewMode.setSelected(abstractButton.getModel(), true);
					break;
				}
			}
		}
	}

	/**
	 * Fetches the search service port on first use and reuses it afterwards.
	 */
	private ContractSearchService getContractSearchService() {
		if (contractSearchService == null) {
			contractSearchService = getContext().getPort(ContractSearchService.class, 0);
		}
		return contractSearchService;
	}

	@Override
	public void customSearchImpl(SearchImplementation searchImplementation) {
		try {
			int typeContract =
					Utils.parseInt(typeContractButton.getSelection().getActionCommand(), -1);
			boolean showSubContracts = showSub.isSelected();
			boolean showClosed = this.showClosed.isSelected();
			boolean showHidden = this.showHidden.isSelected();
			Holder<Page> pageHolder = new Holder<>(pagePanel.getPage());
			// A null lastRequestData tells getSearchData to return these rows as they are instead
			// of re-querying.
			lastRequestData = null;
			searchData.isOldMode = false;
			List<JSONObject> searchResult = getContractSearchService()
					.search(searchImplementation, contractTitleField.getText(), typeContract, showSubContracts, showClosed,
							showHidden, pageHolder);

			// Titles are replaced only when the metadata has them, so earlier titles survive
			// otherwise; the list layout is replaced or dropped to null.
			if (Utils.notEmptyCollection(searchResult)) {
				JSONObject metadata = getContractSearchService().getTitles(searchImplementation);
				if (metadata != null) {
					if (metadata.has("titles")) {
						searchData.titlesOfNewMode = metadata.getJSONArray("titles");
					}
					searchData.listLayout = metadata.has("listLayout") ? metadata.getJSONObject("listLayout") : null;
				}
				searchData.dataForUI = new ArrayList<>(searchResult);
			} else {
				// An empty result clears the rows in place; a null row list stays null.
				if (Utils.notEmptyCollection(searchData.dataForUI)) {
					searchData.dataForUI.clear();
				}
			}
			// When the server reports no record count but rows came back, the row count is used;
			// seven rows with a count of 0 make the label show seven.
			if (pageHolder.value.getRecordCount() <= 0 && searchResult.size() > 0) {
				pageHolder.value.setRecordCount(searchResult.size());
			}
			updatePage(pageHolder.value);
			switchViewMode();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Walks the whole label tree again to rebuild selectedLabels, takes the field text as a title
	 * (never as a comment), and starts a fresh search from the first page.
	 */
	private void groups_valueChanged() {
		DefaultTreeModel treeModel = (DefaultTreeModel) contractLabelTree.getModel();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		selectedLabels.clear();
		getSelectedLabels(rootNode);
		titleComment.setValue(false);
		simpleFind(true);
	}

	/**
	 * With new_find, the view falls back from history/tabs and the page panel is reset; without it
	 * the current page is reloaded, which is what the page listener relies on.
	 */
	private void simpleFind(boolean new_find) {
		if (new_find) {
			setViewMode();
			pagePanel.init();
		}

		// With search-all checked, the search goes through the filter path with type -10, which
		// combines the title text with every contract filter.
		if (searchAll.isSelected()) {
			doFilter(null, "-10", false);
			return;
		}

		int fc = Utils.parseInt(typeContractButton.getSelection().getActionCommand(), -1);
		// The filter list stays empty here, so the request is driven by title, comment, face type
		// and labels alone.
		ArrayList<FilterEntityAttr> entityFilter = new ArrayList<>();
		boolean subContracts = showSub.isSelected();
		boolean closed = showClosed.isSelected();
		boolean hidden = showHidden.isSelected();
		Page page = pagePanel.getPage();

		try {
			lastRequestData = null;
			// These rows come from DTOs, so the old-mode columns and list layout apply.
			searchData.isOldMode = true;
			searchData.listLayout = null;

			ContractSearchParam contractSearchParam = new ContractSearchParam()
					.setContractId(0)
					.setContractTitle(titleComment.title)
					.setContractComment(titleComment.comment)
					.setFaceType(fc)
					.setContractLabelsIds(selectedLabels)
					.setEntityFilter(entityFilter)
					.setShowSubContracts(subContracts)
					.setShowClosed(closed)
					.setShowHidden(hidden)
					.setPage(page);

			// getContractList also saves the request, so getSearchData can later re-run it.
			SearchResult<ContractSearchDto> searchResult = getContractList(contractSearchParam);
			findedContracts = searchResult.getList();
			searchData.setContractList(findedContracts);
			searchData.setColumnParamHeader(null);
			updatePage(searchResult.getPage());
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		} finally {
			// Runs whether or not the search failed, so the current view always reflects
			// searchData.
			switchViewMode();
		}
	}

	/**
	 * The count is reset to zero first so a null page leaves zero showing; page index and count
	 * are copied only when above zero, keeping the panel's own values otherwise.
	 */
	private void updatePage(Page page) {
		labelCount.setText(prefix + " найдено: 0");
		if (page != null) {
			if (page.getPageIndex() > 0) {
				pagePanel.setPageIndex(page.getPageIndex());
			}
			if (page.getPageCount() > 0) {
				pagePanel.setPageCount(page.getPageCount());
			}
			labelCount.setText(prefix + " найдено: " + page.getRecordCount());
		}
	}

	/**
	 * Refreshes the selected card's content from searchData (or from the server for history, from
	 * the main frame for tabs) and then shows that card.
	 */
	private void switchViewMode() {
		String viewModeValue = viewMode.getSelection().getActionCommand();
		switch (viewModeValue) {
			case VIEW_MODE_TABLE:
				// A new model and table are built so that initColumns sees the current result
				// mode, titles and parameter header.
				contracTableModel = new ContracTableModel("contracTableModel", searchData);
				ContractTable contractTable = new ContractTable(contracTableModel);
				ClientUtils.addOpenAction(contractTable, e -> openContract());
				tableScroll.setViewportView(contractTable);
				if (Utils.notEmptyCollection(searchData.dataForUI)) {
					contracTableModel.setData(new ArrayList(searchData.dataForUI));
				}
				break;
			case VIEW_MODE_LIST:
				// The list gets a fresh model holding the current rows on each switch.
				contractList.setModel(getListModelOfResult(searchData));
				break;
			case VIEW_MODE_HISTORY:
				loadContractHistoryRecordData();
				break;
			case VIEW_MODE_TABS:
				loadContractTabsRecordData();
				break;
		}
		contractListCardLayout.show(contractListPanel, viewModeValue);
	}

	/**
	 * Copies the current JSON rows into a new list model; in old mode the DTO list must also be
	 * non-empty, otherwise any rows present are copied as they are.
	 */
	private DefaultListModel<JSONObject> getListModelOfResult(SearchData searchData) {
		final DefaultListModel<JSONObject> listModel = new DefaultListModel<>();
		if (searchData.isOldMode && Utils.notEmptyCollection(searchData.contractList)) {
			for (int i = 0; i < searchData.dataForUI.size(); i++) {
				listModel.add(i, searchData.dataForUI.get(i));
			}
		} else if (Utils.notEmptyCollection(searchData.dataForUI)) {
			for (int i = 0; i < searchData.dataForUI.size(); i++) {
				listModel.add(i, searchData.dataForUI.get(i));
			}
		}
		return listModel;
	}

	/**
	 * Searches for one contract by id with the face type, labels, checkboxes and page; the page
	 * panel and count are reset to 1/1 and zero before the request.
	 */
	public void doFilter(int id) {
		labelCount.setText(prefix + " найдено: 0");
		pagePanel.setPageCount(1);
		pagePanel.setPageIndex(1);
		searchData.isOldMode = true;
		contractList.setModel(getListModelOfResult(searchData));

		lastRequestData = null;

		try {
			ContractSearchParam contractSearchParam = new ContractSearchParam()
					.setContractId(id)
					.setFaceType(Utils.parseInt(typeContractButton.getSelection().getActionCommand(), -1))
					.setContractLabelsIds(selectedLabels)
					.setEntityFilter(new ArrayList<>())
					.setShowSubContracts(showSub.isSelected())
					.setShowClosed(showClosed.isSelected())
					.setShowHidden(showHidden.isSelected())
					.setPage(pagePanel.getPage());

			SearchResult<ContractSearchDto> searchResult = getContractList(contractSearchParam);
			findedContracts = searchResult.getList();
			// A returned page replaces the panel's paging and count; with no page the reset values
			// stay.
			searchData.setContractList(findedContracts);
			searchData.setColumnParamHeader(null);
			Page page = searchResult.getPage();
			if (page != null) {
				pagePanel.setPage(page);
				labelCount.setText(prefix + " найдено: " + page.getRecordCount());
			}
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		} finally {
			switchViewMode();
		}
	}

	/**
	 * Searches contract memos with the given text through an XML request; an empty string only
	 * resets the paging, the count and the list.
	 */
	public void doFilter(String searchString) {
		labelCount.setText(prefix + " [ найдено: 0 ]");
		lastRequestData = null;
		pagePanel.setPageCount(1);
		pagePanel.setPageIndex(1);

		searchData.isOldMode = true;
		contractList.setModel(getListModelOfResult(searchData));

		if (!searchString.isEmpty()) {
			Request request =
					new Request()
							.setModule("contract")
							.setAction("FindContractByMemo")
							.setAttribute("searchString", searchString);
			Document doc = TransferManager.getDocument(request);
			if (ClientUtils.checkStatus(doc)) {
				tryCall(() -> {
					// The contracts element supplies the rows, the allRecord count for the label
					// and the page info for the panel.
					Element contracts = XMLUtils.selectElement(doc, "//contracts");
					buildContractList(null, contracts);
					labelCount.setText(prefix + " [ найдено: " + contracts.getAttribute("allRecord") + " ]");
					pagePanel.setPageInfo(contracts);
				});
			}
		}
	}

	/**
	 * Turns the child elements of a contracts XML element into DTOs, filling id (0 when
	 * unparsable), title and comment, then redraws the view.
	 */
	private void buildContractList(String type, Element contracts) {
		// The result list is replaced before parsing, so a null or childless element leaves an
		// empty result; in that case the parameter header keeps its previous value.
		findedContracts = new ArrayList<>();
		searchData.setContractList(findedContracts);
		if (contracts != null && contracts.hasChildNodes()) {
			for (Element contractElement : XMLUtils.elements(contracts.getChildNodes())) {
				findedContracts.add(
						new ContractSearchDto()
								.setContractId(Utils.parseInt(contractElement.getAttribute("id"), 0))
								.setContractTitle(contractElement.getAttribute("title"))
								.setContractComment(contractElement.getAttribute("comment")));
			}
			searchData.setContractList(findedContracts);
			searchData.setColumnParamHeader(
					type == null ? null : switch (type) {
						case "o1" -> "Текстовый параметр объекта";
						case "o8" -> "Адресный параметр объекта";
						default -> null;
					});
		}

		// Falls back from history/tabs first so the parsed rows are shown.
		setViewMode();
		switchViewMode();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void doFilter(Map<String, Object> params, String type, boolean new_find) {
		if (new_find) {
			pagePanel.init();
		}

		searchData.isOldMode = true;
		searchData.listLayout = null;
		labelCount.setText(prefix + " найдено: 0");
		contractList.setModel(getListModelOfResult(searchData));
		// Search-all counts only when the checkbox is both enabled and checked; the tab change
		// listener disables it for object mode and for the phone and id filters.
		boolean isSearchAll = searchAll.isEnabled() && searchAll.isSelected();

		// "-10" is the search over all entered parameters started from the contract tab
		if (type != null && params != null || type.equals("-10")) {
			ArrayList<FilterEntityAttr> entityFilter = new ArrayList<>();
			// Type -10 always takes the contract branch, even while object mode is selected.
			if (type.equals("-10")
					|| TAB_CONTRACT.equals(group.getSelection().getActionCommand())) {
				int fc = Utils.parseInt(typeContractButton.getSelection().getActionCommand(), -1);

				// Only the -10 path keeps the title/comment split; other parameter searches drop
				// it so the field text does not narrow the parameter match.
				if (!type.equals("-10")) {
					titleComment.title = null;
					titleComment.comment = null;
				}
				if (isSearchAll) {
					for (ContractFilter_Default contract_filter : contractFilters) {
						// Skips the object filters, whose class names contain ObjectFilter, so
						// that only contract filters are combined.
						if (contract_filter.getClass().getSimpleName().contains("ObjectFilter")) {
							continue;
						}
						FilterEntityAttr filter = contract_filter.getFilter();
						if (filter != null) {
							entityFilter.add(filter);
						}
					}
				} else {
					FilterEntityAttr filter = getSelectFilter().getFilter();
					if (filter != null) {
						entityFilter.add(filter);
					}
				}
				// A parameter search with no filled filter does not query the server; it shows an
				// empty result with paging reset to 1/1.
				if (!type.equals("-10") && entityFilter.size() == 0) {
					labelCount.setText(prefix + " найдено: 0");
					pagePanel.setPageIndex(1);
					pagePanel.setPageCount(1);
					findedContracts = new ArrayList<>();
					searchData.setContractList(findedContracts);
					searchData.setColumnParamHeader(null);
					switchViewMode();
					return;
				}
				try {
					Page page = pagePanel.getPage();
					ContractSearchParam contractSearchParam = new ContractSearchParam()
							.setContractId(0)
							.setContractTitle(titleComment.title)
							.setContractComment(titleComment.comment)
							.setFaceType(fc)
							.setContractLabelsIds(selectedLabels)
							.setEntityFilter(entityFilter)
							.setShowSubContracts(showSub.isSelected())
							.setShowClosed(showClosed.isSelected())
							.setShowHidden(showHidden.isSelected())
							.setPage(page);

					// Types c1, c4, c5, c8, c9, c10 and c11 go to the parameter search endpoint;
					// any other type, including -10, goes to the general contract list search.
					SearchResult<ContractSearchDto> searchResult = switch (type) {
						case "c1" -> searchContractByParameter(contractSearchParam);
						case "c4" -> searchContractByParameter(contractSearchParam);
						case "c5" -> searchContractByParameter(contractSearchParam);
						case "c8" -> searchContractByParameter(contractSearchParam);
						case "c9" -> searchContractByParameter(contractSearchParam);
						case "c10" -> searchContractByParameter(contractSearchParam);
						case "c11" -> searchContractByParameter(contractSearchParam);
						default -> getContractList(contractSearchParam);
					};

					findedContracts = searchResult.getList();
					searchData.setContractList(findedContracts);
					// The same types set a header for the extra value column, which
					// ContracTableModel adds only when a header is present.
					searchData.setColumnParamHeader(
							switch (type) {
								case "c1" -> "Текстовый параметр договора";
								case "c4" -> "Списковый параметр договора";
								case "c5" -> "Временной(дата) параметр договора";
								case "c8" -> "Адресный параметр договора";
								case "c9" -> "E-mail параметр договора";
								case "c10" -> "Телефонный параметр договора";
								case "c11" -> "Мультисписковый параметр договора";
								default -> null;
							});

					page = searchResult.getPage();
					if (page != null) {
						pagePanel.setPage(page);
						labelCount.setText(prefix + " найдено: " + page.getRecordCount());
					}
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				} finally {
					switchViewMode();
				}
			} else {
				if (isSearchAll) {
					// object search takes only the object filters
					for (ContractFilter_Default contract_filter : contractFilters) {
						// Skips every class whose simple name contains ontractFilter, so only the
						// ObjectFilter_ classes remain.
						if (contract_filter.getClass().getSimpleName().contains("ontractFilter")) {
							continue;
						}
						FilterEntityAttr filter = contract_filter.getFilter();
						if (filter != null) {
							entityFilter.add(filter);
						}
					}
				} else {
					FilterEntityAttr filter = getSelectFilter().getFilter();
					if (filter != null) {
						entityFilter.add(filter);
					}
				}
				try {
					Page page = pagePanel.getPage();
					// No face type is set in the object request, unlike the contract branch.
					ContractSearchParam contractSearchParam = new ContractSearchParam()
							.setContractId(0)
							.setContractTitle(titleComment.title)
							.setContractComment(titleComment.comment)
							.setContractLabelsIds(selectedLabels)
							.setEntityFilter(entityFilter)
							.setShowSubContracts(showSub.isSelected())
							.setShowClosed(showClosed.isSelected())
							.setShowHidden(showHidden.isSelected())
							.setPage(page);

					// Types o1 and o8 go to the object parameter endpoint; other types go to the
					// general list search.
					SearchResult<ContractSearchDto> searchResult = switch (type) {
						case "o1" -> searchContractByObjectParameter(contractSearchParam);
						case "o8" -> searchContractByObjectParameter(contractSearchParam);
						default -> getContractList(contractSearchParam);
					};

					findedContracts = searchResult.getList();
					searchData.setContractList(findedContracts);
					searchData.setColumnParamHeader(
							switch (type) {
								case "o1" -> "Текстовый параметр объекта";
								case "o8" -> "Адресный параметр объекта";
								default -> null;
							});
					page = searchResult.getPage();
					if (page != null) {
						pagePanel.setPage(page);
						labelCount.setText(prefix + " найдено: " + page.getRecordCount());
					}
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				} finally {
					switchViewMode();
				}
			}
		} else {
			// Without params (and a type other than -10) the selected filter is asked to run its
			// own search; a missing filter does nothing.
			ContractFilter_Default filter = getSelectFilter();
			if (filter != null) {
				filter.doFilter(false);
			}
		}
	}

	/**
	 * Reloads the history table from the contract service with Page(1, 50); errors are shown in a
	 * dialog and the table keeps its rows.
	 */
	private void loadContractHistoryRecordData() {
		try {
			contracHistoryTableModel.setData(getContext().getPort(ContractService.class)
					.searchContractHistoryRecord(new Page(1, 50))
					.getList());
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Rebuilds the tabs table from the contracts currently open in the main frame's tabbed pane.
	 */
	private void loadContractTabsRecordData() {
		contracTabsTableModel.deleteRows();
		contracTabsTableModel.setData(BGClientBase.getFrame().getTabbedPane().getContracts());
	}

	/**
	 * Returns the filter on the visible tab of the contract or object filter pane, according to
	 * the parameter mode; null when that tab is not a filter.
	 */
	private ContractFilter_Default getSelectFilter() {
		Component component = null;
		if (TAB_CONTRACT.equals(group.getSelection().getActionCommand())) {
			component = contractFiltersTab.getSelectedComponent();
		} else {
			component = objectFiltersTab.getSelectedComponent();
		}
		if (component instanceof ContractFilter_Default) {
			return (ContractFilter_Default) component;
		}
		return null;
	}

	/**
	 * When a saved request exists it is re-run with page size 0 and page index 1 on its own page
	 * object, and the rows replace searchData's list; otherwise the current searchData is returned
	 * unchanged.
	 */
	public SearchData getSearchData() {
		if (lastRequestData != null) {
			try {
				lastRequestData.getPage().setPageSize(0);
				lastRequestData.getPage().setPageIndex(1);
				SearchResult<ContractSearchDto> searchResult = getContext().getPort(ContractService.class)
						.searchContractList(lastRequestData);
				searchData.setContractList(searchResult.getList());
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		return searchData;
	}

	/**
	 * Stamps the label-match choice onto the request and remembers it as the last request for
	 * getSearchData.
	 */
	private void saveContractSearchParam(ContractSearchParam contractSearchParam) throws Exception {
		contractSearchParam.setInAllLabels(inAll.isSelected());
		lastRequestData = contractSearchParam;
	}

	/**
	 * Each of the three search helpers saves the request before calling the contract service, so
	 * lastRequestData always matches the latest service call made through them.
	 */
	private SearchResult<ContractSearchDto> searchContractByParameter(ContractSearchParam contractSearchParam)
			throws Exception {
		saveContractSearchParam(contractSearchParam);
		return getContext().getPort(ContractService.class).searchContractByParameter(contractSearchParam);
	}

	private SearchResult<ContractSearchDto> searchContractByObjectParameter(ContractSearchParam contractSearchParam)
			throws Exception {
		saveContractSearchParam(contractSearchParam);
		return getContext().getPort(ContractService.class).searchContractByObjectParameter(contractSearchParam);
	}

	private SearchResult<ContractSearchDto> getContractList(ContractSearchParam contractSearchParam) throws Exception {
		saveContractSearchParam(contractSearchParam);
		return getContext().getPort(ContractService.class).searchContractList(contractSearchParam);
	}

	/**
	 * Opens editor tabs for the rows selected in the current view; an empty selection shows an
	 * error and opens nothing.
	 */
	private void openContract() {
		String viewMode = this.viewMode.getSelection().getActionCommand();
		switch (viewMode) {
			case VIEW_MODE_LIST:
				List<JSONObject> contracts = contractList.getSelectedValuesList();
				if (Utils.isEmptyCollection(contracts)) {
					ClientUtils.showErrorMessageDialog("Не выбран договор!");
					return;
				}
				for (JSONObject listItem : contracts) {
					// Rows without a positive id are skipped; optInt gives -1 when the key is
					// missing.
					int contractId = listItem.optInt(SearchData.CONTRACT_ID_KEY, -1);
					if (contractId > 0) {
						addContractEditorTab(contractId);
					}
				}
				break;
			case VIEW_MODE_TABLE:
				List<JSONObject> contractListSelected = contracTableModel.getSelectedRows();
				if (Utils.isEmptyCollection(contractListSelected)) {
					ClientUtils.showErrorMessageDialog("Не выбран договор!");
					return;
				}
				for (JSONObject contract : contractListSelected) {
					// Here the id is read with getInt, which throws from org.json when the key is
					// missing.
					addContractEditorTab(contract.getInt(SearchData.CONTRACT_ID_KEY));
				}
				break;
			case VIEW_MODE_HISTORY:
				List<ContractHistoryRecord> contractHistoryRecord = contracHistoryTableModel.getSelectedRows();
				if (Utils.isEmptyCollection(contractHistoryRecord)) {
					ClientUtils.showErrorMessageDialog("Не выбран договор!");
					return;
				}
				for (ContractHistoryRecord contract : contractHistoryRecord) {
					addContractEditorTab(contract.getContractId());
				}
				break;
			case VIEW_MODE_TABS:
				// The tabs table is single-selection, so at most one contract is opened from it.
				ContractIdTitleComment contract = contracTabsTableModel.getSelectedRow();
				if (contract == null) {
					ClientUtils.showErrorMessageDialog("Не выбран договор!");
					return;
				}
				addContractEditorTab(contract.getId());
				break;
		}
	}

	private void addContractEditorTab(int contractId) {
		BGClientBase.getFrame().getTabbedPane().addContractEditorTab(contractId);
	}

	/**
	 * Pre-order walk of the label tree adding the id of every selected group item, label or label
	 * item; other node types are passed over but their children are still visited.
	 */
	private void getSelectedLabels(DefaultMutableTreeNode node) {

		ContractLabelItem contractLabelItem = (ContractLabelItem) node.getUserObject();
		ContractLabelType labelType = contractLabelItem.getContractLabelType();
		if ((labelType == ContractLabelType.GROUP_ITEM ||
				labelType == ContractLabelType.LABEL ||
				labelType == ContractLabelType.LABEL_ITEM) &&
				contractLabelItem.isSelected()) {
			selectedLabels.add(contractLabelItem.getId());
		}

		Enumeration<?> enumeration = node.children();
		while (enumeration.hasMoreElements()) {
			getSelectedLabels((DefaultMutableTreeNode) enumeration.nextElement());
		}
	}

	/**
	 * Unchecks every node, empties selectedLabels and repaints the tree; no search is run.
	 */
	private void contractLabelTreeClearSelection() {
		contractLabelTreeClearSelection((DefaultMutableTreeNode) contractLabelTree.getModel().getRoot());
		selectedLabels.clear();
		contractLabelTree.invalidate();
		contractLabelTree.repaint();
	}

	/**
	 * Recursively clears the selected flag on this node and all descendants.
	 */
	private void contractLabelTreeClearSelection(DefaultMutableTreeNode treeNode) {
		ContractLabelItem contractLabelItem = (ContractLabelItem) treeNode.getUserObject();
		contractLabelItem.setSelected(false);
		Enumeration<?> enumeration = treeNode.children();
		while (enumeration.hasMoreElements()) {
			contractLabelTreeClearSelection((DefaultMutableTreeNode) enumeration.nextElement());
		}
	}

	/**
	 * Puts the label tree across two columns and the two match radio buttons below it.
	 */
	private JPanel getContractLabelFilterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(contractLabelTree),
				new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));

		panel.add(inAll,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5), 0, 0));
		panel.add(inSelected,
				new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * Table for the table view that colors each row's text by the row's color key.
	 */
	static class ContractTable
		extends BGUTable
	{
		public ContractTable(TableModel model) {
			super(model);
			this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			// Uses the renderer's row index directly as an index into the model rows.
			Component component = super.prepareRenderer(renderer, row, column);
			TableModel tableModel = getModel();
			if (tableModel != null) {
				JSONObject tableRow = ((BGTableModel<JSONObject>) getModel()).getRows().get(row);
				component.setForeground(getColorOfSearchRow(tableRow));
			}
			return component;
		}
	}

	/**
	 * Table model over searchData's JSON rows; its columns are fixed when the model is created,
	 * which is why switchViewMode builds a new one for every table display.
	 */
	static class ContracTableModel
		extends BGTableModel<JSONObject>
	{
		private SearchData searchData;

		public ContracTableModel(String name, SearchData searchData) {
			super(name);
			this.searchData = searchData;
			initColumns();
		}

		@Override
		protected void initColumns() {
			// No columns are added when searchData is null or has no rows.
			if (searchData != null && Utils.notEmptyCollection(searchData.dataForUI)) {
				if (searchData.isOldMode) {
					// Old mode shows title, comment, an optional value column when a parameter
					// header is set, and the id column; the comment gets a limit only when the
					// value column follows.
					boolean showParamValue = searchData.columnParamHeader != null;
					addColumn(
							"Номер договора", 100, 300, 500, "title", true,
							HorizontalAlignmentTableCellRenderer.CENTER());
					addColumn(
							"Комментарий", 100, 300, showParamValue ? 500 : -1, SearchData.CONTRACT_COMMENT_KEY, true,
							HorizontalAlignmentTableCellRenderer.LEFT());
					if (showParamValue) {
						addColumn(searchData.columnParamHeader, 100, -1, -1, SearchData.CONTRACT_PARAM_VALUE_KEY, true,
								HorizontalAlignmentTableCellRenderer.LEFT());
					}
					addColumnId();
				} else {
					// New mode takes its column keys from the first row only, so later rows with
					// other keys get no extra columns.
					JSONObject row = searchData.dataForUI.get(0);
					JSONArray titles = searchData.getTitlesOfNewMode();
					List<String> keys = new ArrayList<>(row.keySet().size());
					// Keys are ordered by the titles array: with row keys cid, contractTitle and x
					// and titles contractTitle then cid, the order is contractTitle, cid; the
					// sizes 3 and 2 differ, so x is appended at the end.
					if (titles.length() > 0) {
						for (int x = 0; x < titles.length(); x++) {
							JSONObject title = titles.getJSONObject(x);
							for (String key : row.keySet()) {
								if (title.has(key)) {
									keys.add(key);
								}
							}
						}
						if (row.keySet().size() != titles.length()) {
							for (String key : row.keySet()) {
								if (!keys.contains(key)) {
									keys.add(key);
								}
							}
						}
					} else {
						keys.addAll(row.keySet());
					}
					// The color key only drives row color and never becomes a column.
					keys.forEach(key -> {
						if (key.equals("color")) {
							return;
						}
						int width = -1;
						String title = null;
						// The first title object that has the key supplies the caption and, when
						// present, the width.
						for (var o : titles) {
							JSONObject titleJson = (JSONObject) o;
							if (!titleJson.has(key)) {
								continue;
							}
							title = titleJson.optString(key);
							if (titleJson.has("width")) {
								width = titleJson.optInt("width", -1);
							}
							break;
						}
						if (Utils.isBlankString(title)) {
							title = key;
						}
						// Without a width from the titles, the id column gets 100, the title
						// column 300 and the rest -1.
						if (width < 0) {
							width = switch (key) {
								case SearchData.CONTRACT_ID_KEY -> 100;
								case SearchData.CONTRACT_TITLE_KEY -> 300;
								default -> -1;
							};
						}

						// The same width goes into all three width arguments.
						addColumn(title, width, width, width, key, false, HorizontalAlignmentTableCellRenderer.CENTER());
					});
				}
			}
		}

		@Override
		public Object getValue(JSONObject val, int column) throws Exception {
			if (searchData != null && searchData.isOldMode) {
				String identifier = getIdentifier(column);
				return switch (identifier) {
					case "title" -> val.opt(SearchData.CONTRACT_TITLE_KEY);
					case SearchData.CONTRACT_COMMENT_KEY -> val.opt(SearchData.CONTRACT_COMMENT_KEY);
					case "id" -> val.opt(SearchData.CONTRACT_ID_KEY);
					case SearchData.CONTRACT_PARAM_VALUE_KEY -> val.opt(SearchData.CONTRACT_PARAM_VALUE_KEY);
					default -> "";
				};
			} else if (searchData != null) {
				String columnName = getColumnName(column);
				JSONArray titles = searchData.getTitlesOfNewMode();
				if (titles.length() > 0) {
					for (int x = 0; x < titles.length(); x++) {
						JSONObject titleJson = titles.optJSONObject(x);
						if (titleJson != null) {
							for (String s : titleJson.keySet()) {
								// A title object whose caption equals this column name supplies
								// the keys to try; the value of the first of its keys the row has
								// is returned as a string.
								if (titleJson.optString(s).equals(columnName)) {
									for (String key : titleJson.keySet()) {
										if (val.has(key)) {
											return String.valueOf(val.get(key));
										}
									}
								}
							}
						}
					}
				} else {
					// With no titles, the column name is the row key itself.
					for (String key : val.keySet()) {
						if (key.equals(getColumnName(column)) && val.has(key)) {
							return String.valueOf(val.optString(key));
						}
					}
				}
				// Counts the row keys without color; with cid, contractTitle, comment and color
				// the count is 3, and with three titles the direct lookup below is skipped.
				int keySetSize = val.keySet().size();
				if (val.has("color")) {
					keySetSize--;
				}
				// When titles and keys differ in number, a column named after a raw key is read
				// straight from the row.
				if (titles.length() > 0 && titles.length() != keySetSize) {
					if (val.has(columnName)) {
						return String.valueOf(val.get(columnName));
					}
				}
			}
			// Falls back to the base model when nothing matched.
			return super.getValue(val, column);
		}
	}

	/**
	 * Icon-only toggle for one view mode; it joins the given group and carries the mode as its
	 * action command.
	 */
	static class ViewModeButton
		extends BGToggleButton
	{
		public ViewModeButton(
				String actionCommand,
				String iconName,
				String toolTipText,
				ButtonGroup buttonGroup,
				ActionListener actionListener,
				boolean selected) {
			super("", ClientUtils.getIcon(iconName), selected);
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			setActionCommand(actionCommand);
			setToolTipText(toolTipText);
			addActionListener(actionListener);
			buttonGroup.add(this);
		}
	}

	/**
	 * Small italic dark-gray hint label.
	 */
	static class NoteLabel
		extends JLabel
	{
		public NoteLabel(String text, boolean visible) {
			super(text);
			setFont(new Font("SansSerif", Font.ITALIC, 11));
			setForeground(Color.DARK_GRAY);
			setVisible(visible);
		}
	}

	/**
	 * Check box whose action command is the token stored in the searchFilters configuration
	 * string.
	 */
	class SearchCheckBox
		extends JCheckBox
	{
		public SearchCheckBox(String text, String actionCommand) {
			super(text);
			setActionCommand(actionCommand);
		}
	}

	/**
	 * Renders one result row as a panel of labels laid out by a JSON grid description.
	 */
	public static class SearchRowListRendered
		implements ListCellRenderer<JSONObject>
	{
		private SearchData searchData;

		public SearchRowListRendered(SearchData searchData) {
			this.searchData = searchData;
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends JSONObject> list,
				JSONObject searchValue,
				int index,
				boolean isSelected,
				boolean cellHasFocus
		) {
			JSONArray titles = searchData.isOldMode ? SearchData.titlesOfOldMode : searchData.getTitlesOfNewMode();
			List<String> keys = new ArrayList<>(searchValue.keySet().size());
			if (!searchData.isOldMode && titles.length() > 0) {
				for (int x = 0; x < titles.length(); x++) {
					JSONObject title = titles.getJSONObject(x);
					for (String key : searchValue.keySet()) {
						if (title.has(key) && x < keys.size()) {
							keys.add(x, key);
						}
					}
				}
				if (searchValue.keySet().size() != titles.length()) {
					for (String key : searchValue.keySet()) {
						if (!keys.contains(key)) {
							keys.add(key);
						}
					}
				}
			} else {
				keys.addAll(searchValue.keySet());
			}

			JPanel resultCell = new JPanel(new GridBagLayout());
			// The grid comes from the result's list layout; when absent, the client setting is
			// used, and when that is absent, the built-in default below.
			JSONArray listLayout = searchData.getListLayout().optJSONArray("grid");
			if (listLayout == null) {
				// Default grid of three labels: the contract title, the comment and the formatted
				// contract id.
				String defaultListLayout =
						"[" +
								"{text:\"${contractTitle}\",width:200,font:{name:\"Monospaced\",size:16,style:1},anchor:10" +
								",hAlign:0,insets:{l:5,b:2,r:5,t:2}}," +
								"{text:\"${comment}\",fill:2,weightx:1.0,fColor:6316128,font:{size:14,style:2},insets:{l:20,b:0" +
								",r:20,t:0}}," +
								"{text:\"ID# ${cid}\",fColor:10526880,width:100,anchor:17}" +
								"]";

				listLayout = new JSONArray(
						ClientSetup.getInstance().get(
								"dbinfo.contract.search.list.layout",
								defaultListLayout)
				);
			}
			// Items that are not objects or have empty text add nothing to the cell.
			listLayout.forEach(i -> {
				if (i instanceof JSONObject json) {
					String text = json.optString("text");
					if (text.isEmpty()) {
						return;
					}

					String labelText = text;
					// Replaces each placeholder of the form dollar sign and braces around a key
					// with the row's value for that key, empty when missing; for text ID# ${cid}
					// with cid 1234 the label reads ID# followed by Utils.formatInteger of 1234.
					Matcher matcher = Pattern.compile("\\$\\{([^\\}]+)\\}").matcher(text);
					while (matcher.find()) {
						String str = "${" + matcher.group(1) + "}";
						String value;
						int pos = labelText.indexOf(str);
						value = searchValue.optString(matcher.group(1));
						if ("${cid}".equals(str)) {
							value = Utils.formatInteger(Utils.parseInt(value));
						}
						// The first occurrence of the placeholder in the text built so far is
						// replaced, so a placeholder used twice has each match replace the next
						// occurrence.
						labelText = labelText.substring(0, pos) + value + labelText.substring(pos + str.length());
					}

					JLabel label = new JLabel(labelText);

					// A font object gives name, style and size, defaulting to Dialog, plain and
					// 12.
					if (json.has("font")) {
						JSONObject font = json.optJSONObject("font");
						if (font != null) {
							label.setFont(new Font(
									font.optString("name", "Dialog"),
									font.optInt("style", Font.PLAIN),
									font.optInt("size", 12)
							));
						}
					}
					if (json.has("fColor")) {
						label.setForeground(new Color(json.optInt("fColor", 0)));
					}
					// A width keeps the label's preferred height and fixes both its minimum and
					// preferred width.
					if (json.has("width")) {
						Dimension dimension = label.getPreferredSize();
						dimension.width = json.optInt("width");
						label.setMinimumSize(dimension);
						label.setPreferredSize(dimension);
					}
					if (json.has("hAlign")) {
						label.setHorizontalAlignment(json.optInt("hAlign", 0));
					}

					// Grid position defaults to relative placement, one cell, no weight, west
					// anchor and no fill, each overridable by the JSON item.
					GridBagConstraints constraints = new GridBagConstraints();
					constraints.gridx = json.optInt("gridx", GridBagConstraints.RELATIVE);
					constraints.gridy = json.optInt("gridy", GridBagConstraints.RELATIVE);
					constraints.gridwidth = json.optInt("gridwidth", 1);
					constraints.gridheight = json.optInt("gridheight", 1);
					constraints.weightx = json.optDouble("weightx", 0.0);
					constraints.weighty = json.optDouble("weighty", 0.0);
					constraints.anchor = json.optInt("anchor", GridBagConstraints.WEST);
					constraints.fill = json.optInt("fill", GridBagConstraints.NONE);
					// The insets object uses keys t, l, b and r, each defaulting to 0.
					if (json.has("insets")) {
						JSONObject insets = json.optJSONObject("insets");
						if (insets != null) {
							constraints.insets = new Insets(
									insets.optInt("t", 0),
									insets.optInt("l", 0),
									insets.optInt("b", 0),
									insets.optInt("r", 0)
							);
						}
					}

					resultCell.add(label, constraints);
				}
			});

			// A focused row gets the table focus border; focused or selected rows get the table
			// selection background, or pink when the look and feel has none.
			if (cellHasFocus) {
				resultCell.setBorder(
						BorderFactory.createLineBorder(UIManager.getColor("Table.focusCellHighlightBorder")));
			}
			if (cellHasFocus || isSelected) {
				Color selectedRowColor = UIManager.getColor("Table.selectionBackground");
				resultCell.setBackground(selectedRowColor != null ? selectedRowColor : Color.PINK);
			} else {
				resultCell.setBackground(UIManager.getColor("List.background"));
			}

			return resultCell;
		}
	}

	/**
	 * Maps the row's color value blue, red or green to that color; any other non-blank value, a
	 * blank value or no value gives black.
	 */
	private static Color getColorOfSearchRow(JSONObject searchItem) {
		Color result = null;
		String colorStr = searchItem.optString("color");
		if (Utils.notBlankString(colorStr)) {
			result =
					switch (colorStr) {
						case "blue" -> Color.BLUE;
						case "red" -> Color.RED;
						case "green" -> Color.GREEN;
						default -> Color.BLACK;
					};
		}
		return result == null ? Color.BLACK : result;
	}

	/**
	 * Current search result shared by the list renderer, the table model and callers of
	 * getSearchData.
	 */
	public static class SearchData
	{
		public static final String CONTRACT_ID_KEY = "cid";
		public static final String CONTRACT_TITLE_KEY = "contractTitle";
		public static final String CONTRACT_COMMENT_KEY = "comment";
		public static final String CONTRACT_PARAM_VALUE_KEY = "paramValue";
		/**
		 * True for rows built from ContractSearchDto, false for rows returned by a custom search.
		 */
		private boolean isOldMode = true;

		// При отображении в режиме списка/таблицы/истории не загружать каждый раз данные
		private List<ContractSearchDto> contractList;

		/**
		 * Rows as shown by the views; in old mode rebuilt from contractList by setContractList.
		 */
		private List<JSONObject> dataForUI;

		/**
		 * Fixed titles for old-mode rows, shared by all instances.
		 */
		static JSONArray titlesOfOldMode =
				new JSONArray()
						.put(new JSONObject().put(CONTRACT_ID_KEY, "ID"))
						.put(new JSONObject()
								.put(CONTRACT_TITLE_KEY, "Номер договора"))
						.put(new JSONObject().put(CONTRACT_COMMENT_KEY, "Комментарий"));

		/**
		 * Titles and list layout sent with a custom search; the getters return empty JSON values
		 * when they are null.
		 */
		private JSONArray titlesOfNewMode;
		private JSONObject listLayout;

		//Если первоначальный поиск содержит искомый параметр
		private String columnParamHeader = null;

		public void setColumnParamHeader(String columnParamHeader) {
			this.columnParamHeader = columnParamHeader;
		}

		/**
		 * Replaces both lists; the list passed in is stored as it is, while the JSON rows are
		 * rebuilt from it.
		 */
		void setContractList(List<ContractSearchDto> contracts) {
			this.contractList = contracts;
			this.dataForUI = new ArrayList<>();
			contracts.forEach(c -> {
				this.dataForUI.add(transformContractToJSON(c));
			});
		}

		/**
		 * Builds a row with the four fixed keys; org.json drops a key whose value is null, so a
		 * missing comment leaves no comment key and the views read it as empty.
		 */
		JSONObject transformContractToJSON(ContractSearchDto contract) {
			JSONObject jsonContract = new JSONObject()
					.put(CONTRACT_ID_KEY, contract.getContractId())
					.put(CONTRACT_TITLE_KEY, contract.getContractTitle())
					.put(CONTRACT_COMMENT_KEY, contract.getContractComment())
					.put(CONTRACT_PARAM_VALUE_KEY, contract.getSearchValue());
			return jsonContract;
		}

		/**
		 * Returns a new empty array when no titles are set, so callers can read the length without
		 * a null check.
		 */
		public JSONArray getTitlesOfNewMode() {
			return titlesOfNewMode == null ? new JSONArray() : titlesOfNewMode;
		}

		public JSONObject getListLayout() {
			return listLayout == null ? new JSONObject() : listLayout;
		}

		public String getColumnParamHeader() {
			return columnParamHeader;
		}

		public List<JSONObject> getDataForUI() {
			return dataForUI;
		}
	}

	/**
	 * Splits the title-field text into a title search or a comment search.
	 */
	class TitleComment
	{
		String title = null;
		String comment = null;

		/**
		 * Trimmed text, or null when blank, goes into comment when ctrlEnter is set and into title
		 * otherwise; the other part becomes null, so spaces around 123 give title 123 and comment
		 * null.
		 */
		void setValue(boolean ctrlEnter) {
			String text =
					contractTitleField.getText().trim().length() > 0 ? contractTitleField.getText().trim() : null;
			title = ctrlEnter ? null : text;
			comment = ctrlEnter ? text : null;
		}
	}
}
