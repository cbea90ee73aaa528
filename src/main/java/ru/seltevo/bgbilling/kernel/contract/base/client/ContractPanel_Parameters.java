/*
 * Builds the contract editor's main card: a header with the contract title and ID, the linked
 * customer and the contract period, above a split pane whose left tree-table lists the contract's
 * sections and whose right card panel shows the sub-panel of the selected section. The constructor
 * builds the tree once, in an order read from client setup with plugin-declared panels mixed in,
 * and registers each named node in treeNodeMap so later code finds it by key. setData fetches
 * contract info from ContractService, fills node values, rebuilds the module, label, tariff and
 * script children and the balance figures, then refreshes the current sub-panel and the customer
 * card. Selecting a node shows its sub-panel and initialises it as a module, a balance month or a
 * plain panel; balanceModeChanged moves that selection with the listener muted through
 * balanceMode. newItem, editItem, deleteItem and unrecognised action commands go to the sub-panel
 * last shown.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.table.BGTreeNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.client.ContractSubPanel_Autopayment;
import ru.seltevo.bgbilling.kernel.contract.balance.client.ContractSubPanel_Balance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.ContractTitleEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.limit.client.ContractSubPanel_Limit;
import ru.seltevo.bgbilling.kernel.contract.period.client.ContractSubPanel_Period;
import ru.seltevo.bgbilling.kernel.contract.status.client.ContractSubPanel_Status;
import ru.seltevo.bgbilling.kernel.customer.client.CustomerPropertyDialog;
import ru.seltevo.bgbilling.kernel.customer.client.CustomerSelectDialog;
import ru.seltevo.bgbilling.kernel.customer.client.account.CustomerAccountDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.FillParametersByINNDialog;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class ContractPanel_Parameters
	extends ContractPanel
	implements ActionListener, PropertyChangeListener, EventSubscriber<UpdateContractTreeEvent>
{
	/**
	 * Keys of the balance child nodes in treeNodeMap; each digit equals the "mode" attribute that
	 * addSubBalanceNode gives the node, e.g. "balance_3" is "Входящий остаток" with mode "3".
	 */
	private static final String KEY_BALANCE_0 = "balance_0";
	private static final String KEY_BALANCE_1 = "balance_1";
	private static final String KEY_BALANCE_2 = "balance_2";
	private static final String KEY_BALANCE_3 = "balance_3";
	private static final String KEY_BALANCE_4 = "balance_4";
	private static final String KEY_BALANCE_5 = "balance_5";
	private static final String KEY_BALANCE_6 = "balance_6";
	private static final String KEY_BALANCE_7 = "balance_7";

	/**
	 * Key of the "Исходящее сальдо" node, which setContractInfo creates only once a non-empty
	 * outSaldo arrives, so every lookup of this key must tolerate its absence.
	 */
	private static final String KEY_BALANCE_OUTSALDO = "balance_OutSaldo";

	/**
	 * Each name is both a treeNodeMap key and a token of the "dbinfo.contract.tree.order" setup
	 * string; declaration order gives the default tree order.
	 */
	private enum KEY
	{
		parameters, objects, hierarchy, status, period, limit, autopayment, mode, face, balance, bonus, tariff, modules, web, groups, script, addAction, memo;
	}

	/**
	 * Признак физ/юр. лица
	 */
	private int face = 0;
	/** Договоры этой же иерархии */
	private HashMap<Integer, Contract> contractMap;

	/**
	 * Two columns: the tree itself and one value column; getFromElement returns null because nodes
	 * are added by code rather than built from XML, and a cell is editable only if its BGTreeNode
	 * says so.
	 */
	private DefaultTreeTableModel<BGTreeNode> model = new DefaultTreeTableModel<BGTreeNode>(new BGTreeNode("root", null),
		new String[] {" ", " "},
		new Class<?>[] {TreeTableModel.class, String.class},
		new DefaultTreeTableModel.GetTreeNodeFromElement<BGTreeNode>()
		{
			@Override
			public BGTreeNode getFromElement(Element el)
			{
				return null;
			}
		})
	{
		@Override
		public boolean isCellEditable(Object node, int column)
		{
			return node instanceof BGTreeNode ? ((BGTreeNode) node).isEditable() : false;
		}
	};
	/**
	 * Column 1 uses the decimal renderer for BigDecimal values (limit, balance sums) and a
	 * right-aligned renderer for anything else; column 0 keeps the default renderer, right-aligned
	 * when it is a JLabel, with the default renderer as fallback for null.
	 */
	private BGTreeTable tree = new BGTreeTable(model)
	{
		@Override
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			TableCellRenderer renderer = null;
			if(column == 1 && getValueAt(row, column) instanceof BigDecimal) {
				renderer = DecimalTableCellRenderer.DEFAULT();
			} else if(column == 1) {
				renderer = HorizontalAlignmentTableCellRenderer.RIGHT();
			} else {
				renderer = super.getCellRenderer(row, column);
				if(renderer instanceof JLabel) {
					((JLabel) renderer).setHorizontalAlignment(JLabel.RIGHT);
				}
			}
			return renderer != null ? renderer : super.getCellRenderer(row, column);
		}
	};
	/**
	 * Holds the KEY nodes, the balance_* nodes and plugin nodes; plugin nodes are registered here
	 * even when the order string never attaches them to the tree, and a key listed twice in the
	 * order points at the last node built.
	 */
	private Map<String, BGTreeNode> treeNodeMap = new HashMap<>();
	/**
	 * First set to the first top-level node added (setCurrentNode writes only while null), then to
	 * each node chosen by the user; balanceModeChanged compares against it.
	 */
	private BGTreeNode currentNode = null;
	/**
	 * The model root, assigned right after jbInit; addTreeNode attaches every top-level node to
	 * it.
	 */
	private BGTreeNode treeTopNode;
	private BGControlPanelPeriod contractPeriod = new BGControlPanelPeriod();
	/**
	 * Tree nodes swap the cards of rightPanel through this layout in showComponent and
	 * actionPerformed.
	 */
	private CardLayout rightPanelLayout = new CardLayout();
	private JPanel rightPanel = new JPanel(rightPanelLayout);
	private JCheckBox cbDel = new JCheckBox("Скрытый");
	private JPanel paramPanel = new JPanel(new GridBagLayout());
	private BGButton titleChange = null;
	private BGTextField contractId = null;
	/**
	 * While false the tree selection listener ignores events; balanceModeChanged clears it around
	 * its own programmatic selection.
	 */
	private boolean balanceMode = true;

	/**
	 * Filled by a background load started in jbInit; setContractInfo blocks on get() to turn
	 * domainId into a title.
	 */
	private Supplier<Directory<Domain>> domainDirectory;

	private ContractService contractService = null;

	public ContractPanel_Parameters(ContractEditor editor)
	{
		// jbInit failures are shown in a dialog and construction goes on, so the tree is still
		// built even if the header failed.
		init(editor);
		try {
			jbInit();
		}
		catch(Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		// Must come before the order loop, because addTreeNode and the plugin branch attach nodes
		// to treeTopNode.
		treeTopNode = model.getRoot();

		// Default order is every KEY name joined with spaces, e.g. "parameters objects hierarchy
		// ... memo " with a trailing space that split drops.
		StringBuilder defaultTreeNodeOrder = new StringBuilder();
		for(KEY value : KEY.values()) {
			defaultTreeNodeOrder.append(value);
			defaultTreeNodeOrder.append(" ");
		}

		// Each <panel> element of a plugin extension becomes a node keyed by the plugin's resource
		// string for its "key" attribute; its class must extend ContractSubPanel, and a bad entry
		// is reported and skipped without stopping the others.
		for(BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions("seltevo.billing.module.contract.ContractPanel_Parameters", true)) {
			Element extensionElement = extension.getElement();
			BGPluginClient plugin = (BGPluginClient) extension.getPlugin();
			NodeList list = extensionElement.getElementsByTagName("panel");
			for(int index = 0; index < list.getLength(); index++) {
				Element panel = (Element) list.item(index);
				try {
					String key = plugin.getResourceString(panel.getAttribute("key"));
					String className = panel.getAttribute("class");
					String defTitle = panel.getAttribute("defTitle");
					treeNodeMap.put(key, new BGTreeNode(defTitle, "", Class.forName(className).asSubclass(ContractSubPanel.class)));
				}
				catch(Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}

		// Unknown names in the order string are ignored, a missing name leaves its section out of
		// the tree, and a repeated name adds a second node that replaces the first in treeNodeMap.
		String treeNodeOrder = setup.get("dbinfo.contract.tree.order", defaultTreeNodeOrder.toString());
		String[] treeNodeOrderArray = treeNodeOrder.split(" ");

		for(String treeNodeName : treeNodeOrderArray) {
			// Splitting on single spaces leaves empty tokens for double spaces; they match no
			// branch and are skipped.
			treeNodeName = treeNodeName.trim();

			if(treeNodeName.equals(KEY.parameters.toString())) {
				setCurrentNode(addTreeNode(KEY.parameters.toString(), "Параметры договора", "", ContractSubPanel_Parameters.class));

			} else if(treeNodeName.equals(KEY.objects.toString())) {
				setCurrentNode(addTreeNode(KEY.objects.toString(), "Объекты договора", "", ContractSubPanel_Objects.class));

			} else if(treeNodeName.equals(KEY.hierarchy.toString())) {
				setCurrentNode(addTreeNode(KEY.hierarchy.toString(), "Иерархия договоров", "", ContractSubPanel_Hierarchy.class));

			} else if(treeNodeName.equals(KEY.status.toString())) {
				setCurrentNode(addTreeNode(KEY.status.toString(), "Статус", "", ContractSubPanel_Status.class));

			} else if(treeNodeName.equals(KEY.limit.toString())) {
				setCurrentNode(addTreeNode(KEY.limit.toString(), "Лимит", "", ContractSubPanel_Limit.class));

			} else if(treeNodeName.equals(KEY.autopayment.toString())) {
				setCurrentNode(addTreeNode(KEY.autopayment.toString(), "Автоплатеж", "", ContractSubPanel_Autopayment.class));

			} else if(treeNodeName.equals(KEY.mode.toString())) {
				setCurrentNode(addTreeNode(KEY.mode.toString(), "Режим", "", ContractSubPanel_Mode.class));

			} else if(treeNodeName.equals(KEY.face.toString())) {
				setCurrentNode(addTreeNode(KEY.face.toString(), "Лицо", "", ContractSubPanel_Face.class));

			} else if(treeNodeName.equals(KEY.groups.toString())) {
				setCurrentNode(addTreeNode(KEY.groups.toString(), "Группы и метки договора", "", ContractSubPanel_Group.class));

			} else if(treeNodeName.equals(KEY.balance.toString())) {
				// The balance node (mode "3") and its eight children share one group list via
				// setGroupNode; the node must be registered before addSubBalanceNode runs, since
				// that method finds its parent through treeNodeMap.
				List<BGTreeNode> balanceGroupList = new ArrayList<>();
				BGTreeNode balance = addTreeNode(KEY.balance.toString(), "Баланс", "", ContractSubPanel_Balance.class);
				balance.setAttribute("mode", "3");
				balanceGroupList.add(balance);
				balance.setGroupNode(balanceGroupList);
				setCurrentNode(balance);
				addSubBalanceNode("Входящий остаток", 3, KEY_BALANCE_3, balanceGroupList);
				addSubBalanceNode("Приход", 0, "balance_0", balanceGroupList);
				addSubBalanceNode("Наработка", 2, KEY_BALANCE_2, balanceGroupList);
				addSubBalanceNode("Расход", 1, "balance_1", balanceGroupList);
				addSubBalanceNode("Возврат", 7, KEY_BALANCE_7, balanceGroupList);
				addSubBalanceNode("Исходящий остаток", 4, KEY_BALANCE_4, balanceGroupList);
				addSubBalanceNode("Резерв", 5, KEY_BALANCE_5, balanceGroupList);
				addSubBalanceNode("Доступная сумма", 6, KEY_BALANCE_6, balanceGroupList);

			} else if(treeNodeName.equals(KEY.tariff.toString())) {
				setCurrentNode(addTreeNode(KEY.tariff.toString(), "Тарифные планы", "", ContractSubPanel_TariffPlan.class));

			} else if(treeNodeName.equals(KEY.modules.toString())) {
				// The "mid" of -1 keeps the modules folder itself out of the module path in
				// tree_valueChanged, which needs mid > 0.
				setCurrentNode(addTreeNode(KEY.modules.toString(), "Модули", "", ContractSubPanel_Modules.class, "folder-block"));
				treeNodeMap.get(KEY.modules.toString()).setAttribute("mid", "-1");

			} else if(treeNodeName.equals(KEY.web.toString())) {
				// The three web children are not in treeNodeMap, so nothing later can set their
				// values by key.
				BGTreeNode web = addTreeNode(KEY.web.toString(), "Web", "", ContractSubPanel_WebStat.class);
				web.addChild(new BGTreeNode("Пароль статистики", "", ContractSubPanel_Password.class));
				web.addChild(new BGTreeNode("Управление лимитом", "", ContractSubPanel_LimitManage.class));
				web.addChild(new BGTreeNode("Web-меню", "", ContractSubPanel_WebMenu.class));
				setCurrentNode(web);

			} else if(treeNodeName.equals(KEY.script.toString())) {
				setCurrentNode(addTreeNode(KEY.script.toString(), "Скрипт поведения", "", ContractSubPanel_Script.class));

			} else if(treeNodeName.equals(KEY.addAction.toString())) {
				setCurrentNode(addTreeNode(KEY.addAction.toString(), "Доп. действия", "", ContractSubPanel_Additional.class));

			} else if(treeNodeName.equals(KEY.memo.toString())) {
				setCurrentNode(addTreeNode(KEY.memo.toString(), "Примечания", "", ContractSubPanel_Note.class));

			} else if(treeNodeName.equals(KEY.period.toString())) {
				setCurrentNode(addTreeNode(KEY.period.toString(), "Учетный период", "", ContractSubPanel_Period.class));

			} else if(treeNodeMap.containsKey(treeNodeName)) { // панели, добавляемые плагинами
				treeTopNode.addChild(treeNodeMap.get(treeNodeName));
				model.fireTreeStructureChanged(treeTopNode);
			}
		}

		// Structure events for the first and last balance children so the tree shows them under
		// the balance node.
		if(treeNodeMap.containsKey(KEY_BALANCE_3)) {
			model.fireTreeStructureChanged(treeNodeMap.get(KEY_BALANCE_3));
		}
		if(treeNodeMap.containsKey(KEY_BALANCE_4)) {
			model.fireTreeStructureChanged(treeNodeMap.get(KEY_BALANCE_4));
		}

		tree.getTree().setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tree.setDefaultRenderer(BigDecimal.class, DecimalTableCellRenderer.DEFAULT());
		// Shows the first node's card before any selection exists.
		showPanel(currentNode);

		// Selection events reach tree_valueChanged only while balanceMode is true.
		tree.getTree().getSelectionModel().addTreeSelectionListener(e -> {
			if(balanceMode) {
				tree_valueChanged(e);
			}
		});

		// Selecting the first row fires the listener just registered, which loads that row's
		// sub-panel and sets subPanelCurrent.
		TreeModel treeModel = tree.getTree().getModel();
		if(treeModel.getChildCount(treeModel.getRoot()) > 0) {
			tree.getTree().getSelectionModel().setSelectionPath(new TreePath(((BGTreeNode) treeModel.getChild(treeModel.getRoot(), 0)).getPath()));
		}

		// onEvent reloads only when the event carries this panel's contract ID.
		EventBus.subscribe(UpdateContractTreeEvent.class, this);
	}

	/**
	 * Adds one balance child under the balance node and registers it, e.g. ("Резерв", 5,
	 * KEY_BALANCE_5) gives a child with mode "5" stored under "balance_5"; the balance node must
	 * already be in treeNodeMap.
	 */
	private BGTreeNode addSubBalanceNode(String title, int mode, final String key, List<BGTreeNode> balanceGroupList)
	{
		BGTreeNode bgTreeNode = new BGTreeNode(title, "", ContractSubPanel_Balance.class);
		bgTreeNode.setAttribute("mode", String.valueOf(mode));
		balanceGroupList.add(bgTreeNode);
		bgTreeNode.setGroupNode(balanceGroupList);
		treeNodeMap.get(KEY.balance.toString()).addChild(bgTreeNode);
		treeNodeMap.put(key, bgTreeNode);
		return bgTreeNode;
	}

	private CustomerService customerService;

	/**
	 * Port fetched on first use and reused afterwards.
	 */
	private CustomerService getCustomerService()
	{
		if(customerService == null)
			customerService = getContext().getPort(CustomerService.class);
		return customerService;
	}

	private void jbInit()
		throws Exception
	{
		contractPeriod.addPropertyChangeListener(this);

		titleChange = new BGButton("", "titleChange", this);
		titleChange.setToolTipText("Номер договора [ комментарий ]");
		cbDel.setActionCommand("cbDel");
		cbDel.addActionListener(this);
		Font font = titleChange.getFont();
		// Fonts under 12 pt get bold plus 3 points, larger ones only the 3 points, e.g. 11 becomes
		// bold 14 and 13 becomes plain 16.
		titleChange.setFont(font.getSize() < 12 ? font.deriveFont(Font.BOLD, font.getSize() + 3f) : font.deriveFont(font.getSize() + 3f));
		titleChange.setHorizontalAlignment(SwingConstants.LEFT);

		contractId = new BGTextField();
		contractId.setEditable(false);
		contractId.setColumns(5);
		contractId.setHorizontalAlignment(JTextField.CENTER);
		contractId.setToolTipText("ID договора");

		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// The tree fills the left cell (weights 1/1); the hidden checkbox sits under it at its
		// natural size.
		paramPanel.add(treeScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		paramPanel.add(cbDel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		rightPanel.setMinimumSize(new Dimension(100, 100));

		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, paramPanel, rightPanel, 300);

		setLayout(new BorderLayout(0, 3));
		add(getContractCustomerPeriodPanel(), BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);

		revalidate();

		// list() runs inside the background task so the directory is filled before
		// setContractInfo's get() returns it.
		domainDirectory = Async.of(() -> {
			Directory<Domain> dir = getContext().getDirectory(Domain.class, 0);
			dir.list();
			return dir;
		});
	}

	private JPanel getContractCustomerPeriodPanel()
	{
		int gridx = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		// Only the contract box takes extra width (weightx 1); the customer box and period control
		// keep their preferred size.
		panel.add(getContractPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getCustomerPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(contractPeriod, new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getContractPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Договор "));
		panel.add(titleChange, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(contractId, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}
	//customerPanel -> customerNo/customerData
	private JPanel customerPanel = null;
	/**
	 * Customer ID shown read-only on the "customerData" card; setCustomerPanel writes it.
	 */
	private BGTextField customeIdLabel = new BGTextField(6);
	/**
	 * Shows the account number formatted by setCustomerAccount; clicking opens
	 * CustomerAccountDialog.
	 */
	private JButton customerAccountNumber = new JButton("");

	/**
	 * Two cards, "customerNo" and "customerData"; the panel is kept in customerPanel so
	 * setCustomerPanel can switch cards, which needs jbInit to have run first.
	 */
	private JPanel getCustomerPanel()
	{
		JPanel panel = new JPanel(new CardLayout());
		panel.setBorder(new BGTitleBorder(" Клиент "));
		panel.add(getNoCustomerPanel(), "customerNo");
		panel.add(getCustomerDataPanel(), "customerData");

		this.customerPanel = panel;

		return panel;
	}

	private JPanel getNoCustomerPanel()
	{
		JLabel messageLabel = new JLabel(" не установлен ");
		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		messageLabel.setFont(messageLabel.getFont().deriveFont(messageLabel.getFont().getSize2D() * 1.2f));

		JButton newButton = new JButton("Создать");
		newButton.setToolTipText("Создать и подключить нового");
		newButton.addActionListener(e -> {
			// Shared by the direct path and NewCustomerDialog: creates a customer for the given
			// contract, reloads the customer card and announces the change on the EventBus; the
			// lambda parameter hides the contractId field.
			Consumer<Integer> manual = contractId -> {
				try {
					getCustomerService().customerNewSet(contractId);
					setCustomerPanel();
					EventBus.publish(new CustomerPanelReinitEvent(contractId));
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			};
			// Face 0 creates the customer at once for the current contract; face 1 first opens
			// NewCustomerDialog under the button; any other face does nothing.
			if (face == 0) {
				manual.accept(getContext().getContractId());
			} else if (face == 1) {
				new NewCustomerDialog(getContext(), manual).show(newButton, -newButton.getWidth() / 2, newButton.getHeight());
			}
		});

		JButton linkButton = new JButton("Найти");
		linkButton.setToolTipText("Найти и подключить существующего");
		linkButton.addActionListener(e -> {
			CustomerSelectDialog customerSelectDialog = new CustomerSelectDialog(getContext());
			int selectCustomerId = customerSelectDialog.getSelectCustomerId();
			// A customer ID of 0 or less means the dialog gave no choice, so nothing is linked.
			if (selectCustomerId > 0) {
				try {
					getCustomerService().customerLinkSet(getContext().getContractId(), selectCustomerId);
					setCustomerPanel();
					EventBus.publish(new CustomerPanelReinitEvent(getContext().getContractId()));
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		});

		JPanel messagePanel = new JPanel(new GridBagLayout());
		messageLabel.setBackground(UIManager.getColor("Table.background"));
		messageLabel.setOpaque(true);
		messagePanel.add(messageLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		messagePanel.add(linkButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		messagePanel.add(newButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(messagePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		return panel;
	}
	private JPanel getCustomerDataPanel()
	{
		JButton unlinkButton = new ClientButton("fugue/plug-disconnect",
			"удалить связь клиента с договором");
		unlinkButton.addActionListener(e -> {
			int customerId = getContext().getCustomerId();
			if (customerId == 0) {
				ClientUtils.showMessageDialog("Клиент не привязан");
			} else if (ClientUtils.confirm("Закрыть текущей датой связь клиента и договора?", "Подтверждение")) {
				try {
					// The link is closed at one second before now; context customer data is
					// cleared only when the service reports the unlink succeeded.
					boolean unlinked = getCustomerService().customerUnlinkContract(getContext().getContractId(), LocalDateTime.now().minusSeconds(1));
					if (unlinked) {
						getContext().setCustomer(null);
						getContext().setCustomerId(0);
						getContext().setCustomerAccount(0);
						setCustomerPanel();
						EventBus.publish(new CustomerPanelReinitEvent(getContext().getContractId()));
					}
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		});

		JButton contractButton = new ClientButton("fugue/documents-stack", "договора");
		contractButton.addActionListener(e -> {
			try {
				// Lists the customer's contracts as of now in a popup below the button.
				new CustomerContractPopup(getCustomerService().customerContracts(getContext().getCustomerId(), LocalDateTime.now()))
					.show(contractButton, 0, contractButton.getHeight());
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		});

		JButton propertyButton = new ClientButton("fugue/application-table", "свойства клиента");
		propertyButton.addActionListener(e -> new CustomerPropertyDialog(getContext()));

		customerAccountNumber.setMaximumSize(new Dimension(150, 16));
		customerAccountNumber.setPreferredSize(new Dimension(150, 16));
		customerAccountNumber.setToolTipText("Лицевой счет");
		customerAccountNumber.addActionListener(e -> {
			new CustomerAccountDialog(getContext());
			// Reloads the card after the account dialog so a changed account number shows.
			setCustomerPanel();
		});

		// The colour read before setEditable(false) is put back so the read-only field keeps its
		// original background.
		Color bgColor = customeIdLabel.getBackground();
		customeIdLabel.setEditable(false);
		customeIdLabel.setHorizontalAlignment(JTextField.CENTER);
		customeIdLabel.setBackground(bgColor);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("ID#"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 0), 0, 0));
		panel.add(customeIdLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 0), 0, 0));

		panel.add(new JLabel("ЛС#"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 0), 0, 0));
		panel.add(customerAccountNumber, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 0), 0, 0));
		panel.add(contractButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 0), 0, 0));
		panel.add(propertyButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 0), 0, 0));

		panel.add(unlinkButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}
	/**
	 * Reads customer JSON for the contract into the context; a missing customerId or
	 * customerAccount comes back as 0 from optInt/optLong, which picks the "customerNo" card.
	 */
	private void setCustomerPanel()
	{
		try {
			JSONObject customer = new JSONObject(getCustomerService().customerParameterGet(getContractId()));
			getContext().setCustomer(customer);
			getContext().setCustomerId(customer.optInt("customerId"));
			getContext().setCustomerAccount(customer.optLong("customerAccount"));
			((CardLayout) customerPanel.getLayout()).show(customerPanel, getContext().getCustomerId() > 0 ? "customerData" : "customerNo");
			customeIdLabel.setText(String.valueOf(getContext().getCustomerId()));
			setCustomerAccount();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Width comes from setup (default 8); an account below 1 shows that many '#' ("########"),
	 * otherwise the number is zero-padded, e.g. 1234 gives "00001234", while longer numbers show
	 * all digits.
	 */
	private void setCustomerAccount()
	{
		long customerAccount = getContext().getCustomerAccount();
		int accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", 8);
		customerAccountNumber.setText(customerAccount < 1 ? "#".repeat(accountLength) : new DecimalFormat("0".repeat(accountLength)).format(customerAccount));
	}

	@Override
	public void setData()
	{
		// A failure loading contract info is reported but the current sub-panel and the customer
		// card are still refreshed.
		try {
			setContractInfo(getContractService().contractInfoGet(getContractId()));
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);

		}
		if (subPanelCurrent != null) {
			subPanelCurrent.trySetData();
		}

		setCustomerPanel();
	}

	/**
	 * Expects a "contract" object and an "info" object in contractInfo; fills header fields and
	 * node values, then rebuilds the info-driven children and expands the tree.
	 */
	public void setContractInfo(JSONObject contractInfo)
		throws Exception
	{
		contractId.setText(String.valueOf(getContractId()));

		JSONObject contractJson = contractInfo.optJSONObject("contract");

		cbDel.setSelected(contractJson.optInt("del", 0) == 1);

		String title = contractJson.optString("title", " ");
		String comment = contractJson.optString("comment", "");
		// Button text is "title [ comment ]", e.g. "A-15 [ test ]".
		titleChange.setText(title + " [ " + comment + " ]");

		editor.setContractTitle(title);
		editor.setAttribute("contractComment", comment);

		contractPeriod.setDateString1(contractJson.optString("date1", null));
		contractPeriod.setDateString2(contractJson.optString("date2", null));

		// Stored for the new-customer button, which branches on 0 and 1.
		face = contractJson.optInt("fc", 0);

		setNodeValue(KEY.status, contractJson.optString("status"));
		setNodeValue(KEY.objects, contractJson.optString("objects"));
		// Parsed to BigDecimal so the value column uses the decimal renderer; a non-numeric limit
		// throws out of this method.
		setNodeValue(KEY.limit, new BigDecimal(contractJson.optString("limit", "0")));
		setNodeValue(KEY.memo, contractJson.optString("comments"));
		// Mode 0 reads "кредит", any other value "дебет".
		setNodeValue(KEY.mode, contractJson.optInt("mode", 0) == 0 ? "кредит" : "дебет");
		setNodeValue(KEY.face, (face == 0 ? "Физическое" : "Юридическое"));

		try {
			// Blocks until the domain directory has loaded; an unknown domain ID gives an empty
			// value on the groups node.
			Domain domain = domainDirectory.get().get(contractJson.optInt("domainId"));
			setNodeValue(KEY.groups, domain != null ? domain.getTitle() : "");
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		if(treeNodeMap.containsKey(KEY.hierarchy.toString())) {
			BGTreeNode hierarchy = treeNodeMap.get(KEY.hierarchy.toString());
			String hierarchyAttr = contractJson.optString("hierarchy");
			// "super" shows both counts, e.g. hierarchyDep "2" and hierarchyIndep "1" give "супер:
			// 2/1"; an unrecognised value leaves the node's previous text.
			if(hierarchyAttr.equals("super")) {
				String dep = contractJson.optString("hierarchyDep", null);
				String indep = contractJson.optString("hierarchyIndep", null);
				hierarchy.setValue(new Object[] {"супер: " + dep + "/" + indep});
			} else if(hierarchyAttr.equals("independent")) {
				hierarchy.setValue(new Object[] {""});
			} else if(hierarchyAttr.equals("depend_sub")) {
				hierarchy.setValue(new Object[] {"з.суб."});
			} else if(hierarchyAttr.equals("independ_sub")) {
				hierarchy.setValue(new Object[] {"н.суб."});
			}
		}

		JSONObject infoJson = contractInfo.optJSONObject("info");

		// Everything inside, including modules, labels, tariffs, scripts and balance, runs only
		// when info is non-empty and the modules node exists in the tree.
		if(	!infoJson.isEmpty() && treeNodeMap.containsKey(KEY.modules.toString())) {
			BGTreeNode modules = treeNodeMap.get(KEY.modules.toString());
			// Module children are rebuilt from scratch on every load.
			modules.removeChilds();
			model.fireTreeStructureChanged(modules);

			JSONArray modulesJson = infoJson.optJSONArray("modules");
			if(modulesJson != null && !modulesJson.isEmpty()) {
				for(int i = 0; i < modulesJson.length(); i++) {
					JSONObject moduleJson = modulesJson.getJSONObject(i);
					String moduleTitle = moduleJson.optString("title", "?");
					String status = moduleJson.optString("status", null);

					if(status == null) {
						status = "";
					}

					BGTreeNode moduleNode = new BGTreeNode(moduleTitle, status, ContractSubPanel_Module.class, "block");
					// The module ID (default -1) and package travel on the node; tree_valueChanged
					// initialises a module sub-panel with them only when the ID is above 0.
					moduleNode.setAttribute("mid", String.valueOf(moduleJson.optInt("id", -1)));
					moduleNode.setAttribute("package", moduleJson.optString("package"));

					modules.addChild(moduleNode);
					model.fireTreeStructureChanged(moduleNode);
				}
			}

			// Each info key drives its own branch and the branches do not depend on each other, so
			// the key order does not matter.
			for(String key : infoJson.keySet()) {
				if(key.equals(KEY.groups.toString())) {
					buildLabels(KEY.groups.toString(), getNode(infoJson, "groups"));

				} else if(key.equals(KEY.tariff.toString())) {
					addTreeNodeChilds(KEY.tariff.toString(), getNode(infoJson, "tariff"));

				} else if(key.equals(KEY.script.toString())) {
					addTreeNodeChilds(KEY.script.toString(), getNode(infoJson, "script"));

				} else if(key.equals(KEY.balance.toString())) {
					JSONObject balanceJson = infoJson.optJSONObject("balance");

					BGTreeNode balance = treeNodeMap.get(KEY.balance.toString());

					int yy = balanceJson.optInt("yy", -1);
					int mm = balanceJson.optInt("mm", -1);
					// The title changes only for a year above 0 and a month in 1..12; mm 3 picks
					// monthNames[2]; month and year are also stored for tree_valueChanged to pick
					// the balance period.
					if(yy > 0 && mm > 0 && mm <= 12) {
						balance.setTitle("Баланс (" + TimeUtils.monthNames[mm - 1] + " " + yy + ")");
						balance.setAttribute("month", String.valueOf(mm));
						balance.setAttribute("year", String.valueOf(yy));
					}

					try {
						// Server sums map to nodes as summa1→balance_3, summa2→balance_0,
						// summa3→balance_2, summa4→balance_1, summa5→balance_4, summa6→balance_6,
						// summa7→balance_7; a non-numeric sum throws, is reported, and leaves the
						// later nodes unset.
						treeNodeMap.get(KEY_BALANCE_3).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa1", "0"))});
						treeNodeMap.get(KEY_BALANCE_0).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa2", "0"))});
						treeNodeMap.get(KEY_BALANCE_2).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa3", "0"))});
						treeNodeMap.get(KEY_BALANCE_1).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa4", "0"))});
						treeNodeMap.get(KEY_BALANCE_4).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa5", "0"))});

						// The reserve is fetched off the Swing thread and applied in thenSwing, so
						// it shows after this method returns and fires its own node events and
						// repaint.
						Async
							.of(() -> getContext().getPort(ReserveService.class).reserveSum(getContractId()))
							.thenSwing(sum -> {
								treeNodeMap.get(KEY_BALANCE_5).setValue(new Object[] {sum});
								fireTreeNodeChanged(KEY_BALANCE_5);
								fireTreeStructureChanged(KEY_BALANCE_5);
								tree.repaint();
							})
							;

						treeNodeMap.get(KEY_BALANCE_6).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa6", "0"))});
						treeNodeMap.get(KEY_BALANCE_7).setValue(new Object[] {new BigDecimal(balanceJson.optString("summa7", "0"))});

					} catch(Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}

					String outSaldo = balanceJson.optString("outSaldo", null);

					// The out-saldo node (mode "4") is created on the first non-empty value and
					// reused afterwards; its value stays a String, so it gets the right-aligned
					// renderer rather than the decimal one.
					if(Utils.notEmptyString(outSaldo)) {
						BGTreeNode balance_OutSaldo = treeNodeMap.get(KEY_BALANCE_OUTSALDO);
						if(balance_OutSaldo == null) {
							balance_OutSaldo = new BGTreeNode("Исходящее сальдо", "", ContractSubPanel_Balance.class);
							balance_OutSaldo.setAttribute("mode", "4");
							balance.addChild(balance_OutSaldo);
							treeNodeMap.put(KEY_BALANCE_OUTSALDO, balance_OutSaldo);
						}

						balance_OutSaldo.setValue(new Object[] {outSaldo});
					}
				}
			}
		}

		// The helpers skip keys with no node, so this runs safely when the balance section or
		// out-saldo node is absent.
		fireTreeNodeChanged(KEY.balance.toString());
		fireTreeNodeChanged(KEY_BALANCE_0);
		fireTreeNodeChanged(KEY_BALANCE_1);
		fireTreeNodeChanged(KEY_BALANCE_2);
		fireTreeNodeChanged(KEY_BALANCE_3);
		fireTreeNodeChanged(KEY_BALANCE_4);
		fireTreeNodeChanged(KEY_BALANCE_5);
		fireTreeNodeChanged(KEY_BALANCE_6);
		fireTreeNodeChanged(KEY_BALANCE_7);
		fireTreeNodeChanged(KEY_BALANCE_OUTSALDO);

		fireTreeStructureChanged(KEY.balance.toString());
		fireTreeStructureChanged(KEY_BALANCE_0);
		fireTreeStructureChanged(KEY_BALANCE_1);
		fireTreeStructureChanged(KEY_BALANCE_2);
		fireTreeStructureChanged(KEY_BALANCE_3);
		fireTreeStructureChanged(KEY_BALANCE_4);
		fireTreeStructureChanged(KEY_BALANCE_5);
		fireTreeStructureChanged(KEY_BALANCE_6);
		fireTreeStructureChanged(KEY_BALANCE_7);
		fireTreeStructureChanged(KEY_BALANCE_OUTSALDO);

		tree.repaint();

		// Expands each KEY node that exists in the tree.
		for(KEY key : KEY.values()) {
			if(treeNodeMap.containsKey(key.toString())) {
				model.expand(treeNodeMap.get(key.toString()));
			}
		}

		// Plugins can override the title and value of their own nodes by key; keys with no node
		// are ignored.
		JSONArray pluginsJson = infoJson.optJSONArray("plugins");
		if(pluginsJson != null) {
			for(int i = 0; i < pluginsJson.length(); i++) {
				JSONObject itemJson = pluginsJson.getJSONObject(i);
				String key = itemJson.optString("key");
				BGTreeNode bgTreeNode = treeNodeMap.get(key);
				if(bgTreeNode != null) {
					treeNodeMap.get(key).setTitle(itemJson.optString("title"));
					treeNodeMap.get(key).setValue(new Object[] {itemJson.optString("value")});
				}
			}
		}

		// getRowCount is re-read each pass, so rows revealed by expanding earlier rows are
		// expanded too, opening the whole tree.
		for(int i = 0; i < tree.getRowCount(); i++) {
			tree.getTree().expandRow(i);
		}
	}

	/**
	 * Turns a JSON array of {id, title} objects into <node><item id="" title=""/>...</node>; a
	 * missing id becomes "0" and a missing title an empty string.
	 */
	private Element getNode(JSONObject infoJson, String nodeName)
		throws Exception
	{
		Document doc = XMLUtils.newDocument();
		Element node = XMLUtils.createElement(doc, "node");

		JSONArray nodeJson = infoJson.optJSONArray(nodeName);
		for(int index = 0; index < nodeJson.length(); index++) {
			JSONObject itemJson = nodeJson.optJSONObject(index);
			Element item = XMLUtils.createElement(node, "item");
			item.setAttribute("id", String.valueOf(itemJson.optInt("id")));
			item.setAttribute("title", itemJson.optString("title"));
		}

		return node;
	}

	private BGTreeNode addTreeNode(String key, String title, String value, Class<? extends ContractSubPanel> clazz)
	{
		// No icon for plain sections.
		return addTreeNode(key, title, value, clazz, null);
	}

	private BGTreeNode addTreeNode(String key, String title, String value, Class<? extends ContractSubPanel> clazz, String icon)
	{
		// Adds the node under the root, registers it by key and fires a structure change so the
		// tree shows it at once.
		BGTreeNode node = new BGTreeNode(title, value, clazz, icon);
		treeTopNode.addChild(node);
		treeNodeMap.put(key, node);

		model.fireTreeStructureChanged(treeTopNode);

		return node;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// A new start date is sent straight away; a new end date is sent only after confirmation,
		// and "No" or closing the dialog undoes the calendar change.
		String propertyName = e.getPropertyName();
		if("date1".equals(propertyName)) {
			updateData("UpdateContractDate1", contractPeriod.getDateString1());
		} else if("date2".equals(propertyName)) {
			int r = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите изменить дату закрытия договора", "Предупреждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(r != JOptionPane.YES_OPTION)
				contractPeriod.undoDateCalendar2();
			else {
				try {
					getContext().getWebService(ContractService.class, 0).contractDateToUpdate(getContractId(), contractPeriod.getDateTo());
				} catch(Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}
	}

	/**
	 * Loads the sub-panel for the newly selected node; the work is deferred with invokeLater so it
	 * runs after the selection event finishes.
	 */
	private void tree_valueChanged(final TreeSelectionEvent e)
	{
		BGTreeNode node = e.getNewLeadSelectionPath() != null ? (BGTreeNode) e.getNewLeadSelectionPath().getLastPathComponent() : null;
		if(node != null) {
			currentNode = node;

			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// The node returns its sub-panel, or null when it has none of its own, in
					// which case the parent's panel is shown below.
					ContractSubPanel comp = node.actionPerformed(e, rightPanel, rightPanelLayout, editor);

					try {
						if(comp != null) {
							subPanelCurrent = comp;

							String mode = (String) node.getAttribute("mode");
							int mid = Utils.parseInt(String.valueOf(node.getAttribute("mid")), -1);

							// Module nodes need mid > 0, so the modules folder with mid -1 falls
							// through to the plain path.
							if(mid > 0 && comp instanceof ContractSubPanel_Module) {
								ContractSubPanel_Module cspm = (ContractSubPanel_Module) comp;
								cspm.init(cspm.getModule(), mid, (String) node.getAttribute("package"));
								cspm.setData();
							} else if(mode != null && comp instanceof ContractSubPanel_Balance) {
								ContractSubPanel_Balance cspb = (ContractSubPanel_Balance) comp;
								cspb.init(cspb.getModule(), 0);

								Object year = node.getAttribute("year");
								Object month = node.getAttribute("month");

								// Balance children carry no month of their own and take the
								// parent's; the balance node itself has month and year only after
								// setContractInfo stored them.
								if(month == null) {
									year = node.getParent().getAttribute("year");
									month = node.getParent().getAttribute("month");
								}

								Calendar cal = new GregorianCalendar();
								cal.set(Calendar.YEAR, Utils.parseInt((String) year, cal.get(Calendar.YEAR)));
								// parseInt falls back to the current month plus one, and the minus
								// one returns it to Calendar's 0-based month, so month "3" gives
								// Calendar.MONTH 2 and a missing month keeps the current one.
								cal.set(Calendar.MONTH, Utils.parseInt((String) month, cal.get(Calendar.MONTH) + 1) - 1);
								cal.set(Calendar.DAY_OF_MONTH, 1);
								// Start and end of the period are both the first day of that
								// month.
								cspb.setPeriod(cal, cal);

								cspb.setMode(mode, ContractPanel_Parameters.this);
								cspb.setData();
							} else {
								comp.init(comp.getModule(), 0);
								comp.trySetData();
							}
						} else {
							// Leaf nodes without a panel, such as tariff or script items, show and
							// initialise their parent's panel.
							comp = node.getParent().actionPerformed(e, rightPanel, rightPanelLayout, editor);

							if(comp != null) {
								subPanelCurrent = comp;
								comp.init(comp.getModule(), 0);
								comp.trySetData();
							}
						}
					}
					catch(Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			});

		}
	}

	/**
	 * Выбор режима баланса
	 *
	 * @param mode режим (0-7)
	 */
	public void balanceModeChanged(final String mode)
	{
		// Null or unknown modes change nothing.
		if(mode == null) {
			return;
		}

		BGTreeNode node = null;

		switch(mode) {
			case "0":
				node = treeNodeMap.get(KEY_BALANCE_0);
				break;
			case "1":
				node = treeNodeMap.get(KEY_BALANCE_1);
				break;
			case "2":
				node = treeNodeMap.get(KEY_BALANCE_2);
				break;
			case "3":
				// Mode "3" is shown both by the balance node and by "Входящий остаток", so the
				// selection stays when the latter is already current.
				if(currentNode != treeNodeMap.get(KEY_BALANCE_3)) {
					node = treeNodeMap.get(KEY.balance.toString());
				}
				break;
			case "4":
				// Mode "4" is shown by both "Исходящий остаток" and "Исходящее сальдо", so the
				// selection stays when out-saldo is current.
				if(currentNode != treeNodeMap.get(KEY_BALANCE_OUTSALDO)) {
					node = treeNodeMap.get(KEY_BALANCE_4);
				}
				break;
			case "5":
				node = treeNodeMap.get(KEY_BALANCE_5);
				break;
			case "6":
				node = treeNodeMap.get(KEY_BALANCE_6);
				break;
			case "7":
				node = treeNodeMap.get(KEY_BALANCE_7);
				break;
		}

		// The selection is set with the listener muted, so the sub-panel is not reloaded and
		// currentNode keeps its old value.
		if(node != null && node != currentNode) {
			balanceMode = false;
			tree.getTree().setSelectionPath(new TreePath(node.getPath()));
			balanceMode = true;
		}
	}

	/**
	 * Set whenever a selection loads a sub-panel; newItem, editItem, deleteItem and the fallback
	 * in actionPerformed call it directly, so they rely on a selection having been processed.
	 */
	ContractSubPanel subPanelCurrent = null;

	@Override
	public void newItem()
	{
		subPanelCurrent.newItem();
	}

	@Override
	public void editItem()
	{
		subPanelCurrent.editItem();
	}

	@Override
	public void deleteItem()
	{
		subPanelCurrent.deleteItem();
	}

	private ContractSubPanel showPanel(BGTreeNode treeNode)
	{
		// Null-safe: a null node shows nothing and returns null.
		return treeNode != null ? treeNode.showComponent(rightPanel, rightPanelLayout, editor) : null;
	}

	/** Обработчик событий */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String actionCommand = event.getActionCommand();
		// After the title dialog the whole panel reloads through setData so the new title and
		// comment show.
		if("titleChange".equals(actionCommand)) {
			ContractTitleEditorDialog dialog = new ContractTitleEditorDialog(getContractId());
			dialog.setVisible(true);
			setData();

		} else if("cbDel".equals(actionCommand)) {
			Request request = new Request();
			request.setModule("contract");
			request.setAction("SetDelContract");
			// "del" is "1" only when the box is checked and the user confirms; declining clears
			// the box, and unchecking always sends "0".
			if(cbDel.isSelected() && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите сделать договор скрытым?", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				request.setAttribute("del", cbDel.isSelected() ? "1" : "0");
			} else {
				cbDel.setSelected(false);
				request.setAttribute("del", cbDel.isSelected() ? "1" : "0");
			}
			request.setContractId(getContractId());
			// checkStatus inspects the server reply for the hide request.
			ClientUtils.checkStatus(TransferManager.getDocument(request));

		} else if("refresh".equals(actionCommand)) {
			setData();

		} else {
			// Any other command goes to the current sub-panel.
			subPanelCurrent.actionPerformed(event);
		}
	}

	private void setCurrentNode(BGTreeNode treeNode)
	{
		// Only the first call counts, so the first top-level node built by the order loop becomes
		// the initial panel.
		if(currentNode == null) {
			currentNode = treeNode;
		}
	}

	@Override
	public void onEvent(UpdateContractTreeEvent event)
	{
		// Events for other contracts are ignored.
		if(event.getContractId() == getContractId()) {
			setData();
		}
	}

	public Period getContractPeriod()
	{
		return contractPeriod.getPeriod();
	}

	private void setNodeValue(KEY key, Object value)
	{
		// Sections left out of the tree are skipped; the value is wrapped in a one-element array
		// for the value column.
		if(treeNodeMap.containsKey(key.toString())) {
			treeNodeMap.get(key.toString()).setValue(new Object[] {value});
		}
	}

	private void fireTreeNodeChanged(String key)
	{
		// Absent keys are skipped, so callers may fire for optional nodes.
		if(treeNodeMap.containsKey(key)) {
			model.fireTreeNodeChanged(treeNodeMap.get(key));
		}
	}

	private void fireTreeStructureChanged(String key)
	{
		// Same rule as fireTreeNodeChanged: absent keys are skipped.
		if(treeNodeMap.containsKey(key)) {
			model.fireTreeStructureChanged(treeNodeMap.get(key));
		}
	}

	/**
	 * Формат списка меток:
	 *
	 * <node>
	 * 	<item id="0" title=""/>
	 *  <item id="2" title=""/>
	 * </node>
	 */
	private void buildLabels(String key, Element node)
	{
		// The label tree is fetched from ContractLabelService rather than read from the passed
		// element; with no labels on the contract the node is left empty, and the structure change
		// fires even after an error.
		final BGTreeNode treeNode = treeNodeMap.get(key);
		if(treeNode == null) return;

		treeNode.removeChilds();

		try {
			ContractLabelService contractLabelService = getContext().getPort(ContractLabelService.class);
			List<Integer> contractLabelItems = contractLabelService.getContractLabelIds(getContractId());
			if(Utils.notEmptyCollection(contractLabelItems)) {
				ContractLabelItem rootTree = contractLabelService.getContractLabelTree();
				removeNonSelected(rootTree, contractLabelItems);
				removeEmptyLabelCategory(rootTree);
				buildContractLabelsTree(treeNode, rootTree);
			}
		} catch(Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
		model.fireTreeStructureChanged(treeNode);
	}

	/**
	 * Depth first: a child's subtree is pruned before the child itself, and a child whose ID is
	 * not in selectedItems is removed unless its type is ContractLabelType.LABEL.
	 */
	private void removeNonSelected(ContractLabelItem rootItem, List<Integer> selectedItems) {
		if(Utils.notEmptyCollection(rootItem.getChildren())) {
			Iterator<ContractLabelItem> it = rootItem.getChildren().iterator();
			while(it.hasNext()) {
				ContractLabelItem child = it.next();
				if(Utils.notEmptyCollection(child.getChildren())){
					removeNonSelected(child, selectedItems);
				}
				if(!selectedItems.contains(child.getId())) {
					if(!child.getContractLabelType().equals(ContractLabelType.LABEL)) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Removes leaf children of type LABEL and recurses into children that still have children; a
	 * child emptied by the recursion is not removed in the same pass.
	 */
	private void removeEmptyLabelCategory(ContractLabelItem rootItem) {
		if(Utils.notEmptyCollection(rootItem.getChildren())) {
			Iterator<ContractLabelItem> it = rootItem.getChildren().iterator();
			while(it.hasNext()) {
				ContractLabelItem child = it.next();
				if(Utils.notEmptyCollection(child.getChildren())) {
					removeEmptyLabelCategory(child);
				} else if(Utils.isEmptyCollection(child.getChildren()) && child.getContractLabelType().equals(ContractLabelType.LABEL)){
					it.remove();
				}
			}
		}
	}

	/**
	 * The root item is not copied; each descendant becomes a node backed by
	 * ContractSubPanel_Group, nested as in the label tree.
	 */
	private void buildContractLabelsTree(BGTreeNode root, ContractLabelItem labelItem) {
		if (Utils.notEmptyCollection(labelItem.getChildren())) {
			for (ContractLabelItem child : labelItem.getChildren()) {
				BGTreeNode childNode = new BGTreeNode(child.getTitle(), "", ContractSubPanel_Group.class);
				root.addChild(childNode);
				if (Utils.notEmptyCollection(child.getChildren())) {
					buildContractLabelsTree(childNode, child);
				}
			}
		}
	}

	private void addTreeNodeChilds(String key, Element node)
	{
		// Replaces the node's children with one per <item>, titled by its "title" attribute or
		// "?"; these nodes have no panel class, so selecting one shows the parent's panel.
		final BGTreeNode treeNode = treeNodeMap.get(key);
		if(treeNode == null) return;

		treeNode.removeChilds();
		model.fireTreeStructureChanged(treeNode);

		NodeList items = node.getElementsByTagName("item");

		for(int k = 0; k < items.getLength(); k++) {
			final BGTreeNode itemTreeNode = new BGTreeNode(XMLUtils.getAttribute((Element) items.item(k), "title", "?"), "");
			treeNode.addChild(itemTreeNode);
			model.fireTreeStructureChanged(itemTreeNode);
		}
	}

	/**
	 * The first call fills the cache with the sub-list of this panel's contract; later calls
	 * return the cached contract unless cache is false or it is missing, e.g. getContract(42,
	 * false) always calls contractGet and stores any non-null result.
	 */
	public Contract getContract(int contractId, boolean cache)
		throws Exception
	{
		if(contractMap == null) {
			contractMap = new HashMap<Integer, Contract>();
			for(Contract c : getContractService().contractSubList(getContractId(), 0, true, null)) {
				contractMap.put(c.getId(), c);
			}
		}

		Contract contract = contractMap.get(contractId);
		if(contract == null || !cache) {
			contract = getContractService().contractGet(contractId);
			if(contract != null) {
				contractMap.put(contractId, contract);
			}
		}

		return contract;
	}

	private ContractService getContractService()
	{
		// Port fetched on first use and reused afterwards.
		if(contractService == null) {
			contractService = getContext().getPort(ContractService.class);
		}
		return contractService;
	}

	/**
	 * Вывод всплывающей панели.
	 */
	class CustomerContractPopup extends JPopupMenu
	{
		public CustomerContractPopup(List<CustomerContract> list)
		{
			// Each button's action command holds its contract ID, which is parsed to open that
			// contract's editor tab before the popup hides.
			ActionListener actionListener = e -> {
				BGClient.getFrame().getTabbedPane().addContractEditorTab(Integer.parseInt(e.getActionCommand()));
				setVisible(false);
			};

			int gridy = 0;
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.setOpaque(true);
			buttonPanel.setBackground(Color.WHITE);
			for (CustomerContract customerContract : list) {
				String title = customerContract.getTitle();
				// A blank title shows as "???".
				JButton button = new JButton(Utils.notBlankString(title) ? title : "???");
				button.setOpaque(false);
				button.setActionCommand(String.valueOf(customerContract.getContractId()));
				button.addActionListener(actionListener);
				buttonPanel.add(button, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			Component component = Box.createGlue();
			// The glue row takes all spare height so the buttons stay at the top of the fixed
			// 300×200 popup.
			buttonPanel.add(component, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			JScrollPane scrollPane = new JScrollPane(buttonPanel);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setOpaque(false);

			JPanel panel = new JPanel(new GridBagLayout());
			panel.setOpaque(false);
			panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			setBackground(Color.WHITE);
			setPreferredSize(new Dimension(300, 200));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), new BGTitleBorder("Договора клиента")));
			add(BorderLayout.CENTER, panel);
		}
	}

	class ClientButton extends JButton
	{
		/**
		 * Icon-only button with a tooltip and a small empty border.
		 */
		public ClientButton(String icon, String toolTipText)
		{
			super(ClientUtils.getIcon(icon));
			setToolTipText(toolTipText);
			setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		}
	}

	class NewCustomerDialog extends JPopupMenu {
		private final JButton manualButton = new JButton("Создать клиента вручную");
		private final JButton byInnButton = new JButton("ИНН");
		private final JButton byOgrnButton = new JButton("ОГРН");

		/**
		 * The manual button creates the customer through the shared consumer for the contract of
		 * clientContext; the ИНН and ОГРН buttons each hide the popup and open
		 * FillParametersByINNDialog with an empty string and null.
		 */
		public NewCustomerDialog(ClientContext clientContext, Consumer<Integer> manual) {
			add(BorderLayout.CENTER, getPopupContents());

			manualButton.addActionListener(e -> {
				manual.accept(clientContext.getContractId());
				setVisible(false);
			});

			byInnButton.addActionListener(e -> {
				setVisible(false);
				new FillParametersByINNDialog(getContext(), "", null).open();
			});

			byOgrnButton.addActionListener(e -> {
				setVisible(false);
				new FillParametersByINNDialog(getContext(), "", null).open();
			});
		}

		private JPanel getPopupContents() {
			// Components stack vertically in column 0 through GridBagConstraints.RELATIVE rows on
			// the table background colour.
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel.setBackground(UIManager.getColor("Table.background"));

			panel.add(manualButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(new JLabel("<html>Найти и импортировать данные клиента<br>из внешнего справочника по:</html>"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
			panel.add(byInnButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));
			panel.add(byOgrnButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));

			return panel;
		}
	}
}
