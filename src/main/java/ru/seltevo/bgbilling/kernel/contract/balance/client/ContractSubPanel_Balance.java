/*
 * Shows a contract's money movements for a chosen period in one Swing panel: payments, charges,
 * paybacks, reserves, accruals, a monthly balance and a detailed balance, each in its own table
 * card. Four of the modes pair the contract table with a sub-contract table. The current mode
 * lives in the string field button. Mode buttons, period buttons and period-field changes all lead
 * to refreshData, which maps the mode to a card, pulls lists from lazily fetched service ports and
 * writes the total into the sum field. The chosen picker and preset are saved in the user config,
 * and setMode(mode, paramsPanel) must run before the mode buttons are used, since their listener
 * calls paramsPanel and the first setMode runs setData.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import seltevo.billing.module.common.BGControlPanelDateWithTime;
import seltevo.billing.module.common.BGControlPanelPeriodNoDay;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGListToggleButton;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.print.HtmlPrinter;
import seltevo.billing.module.contract.BalanceTransferPanel;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.IOUtils;
import org.bushe.swing.event.EventBus;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.PaymentAndChargeEditor;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель показа баланса.
 */
public class ContractSubPanel_Balance
	extends ContractSubPanel
{
	/**
	 * Тип переключения режима выбора периода.
	 */
	private final static String MODE_SWITCH_MONTH = "month";
	/**
	 * Both mode strings serve twice: as card names in mpButtonsPanel and as the values stored
	 * under KEY_MODE_SWITCH. The preset picker is the default when nothing is stored.
	 */
	private final static String MODE_SWITCH_PERIOD = "period";

	/**
	 * User config keys: the first remembers which picker card is shown, the second the last preset
	 * command accepted by calcPeriod, with "cM" as the default.
	 */
	private static final String KEY_MODE_SWITCH = "ru.seltevo.common.client.month.mode.switch";
	private static final String KEY_MODE_PERIOD = "ru.seltevo.common.client.month.mode.period";

	/**
	 * Mode codes. Each is at once a mode button's action command, a card name in tableScroll and
	 * tableSubScroll, and, parsed as an int, the report type sent to the balance service. newItem,
	 * editItem and deleteItem test membership with "0157".indexOf(button), which only works while
	 * each code is a single character.
	 */
	private static final String BUTTON_PAYMENT = "0";
	private static final String BUTTON_CHARGE = "1";
	private static final String BUTTON_ACCOUNT = "2";
	private static final String BUTTON_BALANCE = "3";
	private static final String BUTTON_BALANCE_DETAIL = "4";
	private static final String BUTTON_RESERVE = "5";
	/**
	 * Has no button or card of its own: refreshData shows it through the detailed-balance card
	 * with the service flag set, and setMode marks the reserve item for it.
	 */
	private static final String BUTTON_AVAILABLE_SUM = "6";
	/**
	 * Paybacks are listed through the charge table, model and card, so this mode reuses all three.
	 */
	private static final String BUTTON_PAYBACK = "7";


	/**
	 * True until setData has run once. setMode uses it to route the first call through setData,
	 * and setData clears it after adding plugin menu items so they are added only once.
	 */
	private boolean load = true;
	/**
	 * Current mode code. It starts as balance, matching the balance item selected in jbInit.
	 */
	private String button = BUTTON_BALANCE;

	/**
	 * Set only by the two-argument setMode and null until then. It supplies the contract period
	 * for the "c" preset and contract titles for sub-contract rows, and it is told about every
	 * mode change.
	 */
	private ContractPanel_Parameters paramsPanel;

	/**
	 * Each service port is fetched from the context by its getter on first use, then reused.
	 */
	private ChargeService chargeService = null;

	private ReserveService reserveService = null;

	private PaymentService paymentService = null;

	private BalanceService balanceService = null;

	/**
	 * Each contract table has a sub-contract twin whose model is built with subContracts true,
	 * which adds a contract-title column. Balance and detailed balance have no twin.
	 */
	private AccountTableModel modelAccount = new AccountTableModel( "Наработка", false );
	private BGUTable tableAccount = new BGUTable( modelAccount );
	private PaymentTableModel modelPayment = new PaymentTableModel("Приходы", false);
	private BGUTable tablePayment = new BGUTable( modelPayment );
	private ChargeTableModel modelCharge = new ChargeTableModel( "Расходы", false );
	private BGUTable tableCharge = new BGUTable( modelCharge );
	private ReserveTableModel modelReserve = new ReserveTableModel( "Резервы", false );
	private BGUTable tableReserve = new BGUTable( modelReserve );
	private BalanceTableModel modelBalance = new BalanceTableModel( "Баланс" );
	private BGUTable tableBalance = new BGUTable( modelBalance );
	private BalanceDetailTableModel modelBalanceDetail = new BalanceDetailTableModel( "Детализированный баланс" );
	private BGUTable tableBalanceDetail = new BGUTable( modelBalanceDetail );
	private BGTableModel<ContractAccount> modelSubAccount = new AccountTableModel("Наработки субдоговоров", true);
	private BGUTable tableSubAccount = new BGUTable( modelSubAccount);
	private PaymentTableModel modelSubPayment = new PaymentTableModel("Приходы субдоговоров", true);
	private BGUTable tableSubPayment = new BGUTable( modelSubPayment );
	private ChargeTableModel modelSubCharge = new ChargeTableModel( "Расходы субдоговоров", true );
	private BGUTable tableSubCharge = new BGUTable( modelSubCharge );
	private ReserveTableModel modelSubReserve = new ReserveTableModel( "Резервы субдоговоров", true );
	private BGUTable tableSubReserve = new BGUTable( modelSubReserve );

	/**
	 * Its date1 and date2 property changes trigger refreshData, so setPeriod alone is enough to
	 * reload the tables.
	 */
	private BGControlPanelPeriodNoDay periodPanel = new BGControlPanelPeriodNoDay();
	private BGButtonPanel panelPrintSaveMail =
			new BGButtonPanel(
					BGButtonPanel.PRINT_M,
					BGButtonPanel.SAVE_M,
					BGButtonPanel.EMAIL_M);

	/**
	 * Month picker (action command "M") and preset picker ("D"), grouped so that one is selected.
	 * calcMonth acts only while the "M" toggle is the selection.
	 */
	private JToggleButton monthModeSwitch_m = new JToggleButton();
	private JToggleButton monthModeSwitch_p = new JToggleButton();

	private javax.swing.ButtonGroup monthModeButtonGroup = new javax.swing.ButtonGroup();
	/**
	 * Must be declared before the toggle fields below: BalanceToggleButton adds itself to this
	 * group in its constructor during field initialization, and a later declaration would still be
	 * null at that point.
	 */
	private javax.swing.ButtonGroup balanceModeButtonGroup = new javax.swing.ButtonGroup();

	private JToggleButton accountButton = new BalanceToggleButton("Наработка", BUTTON_ACCOUNT);
	/**
	 * One button holding the charge, payback and reserve modes as items. balanceButton likewise
	 * holds balance and detailed balance.
	 */
	private BGListToggleButton chargeButton = new BGListToggleButton();
	private JToggleButton paymentButton = new BalanceToggleButton("Приход", BUTTON_PAYMENT);
	private BGListToggleButton balanceButton = new BGListToggleButton();

	/**
	 * Cards are keyed by mode codes: the main layout gets six cards, the sub-contract layout four.
	 */
	private CardLayout tableCardLayout = new CardLayout();
	private CardLayout tableSubCardLayout = new CardLayout();
	/**
	 * Reset to null at the start of each refresh, then set to the loaded mode's table. editItem
	 * and deleteItem do nothing while currentTable is null, and balance modes leave
	 * currentSubTable null.
	 */
	private BGUTable currentTable;
	private JTable currentSubTable;
	private JPanel tableScroll = new JPanel(tableCardLayout);
	private JPanel tableSubScroll = new JPanel(tableSubCardLayout);
	private JTextField summaTF = new JTextField();
	private JPanel summaPanel = new JPanel();
	private JPanel mpButtonsPanel = new JPanel();

	private JPanel monthsPanel = new JPanel( new GridBagLayout() );
	private CardLayout cardLayout = new CardLayout();

	/**
	 * Filled by plugin controls in setData. A right click on a charge row opens it only if it
	 * holds components, and deleting a charge consults each component first.
	 */
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Loaded in setData. The table models, editors and detail dialog resolve type, service and
	 * user titles through these directories.
	 */
	private Directory<ReserveType> reserveTypeDirectory;
	private Directory<PaymentType> paymentTypeDirectory;
	private Directory<ChargeType> chargeTypeDirectory;
	private Directory<Service> serviceDirectory;
	private Directory<UserInfo> userDirectory;

	/**
	 * Errors from jbInit are shown and construction goes on. All four mode buttons share one
	 * listener: it first reapplies the stored preset period, then tells paramsPanel, then setMode
	 * switches and reloads, so in preset mode a mode change also resets the period to the preset.
	 */
	public ContractSubPanel_Balance()
	{
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}

		ActionListener buttonActionListener = event -> {
			applyPeriodMode();
			paramsPanel.balanceModeChanged( event.getActionCommand() );
			setMode( event.getActionCommand() );
		};

		// Each item pairs a label with a mode code, and both list buttons join the shared mode
		// group.
		chargeButton.addItem( "Расход ", BUTTON_CHARGE );
		chargeButton.addItem( "Возврат", BUTTON_PAYBACK );
		chargeButton.addItem( "Резерв ", BUTTON_RESERVE );
		chargeButton.setButtonGroup( balanceModeButtonGroup );

		balanceButton.addItem( "   Баланс    ", BUTTON_BALANCE );
		balanceButton.addItem( "Баланс дет.", BUTTON_BALANCE_DETAIL );
		balanceButton.setButtonGroup( balanceModeButtonGroup );

		paymentButton.addActionListener(buttonActionListener);
		chargeButton.addActionListener(buttonActionListener);
		accountButton.addActionListener(buttonActionListener);
		balanceButton.addActionListener(buttonActionListener);
	}

	/**
	 * Builds the layout from top to bottom: period panel and picker, print/save/mail buttons with
	 * the mode buttons, the main and sub-contract card panels, then the transfer row with the sum
	 * field. It also restores the stored picker and preset, which sets the period before setData
	 * has run.
	 */
	private void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		balanceButton.setSelected( BUTTON_BALANCE );
		periodPanel.setBorder(new BGTitleBorder(" Текущий период "));
		// Only the two date properties cause a reload; any other property change of the panel is
		// ignored.
		periodPanel.addPropertyChangeListener(evt -> {
			if (evt.getPropertyName().equals("date1") || evt.getPropertyName().equals("date2"))
				refreshData();
		});

		summaTF.setEditable(false);
		summaTF.setText("0.00");
		summaTF.setColumns(10);
		summaTF.setHorizontalAlignment(SwingConstants.CENTER);

		monthModeSwitch_m.setActionCommand("M");
		monthModeSwitch_m.setText("М");

		monthModeSwitch_p.setActionCommand("D");
		monthModeSwitch_p.setText("П");

		monthsPanel.setBorder(new BGTitleBorder(" Выбор периода "));
		monthsPanel.add(monthModeSwitch_p, new GridBagConstraints(1, 0, 1, 1, 0, 0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		monthsPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(2, 0, 1, 1, 0, 0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		monthsPanel.add(monthModeSwitch_m, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		monthsPanel.add(mpButtonsPanel, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		mpButtonsPanel.setLayout(cardLayout);
		mpButtonsPanel.add(getMonthButtonsPanel(), MODE_SWITCH_MONTH);
		mpButtonsPanel.add(getPeriodButtonsPanel(), MODE_SWITCH_PERIOD);

		// Restores the saved picker. In preset mode the saved preset, or the current month, sets
		// the period right away.
		String monthModeSwitch = setup.getUserConfig().get(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);

		if (monthModeSwitch.equals(MODE_SWITCH_PERIOD))
		{
			monthModeSwitch_p.setSelected(true);
			cardLayout.show(mpButtonsPanel, MODE_SWITCH_PERIOD);
			calcPeriod(setup.getUserConfig().get(KEY_MODE_PERIOD, "cM"));
		}
		else
		{
			monthModeSwitch_m.setSelected(true);
			cardLayout.show(mpButtonsPanel, MODE_SWITCH_MONTH);
		}

		JPanel buttonsPanel = new JPanel(new GridBagLayout());
		buttonsPanel.add(panelPrintSaveMail, new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		buttonsPanel.add(paymentButton, new GridBagConstraints(1, 0, 1, 1, 0.25, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		buttonsPanel.add(chargeButton, new GridBagConstraints(2, 0, 1, 1, 0.25, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		buttonsPanel.add(accountButton, new GridBagConstraints(3, 0, 1, 1, 0.25, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		buttonsPanel.add(balanceButton, new GridBagConstraints(4, 0, 1, 1, 0.25, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		summaPanel.setLayout(new GridBagLayout());
		summaPanel.add(new JLabel("Сумма: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaPanel.add(summaTF, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
		topPanel.add(monthsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));

		JButton startTransferButton = new JButton("Перенос средств");
		startTransferButton.addActionListener(e -> startTransfer());

		JPanel transferPanel = new JPanel(new GridBagLayout());
		transferPanel.add(startTransferButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		transferPanel.add(summaPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(buttonsPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		// Both card panels get equal vertical weight; refreshData hides the sub-contract panel
		// when it has nothing to show.
		contentPanel.add(tableScroll, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.4,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(tableSubScroll, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.4,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(transferPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		monthModeButtonGroup.add(monthModeSwitch_m);
		monthModeButtonGroup.add(monthModeSwitch_p);

		// Switching to months saves the choice and selects the current calendar month;
		// Calendar.MONTH is zero-based, hence the + 1. calcMonth reads the group selection, which
		// setSelected has already made "M".
		monthModeSwitch_m.addActionListener(e -> {
			monthModeSwitch_m.setSelected(true);
			((BGTitleBorder) monthsPanel.getBorder()).setTitle(" Выбор периода (месяцы) ");

			cardLayout.show(mpButtonsPanel, MODE_SWITCH_MONTH);

			setup.getUserConfig().set(KEY_MODE_SWITCH, MODE_SWITCH_MONTH);
			setup.saveUserConfig();
			calcMonth(String.valueOf(new GregorianCalendar().get(Calendar.MONTH) + 1));
			refreshData();
		});

		// Switching back restores the saved preset, not the month that was shown.
		monthModeSwitch_p.addActionListener(e -> {
			monthModeSwitch_p.setSelected(true);
			((BGTitleBorder) monthsPanel.getBorder()).setTitle(" Выбор периода ");
			cardLayout.show(mpButtonsPanel, MODE_SWITCH_PERIOD);

			setup.getUserConfig().set(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);
			setup.saveUserConfig();
			calcPeriod(setup.getUserConfig().get(KEY_MODE_PERIOD, "cM"));
			refreshData();
		});

		panelPrintSaveMail.addActionListener(e -> panelPrintSaveMailActionPerformed(e));

		// A right click with a non-empty plugin menu first selects the cell under the pointer,
		// then reads modelCharge's selected row and passes its id, context and sum to each menu
		// component that declares setTextToItem. Components without that method, or whose call
		// throws, are skipped silently. A click outside any row or column does nothing; any other
		// double click opens the editor.
		tableCharge.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON3 && popupMenu.getComponentCount() > 0){
					int column = tableCharge.columnAtPoint(e.getPoint());
					int row = tableCharge.rowAtPoint(e.getPoint());

					if (column == -1 || row == -1)
						return;

					tableCharge.setColumnSelectionInterval(column, column);
					tableCharge.setRowSelectionInterval(row, row);
					for (Component comp: popupMenu.getComponents()) {
						Charge charge = modelCharge.getSelectedRow();
						// Rows with a negative id get no text update.
						if (charge != null && charge.getId() > -1){
							try {
								Method method = comp.getClass().getDeclaredMethod("setTextToItem", int.class, ClientContext.class, BigDecimal.class);
								method.invoke(comp, charge.getId(), getContext(), charge.getSum());
							} catch (Exception ex) {}
						}
					}
					popupMenu.show(tableCharge, e.getX(), e.getY());
				} else if(e.getClickCount() == 2){
					editItem();
				}
			}
		});

		// Shared by the payment and reserve tables: a double click opens the editor for the
		// current mode.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2)
					editItem();
			}
		};
		// Read-only view of a payment's module id, transaction id (empty when null) and data text.
		JMenuItem paymentParams = new JMenuItem("Параметры");
		paymentParams.addActionListener(e -> {
			Payment payment = modelPayment.getSelectedRow();
			if (payment !=null) {
				Color bgColor = new JTextField().getBackground();
				JTextField module = new JTextField();
				module.setHorizontalAlignment(SwingConstants.CENTER);
				module.setEditable(false);
				module.setBackground(bgColor);
				module.setText(String.valueOf(payment.getModuleId()));
				JTextField transaction = new JTextField();
				transaction.setHorizontalAlignment(SwingConstants.CENTER);
				transaction.setEditable(false);
				transaction.setBackground(bgColor);
				transaction.setText(Optional.ofNullable(payment.getTransactionId()).orElse(""));
				JTextArea textArea = new JTextArea(payment.getData(), 20, 50);
				textArea.setMargin(new Insets(5,5,5,5));
				textArea.setEditable(false);

				JPanel panel = new JPanel(new GridBagLayout());
				panel.add(new JLabel("ID модуля:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
				panel.add(module, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
				panel.add(new JLabel("ID транзакции:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
				panel.add(transaction, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
				panel.add(new JLabel("Параметры:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
				panel.add(new JScrollPane(textArea), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				// okButtonText is a global UIManager default, so the old value is kept and put
				// back after the modal dialog closes; without that, every later option pane would
				// show Закрыть.
				Object okButtonText = UIManager.get( "OptionPane.okButtonText" );
				UIManager.put( "OptionPane.okButtonText", "Закрыть" );
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), panel, "Параметры платежа", JOptionPane.PLAIN_MESSAGE);
				UIManager.put( "OptionPane.okButtonText", okButtonText );
			}
		});
		tablePayment.addMouseListener( mouseListener );
		tablePayment.addPopupMenuIfNotExists( paymentParams );
		tableReserve.addMouseListener( mouseListener );
		// A double click on an accrual row opens its per-service detail for that month.
		MouseListener accountMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					ContractAccount contractAccount = modelAccount.getSelectedRow();
					if (contractAccount != null)
						showAccountDetail(contractAccount);		
				}
			}
		};
		tableAccount.addMouseListener( accountMouseListener );

		// Card names must equal the mode keys that refreshData passes to show.
		tableScroll.add(new JScrollPane(tableCharge), BUTTON_CHARGE);
		tableScroll.add(new JScrollPane(tablePayment), BUTTON_PAYMENT);
		tableScroll.add(new JScrollPane(tableAccount), BUTTON_ACCOUNT);
		tableScroll.add(new JScrollPane(tableReserve), BUTTON_RESERVE);
		tableScroll.add(new JScrollPane(tableBalance), BUTTON_BALANCE);
		tableScroll.add(new JScrollPane(tableBalanceDetail), BUTTON_BALANCE_DETAIL);

		tableSubScroll.add(new JScrollPane(tableSubCharge), BUTTON_CHARGE);
		tableSubScroll.add(new JScrollPane(tableSubPayment), BUTTON_PAYMENT);
		tableSubScroll.add(new JScrollPane(tableSubAccount), BUTTON_ACCOUNT);
		tableSubScroll.add(new JScrollPane(tableSubReserve), BUTTON_RESERVE);
	}

	/**
	 * Builds twelve month buttons that start with next month and wrap through January, with a
	 * strut at the wrap, so the last, grey button is the current month. Example: with
	 * Calendar.MONTH 5 (June), mm starts at 7 and the row reads 07..12, strut, 01..06. In December
	 * mm starts at 13 and wraps at once, so the row is strut, 01..12. Each action command is the
	 * month number without a leading zero.
	 */
	private JPanel getMonthButtonsPanel()
	{
		ActionListener al = event -> {
			calcMonth(event.getActionCommand());
			refreshData();
		};

		JPanel monthButtonsPanel = new JPanel( new GridBagLayout() );
		int mm  = 1 + 1 + new GregorianCalendar().get( Calendar.MONTH );

		for( int i = 1; i < 13; i++ )
		{
			if( mm > 12 )
			{
				mm = 1;
				monthButtonsPanel.add( Box.createHorizontalStrut( 8 ), new GridBagConstraints( -1,
					0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			}
			JButton monthButton = new JButton( mm < 10 ? "0" + mm : "" + mm );
			monthButton.setMargin( new Insets( 2, 2, 2, 2 ) );
			monthButton.setActionCommand( String.valueOf( mm ) );
			monthButton.addActionListener( al );
			if( i == 12 )
				monthButton.setBackground( Color.gray );
			// gridx -1 is GridBagConstraints.RELATIVE, which places each button after the previous
			// component.
			monthButtonsPanel.add( monthButton, new GridBagConstraints( -1, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ),
				0, 0 ) );
			mm++;
		}
		return monthButtonsPanel;
	}

	/**
	 * Preset commands here must match the cases in calcPeriod; an unknown command falls to its
	 * default case and is not saved.
	 */
	private JPanel getPeriodButtonsPanel()
	{
		ActionListener actionListener = event -> {
			calcPeriod(event.getActionCommand());
			refreshData();
		};

		JPanel panel = new JPanel( new GridBagLayout() );

		addPeriodButton(panel, "c", "Договор", "Период договора", actionListener);
		addPeriodButton(panel, "cM", "Месяц", "Текущий месяц", actionListener);
		addPeriodButton(panel, "cQ", "Квартал", "Текущий квартал", actionListener);
		addPeriodButton(panel, "cY", "Год", "Текущий год", actionListener);
		addPeriodButton(panel, "q", "3 Мес.", "Последние 3 месяца", actionListener);
		addPeriodButton(panel, "hY", "6 Мес.", "Последние 6 месяцев", actionListener);
		addPeriodButton(panel, "y", "12 Мес.", "Последние 12 месяцев", actionListener);

		return panel;
	}

	private void addPeriodButton( JPanel panel, String actionCommand, String text, String toolTipText, ActionListener actionListener )
	{
		JButton button = new BalancPeriodButton( actionCommand, text, toolTipText, actionListener );
		panel.add( button, new GridBagConstraints( -1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * Starts from the first day of the current month, keeping the current time of day, and uses
	 * now as the end, then moves the start back according to the preset. Known presets are saved
	 * as the last preset; a null or unknown command gives the current month and saves nothing. The
	 * result goes to the period panel through setPeriod, whose date changes trigger refreshData.
	 */
	private void calcPeriod(String actionCommand)
	{
		Calendar nowDate = new GregorianCalendar();
		Calendar date = (Calendar)nowDate.clone();
		date.set(Calendar.DATE, 1);

		if(actionCommand != null)
		{
			switch( actionCommand )
			{
				case "c":  // Договор

					// Without paramsPanel, the "c" preset keeps the current month but is still
					// saved.
					if(paramsPanel != null)
					{
						Period period = paramsPanel.getContractPeriod();

						if(period.getDateFrom() != null)
						{
							date.setTime(period.getDateFrom());
						} else
						{
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.YEAR, -10); // дата начала не задана - берём 10 лет назад
							date.setTime(cal.getTime());
						}
						if(period.getDateTo() != null)
						{
							// A contract with no end date ends now.
							nowDate.setTime(period.getDateTo());
						}
					}

					break;
				case "cM":  // Текущий месяц

					break;
				// Months 0-2, 3-5, 6-8 and 9-11 map to 0, 3, 6 and 9. For example, month 7
				// (August) starts the quarter at month 6 (July).
				case "cQ":  // Текущий квартал
					{
						int m = date.get(Calendar.MONTH);

						if(m <= 2) // 1 квартал
							date.set(Calendar.MONTH, 0);
						else if(m > 2 && m <= 5)   // 2 квартал
							date.set(Calendar.MONTH, 3);
						else if(m > 5 && m <= 8)   // 3 квартал
							date.set(Calendar.MONTH, 6);
						else if(m > 8 && m <= 11)  // 4 квартал
							date.set(Calendar.MONTH, 9);
					}
					break;
				case "cY":  // Текущий год
					date.set(Calendar.MONTH, 0);
					break;
				case "q":  // Последние 3 месяца
					// The lenient calendar rolls a negative month into the previous year: month 1
					// minus 3 is -2, which gives month 10 (November) of last year.
					date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 3);
					break;
				case "hY":  // Последние 6 месяцев
					date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 6);
					break;
				case "y":  // Последние 12 месяцев
					// Subtracting 12 lands on the same month one year earlier.
					date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 12);
					break;
				default:
					actionCommand = null;
					break;
			}
			if(actionCommand != null)
			{
				setup.getUserConfig().set(KEY_MODE_PERIOD, actionCommand);
				setup.saveUserConfig();
			}

		}
		// если начало периода позже конечной даты, сдвигаем начало на год назад
		if(date.after(nowDate))
			date.add(Calendar.YEAR, -1);

		setPeriod(date, nowDate);
	}

	/**
	 * Handles the print, email and save commands of the button panel. All three send the mode code
	 * as the report type and use a period taken straight from periodPanel, not from getPeriod.
	 */
	private void panelPrintSaveMailActionPerformed(ActionEvent e)
	{

		String actionCommand = e.getActionCommand();

		// The end is pushed to the last day of its month, so a report covers whole months at the
		// end.
		Period period = new Period(TimeUtils.convertDateToLocalDate(periodPanel.getDateFrom()), TimeUtils.convertDateToLocalDate(periodPanel.getDateTo()).with(TemporalAdjusters.lastDayOfMonth()));

		// Integer.valueOf works because every mode code is a decimal digit; payback and
		// available-sum reports are requested under their own codes.
		int typeButton = Integer.valueOf(button);

		if( "print".equals( actionCommand ) )
		{
			Holder<DataHandler> data = new Holder<>();

			try
			{
				// The service fills the Holder with the report, which is read as UTF-8 text and
				// handed to HtmlPrinter.
				getBalanceService().getDataSource( "html", typeButton, getContractId(), period, data );

				InputStream is = data.value.getInputStream();

				String res = IOUtils.toString(is, "UTF-8");

				new HtmlPrinter( res, 800, 300 );

				is.close();
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}

		}
		else if( "email".equals( actionCommand ) )
		{
			// Prefills the stored address. Cancel returns null and nothing is sent; otherwise the
			// trimmed address is stored for next time.
			String email = getUserEmail( module );

			email = (String)JOptionPane.showInputDialog( JOptionPane.getRootFrame(),
				"Введите EMail", "Отправка отчета", JOptionPane.QUESTION_MESSAGE,
				UIManager.getIcon("OptionPane.questionIcon"), null, email );

			if( email != null )
			{
				try
				{
					saveUserEmail( module, email.trim() );
					String result = getBalanceService().sendEmail(email, "html", typeButton, getContractId(), period);
					JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), result, "Сообщение",
						JOptionPane.INFORMATION_MESSAGE );
				}
				catch( Exception ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		}
		else if( "save".equals( actionCommand ) )
		{
			BGFileChooser fc = new BGFileChooser(this);
			fc.setAcceptAllFileFilterUsed( false );
			// The CSV filter is added first. Only an explicit CSV choice gives type csv; any other
			// filter gives html.
			BGFileFilter ffhtm = new BGFileFilter( "html|htm", "HTML File" );
			BGFileFilter ffcsvU = new BGFileFilter( "csv", "CSV File (utf-8)" );
			fc.addChoosableFileFilter( ffcsvU );
			fc.addChoosableFileFilter( ffhtm );

			if( fc.showSaveDialog(JOptionPane.getRootFrame()) == JFileChooser.APPROVE_OPTION )
			{
				try
				{
					FileFilter ff = fc.getFileFilter();

					Holder<DataHandler> data = new Holder<>();

					String type = "html";

					if( ff == ffcsvU )
					{
						type = "csv";
					}

					getBalanceService().getDataSource( type, typeButton, getContractId(), period, data );

					// The type's extension is always appended to the chosen path, and an existing
					// file with that name is overwritten.
					String fileName = fc.getSelectedFile().getAbsolutePath() + "." + type;

					Files.copy( data.value.getInputStream(), Paths.get( fileName ), StandardCopyOption.REPLACE_EXISTING );

					ClientUtils.showMessageDialog("Отчет сохранен");
				}
				catch( Exception ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		}
	}

	/**
	 * Passes copies, so later changes to the caller's calendars do not alter the panel's dates.
	 */
	public void setPeriod(Calendar date1, Calendar date2)
	{
		periodPanel.setDateCalendar1( (Calendar)date1.clone() );
		periodPanel.setDateCalendar2( (Calendar)date2.clone() );
	}

	/**
	 * Opens the transfer dialog only when isDoTransfer is true after setData. The tables are
	 * reloaded either way.
	 */
	private void startTransfer() {
		BalanceTransferPanel transfer = new BalanceTransferPanel(-1, getContractId());
		transfer.setTitle("Перенос свободных средств");
		transfer.setData();
		if (transfer.isDoTransfer()) {
			transfer.setVisible(true);
		}
		refreshData();
		// the transfer charges this contract, so the card tree shows its new balance
		EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
	}

	/**
	 * Shows the detail lines of one accrual: its service title and a table for the whole calendar
	 * month that contains the accrual's date. If any step throws, the error is shown and the
	 * dialog still opens with whatever was built.
	 */
	private void showAccountDetail(ContractAccount contractAccount) {
		JPanel panel = new JPanel(new GridBagLayout());
		try {
			Service service = serviceDirectory.get(contractAccount.getServiceId());
			String seriveTitle = service == null ? "<Тип неизвестен>" : service.getTitle();
			JTextField serviceTitleField = new JTextField(seriveTitle);
			serviceTitleField.setEditable(false);
			serviceTitleField.setHorizontalAlignment(SwingConstants.CENTER);
			serviceTitleField.setBackground(UIManager.getColor("TextField.background"));
			AccountDetailTableModel accountDetailTableModel = new AccountDetailTableModel(AccountDetailTableModel.class.getName());
			panel.add(new JLabel("Услуга: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(serviceTitleField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(new BGUTable(accountDetailTableModel, getContext()), 1200, 500),
			          new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

			// The period runs from day 1 to lengthOfMonth of the accrual's month, so in a leap
			// year February ends on day 29.
			LocalDate localDate = TimeUtils.convertDateToLocalDate(contractAccount.getDate());
			localDate = localDate.withDayOfMonth(1);
			Period period = new Period();
			period.setLocalDateFrom(localDate);
			localDate = localDate.withDayOfMonth(localDate.lengthOfMonth());
			period.setLocalDateTo(localDate);

			// Detail is requested only for this contract and the accrual's service.
			SearchResult<ContractAccountDetail> searchResult = getBalanceService().contractAccountDetailList(getContractId(), contractAccount.getServiceId(), period);
			accountDetailTableModel.setData(searchResult.getList());
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
		// The OK caption is replaced for this dialog and then set to null, which removes the
		// override so the look-and-feel default applies again.
		UIManager.put( "OptionPane.okButtonText", "Закрыть" );
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), panel, "Детализация по услуге", JOptionPane.PLAIN_MESSAGE);
		UIManager.put( "OptionPane.okButtonText", null);
	}

	/**
	 * Works only in payment, charge, reserve and payback modes. Reserves open the reserve dialog
	 * with no data, which creates a new reserve. The others open the shared payment/charge editor
	 * with id -1 and the mode's plugin extension point, and the switch covers every code the guard
	 * lets through. The tables reload once the dialog's setVisible returns.
	 */
	@Override
	public void newItem()
	{
		if( button != null && "0157".indexOf(button) >= 0)
		{
			if( BUTTON_RESERVE.equals( button ) )
			{
				new ReserveEditorDialog("Новый резерв", null).open();
			}
			else
			{
				PaymentAndChargeEditor editor = null;

				switch(button)
				{
					case BUTTON_PAYMENT:
						editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.PaymentEditor");
						editor.setTitle("Редактор приходов");
						editor.setMode(PaymentAndChargeEditor.MODE_PAYMENT);
						break;
					case BUTTON_CHARGE:
						editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.ChargeEditor");
						editor.setTitle("Редактор расходов");
						editor.setMode(PaymentAndChargeEditor.MODE_CHARGE);
						break;
					case BUTTON_PAYBACK:
						editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.PaybackEditor");
						editor.setTitle("Редактор возвратов");
						editor.setMode(PaymentAndChargeEditor.MODE_PAYBACK);
						break;
				}

				editor.setData();
				editor.setVisible(true);
			}
			refreshData();
		}
	}


	/**
	 * Needs an editable mode, a loaded table and a selected row. The editor opens only when the
	 * row's id is not -1 and its type is marked editable in the directory; a type missing from the
	 * directory counts as not editable. Only BGException is caught here.
	 */
	@Override
	public void editItem()
	{
		try
		{
			if(button == null || "0157".indexOf(button) < 0 || currentTable == null)
				return;

			if(currentTable.getSelectedRow() == -1)
			{
				ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
				return;
			}

			int id = -1;
			int mode = PaymentAndChargeEditor.MODE_CHARGE;
			boolean edit = false;
			String titleEditor = "Редактор расходов";
			String pluginExtensionPoint = null;

			switch( button )
			{
				// Reserves use their own dialog, which is given the selected reserve.
				case BUTTON_RESERVE:
					new ReserveEditorDialog("Редактор резерва", modelReserve.getSelectedRow()).open();
					return;
				case BUTTON_PAYBACK:
					titleEditor = "Редактор возвратов";
					pluginExtensionPoint = "seltevo.billing.module.contract.PaybackEditor";
					mode = PaymentAndChargeEditor.MODE_PAYBACK;
					// возврат хранится как расход - дальше общая обработка
				case BUTTON_CHARGE:
					id = modelCharge.getSelectedRow().getId();
					// Keeps the payback extension point set above; a plain charge gets the charge
					// one.
					if (pluginExtensionPoint == null)
						pluginExtensionPoint = "seltevo.billing.module.contract.ChargeEditor";
					edit = chargeTypeDirectory.get(modelCharge.getSelectedRow().getTypeId()) != null ? chargeTypeDirectory.get(modelCharge.getSelectedRow().getTypeId()).getEditable() : false;
					break;
				case BUTTON_PAYMENT:
					id = modelPayment.getSelectedRow().getId();
					edit = paymentTypeDirectory.get(modelPayment.getSelectedRow().getTypeId()) != null ? paymentTypeDirectory.get(modelPayment.getSelectedRow().getTypeId()).getEditable() : false;
					titleEditor = "Редактор приходов";
					pluginExtensionPoint = "seltevo.billing.module.contract.PaymentEditor";
					mode = PaymentAndChargeEditor.MODE_PAYMENT;
					break;
			}

			if (!edit || id == -1) {
				ClientUtils.showErrorMessageDialog("Редактирование невозможно");
				return;
			}

			PaymentAndChargeEditor editor = new PaymentAndChargeEditor(id, getContractId(), pluginExtensionPoint);
			editor.setTitle(titleEditor);
			editor.setMode(mode);
			editor.setData();
			editor.setVisible(true);

			refreshData();

		} catch (BGException ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Uses the same mode and selection guard as editItem, and refuses reserves, which can only be
	 * closed. After confirmation, the row must have a positive id and an editable type.
	 */
	@Override
	public void deleteItem()
	{
		if(button == null || "0157".indexOf(button) < 0 || currentTable == null)
			return;

		if(currentTable.getSelectedRow() == -1)
		{
			ClientUtils.showErrorMessageDialog("Удаляемое значение не выбрано!");
			return;
		}

		if (button.equals(BUTTON_RESERVE)) {
			ClientUtils.showErrorMessageDialog("Удаление резервов невозможно, возможно только закрытие. Закрыть можно в редакторе резервов.");
			return;
		}

		int id = -1;
		boolean edit = false;
		try
		{
			if( JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить этот приход/расход?",
					"Сообщение", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			{
				if(BUTTON_PAYMENT.equals(button))
				{
					id = modelPayment.getSelectedRow().getId();
					edit = paymentTypeDirectory.get(modelPayment.getSelectedRow().getTypeId()) != null ? paymentTypeDirectory.get(modelPayment.getSelectedRow().getTypeId()).getEditable() : false;
				} else if(BUTTON_CHARGE.equals(button) || BUTTON_PAYBACK.equals(button))
				{
					id = modelCharge.getSelectedRow() != null ? modelCharge.getSelectedRow().getId() : -1;
					edit = chargeTypeDirectory.get(modelCharge.getSelectedRow().getTypeId()) != null ? chargeTypeDirectory.get(modelCharge.getSelectedRow().getTypeId()).getEditable() : false;
					// Plain charges, but not paybacks, are offered to every plugin menu component
					// through eventDeleteCharge. If any component lacks that method or its call
					// throws, edit becomes false and the deletion is refused. With an empty menu
					// the loop does nothing.
					if (id > 0 && edit && BUTTON_CHARGE.equals(button)) {
						for (Component comp: popupMenu.getComponents()) {
							try {
								Method method = comp.getClass().getDeclaredMethod("eventDeleteCharge", int.class, ClientContext.class);
								method.invoke(comp, id, getContext());
							} catch (Exception e) {
								edit = false;
							}
						}
					}
				}


				if (!edit || id < 1) {
					ClientUtils.showErrorMessageDialog("Удаление невозможно");
					return;
				}

				if(BUTTON_PAYMENT.equals(button))
					getPaymentService().paymentDelete(getContractId(), id);
				else if(BUTTON_CHARGE.equals(button) || BUTTON_PAYBACK.equals(button))
					getChargeService().chargeDelete(getContractId(), id);

				// The contract tree is asked to refresh because the contract's money changed.
				EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
			}
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		// Reloads even when the user answered no or the call failed.
		refreshData();
	}

	/**
	 * Widens the panel dates to whole months: the start goes to day 1 at 00:00:00.000 and the end
	 * to the last millisecond of its month. For example, an end date in February of a leap year
	 * becomes February 29, 23:59:59.999. A null date stays null.
	 */
	private Period getPeriod()
	{
		Calendar cd1 = TimeUtils.convertDateToCalendar(periodPanel.getDateFrom());
		Calendar cd2 = TimeUtils.convertDateToCalendar(periodPanel.getDateTo());

		if(cd1 != null)
		{
			cd1.set(Calendar.DATE, 1);
			TimeUtils.clear_HOUR_MIN_MIL_SEC(cd1);
		}

		if(cd2 != null)
		{
			TimeUtils.moveToEndOfMonth(cd2);
			TimeUtils.moveToStartNextDay(cd2);
			cd2.add(Calendar.MILLISECOND, -1);
		}
		return new Period(cd1 == null ? null : cd1.getTime(), cd2 == null ? null : cd2.getTime());
	}

	/**
	 * Loads the current mode's lists for the whole-month period, fills the main and sub-contract
	 * models and sets the sum shown in summaTF. The key but folds payback mode into the charge
	 * card and available-sum mode into the detailed-balance card. Each case assigns the sum as its
	 * last step, so when loading throws the sum stays zero, and the card is switched and the sum
	 * written anyway.
	 */
	private void refreshData() {
		Period period = getPeriod();
		BigDecimal sum = BigDecimal.ZERO;
		String but = button;

		if(BUTTON_PAYBACK.equals(button))
			but = BUTTON_CHARGE;
		else if(BUTTON_AVAILABLE_SUM.equals(button))
			but = BUTTON_BALANCE_DETAIL;

		try
		{
			// Cleared first, so that balance modes, which have no sub-table, leave currentSubTable
			// null.
			currentTable = null;
			currentSubTable = null;

			switch (but) {
				case BUTTON_PAYMENT -> {
					currentTable = tablePayment;
					currentSubTable = tableSubPayment;
					// The last argument selects the list: the call with 1 fills the contract model
					// and the call with 3 the sub-contract model. The shown sum adds both.
					SearchResult<Payment> searchResult = getPaymentService().paymentList(getContractId(), period, 1);
					modelPayment.setData(searchResult.getList());
					SearchResult<Payment> subSearchResult = getPaymentService().paymentList(getContractId(), period, 3);
					modelSubPayment.setData(subSearchResult.getList());
					sum = sum.add(searchResult.getSum()).add(subSearchResult.getSum());
				}
				case BUTTON_CHARGE -> {
					currentTable = tableCharge;
					currentSubTable = tableSubCharge;
					SearchResult<Charge> chargeList, subChargeList;
					if (BUTTON_PAYBACK.equals(button)) {
						chargeList = getChargeService().paybackList(getContractId(), 0, period, 1);
						subChargeList = getChargeService().paybackList(getContractId(), 0, period, 3);
					} else {
						chargeList = getChargeService().chargeList(getContractId(), 0, period, 1);
						subChargeList = getChargeService().chargeList(getContractId(), 0, period, 3);
					}
					modelCharge.setData(chargeList.getList());
					modelSubCharge.setData(subChargeList.getList());
					sum = sum.add(chargeList.getSum()).add(subChargeList.getSum());
				}
				case BUTTON_ACCOUNT -> {
					currentTable = tableAccount;
					currentSubTable = tableSubAccount;
					SearchResult<ContractAccount> searchResult = getBalanceService().contractAccountList(getContractId(), period, 1);
					modelAccount.setData(searchResult.getList());
					SearchResult<ContractAccount> subSearchResult = getBalanceService().contractAccountList(getContractId(), period, 3);
					modelSubAccount.setData(subSearchResult.getList());
					sum = sum.add(searchResult.getSum()).add(subSearchResult.getSum());
				}
				case BUTTON_BALANCE -> {
					currentTable = tableBalance;
					modelBalance.setData(getBalanceService().contractBalanceList(getContractId(), period));
					// The sum is the outgoing balance of the last row; an empty list gives zero.
					sum = modelBalance.getRowCount() > 0 ? modelBalance.getRows().get(modelBalance.getRowCount() - 1).toBalance() : BigDecimal.ZERO;
				}
				case BUTTON_RESERVE -> {
					currentTable = tableReserve;
					currentSubTable = tableSubReserve;
					// Reserves set no sum, and setMode hides the sum panel in this mode.
					modelReserve.setData(getReserveService().reserveList(getContractId(), period, 1));
					modelSubReserve.setData(getReserveService().reserveList(getContractId(), period, 3));
				}
				case BUTTON_BALANCE_DETAIL -> {
					currentTable = tableBalanceDetail;
					// The flag is true only in available-sum mode. The sum is the amount after the
					// last row's change.
					modelBalanceDetail.setData(getBalanceService().balanceDetailList(getContractId(), period, BUTTON_AVAILABLE_SUM.equals(button)));
					sum = modelBalanceDetail.getRowCount() > 0 ? modelBalanceDetail.getRows().get(modelBalanceDetail.getRowCount() - 1).getSumAfterChange() : BigDecimal.ZERO;
				}
			}

		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		// Uses the mapped key, so payback shows the charge card and available sum the
		// detailed-balance card.
		tableCardLayout.show(tableScroll, but);
		summaTF.setText( Utils.formatBigDecimalSumm( sum ) );

		if (currentSubTable != null) {
			// The sub-table card is looked up by the mapped key, so payback mode shows the
			// charge sub-table it loaded.
			tableSubCardLayout.show(tableSubScroll, but);
			// The sub-contract panel is visible only while its table has rows.
			tableSubScroll.setVisible( currentSubTable.getRowCount() > 0);
		} else
			tableSubScroll.setVisible(false);
	}

	/**
	 * Sets the period to the whole chosen month (1-12) of the current year, or of last year if
	 * that month's first day is still ahead. Example: in June, choosing 9 gives September 1 of
	 * this year, which is after now, so it becomes September of last year, ending on its last day
	 * (date1 plus one month minus one day). It acts only while the month picker is selected; an
	 * unparsable month becomes 0, which the lenient calendar turns into December of last year.
	 */
	private void calcMonth( String month )
	{
		Calendar nowDate = new GregorianCalendar();
		String mode = monthModeButtonGroup.getSelection().getActionCommand();
		int m = Utils.parseInt( month, 0 );

		if( "M".equals( mode ) )
		{
			Calendar date1 = (Calendar)nowDate.clone();
			date1.set( Calendar.DATE, 1 );
			date1.set( Calendar.MONTH, m - 1 );

			// если выбранный месяц ещё не наступил, берём его в прошлом году
			if( date1.after( nowDate ) )
				date1.add( Calendar.YEAR, -1 );

			Calendar date2 = (Calendar)date1.clone();
			date2.add( Calendar.MONTH, 1 );
			date2.add( Calendar.DATE, -1 );

			setPeriod( date1, date2 );
		}

	}

	/**
	 * Reloads the five directories on each call; a failure stops at that directory and leaves the
	 * later ones as they were. On the first call only, each plugin extension's control elements
	 * name classes that are built with their no-argument constructor and, if they are JMenu
	 * instances, asked through toAdd to add items to popupMenu for the current contract. A failing
	 * control is reported while the others still load. Ends with a reload.
	 */
	@Override
	public void setData() {
		try {
			userDirectory = getContext().getDirectory(UserInfo.class, 0);
			serviceDirectory = getContext().getDirectory(Service.class);
			chargeTypeDirectory = getContext().getDirectory(ChargeType.class);
			paymentTypeDirectory = getContext().getDirectory(PaymentType.class);
			reserveTypeDirectory = getContext().getDirectory(ReserveType.class);
		} catch (BGException e1) {
			ClientUtils.showErrorMessageDialog(e1);
		}
		if (load) {
			List<BGPlugInElement> extensionList = BGPluginManagerClient.getManager().getExtensions("ru.seltevo.bgbilling.kernel.contract.balance.client.ContractSubPanel_Balance", false);
			for (BGPlugInElement ext : extensionList){
				Element e = ext.getElement();
				NodeList list = e.getElementsByTagName("control");				
				for (int i = 0; i < list.getLength(); i++) 
				{
					Element controlEl = (Element) list.item(i);
					try
					{
						// The class name comes from the control element's class attribute.
						Class<?> clazz = Class.forName(controlEl.getAttribute("class"));
						Object comp = clazz.getDeclaredConstructor().newInstance();

						// getDeclaredMethod finds a toAdd declared on that class itself, not an
						// inherited one.
						Method method = clazz.getDeclaredMethod("toAdd", JPopupMenu.class, int.class, ClientContext.class);

						if (comp instanceof JMenu && method != null)
							method.invoke(comp, popupMenu, getContractId(), getContext());

					} catch( Exception ex )
					{
						ClientUtils.showErrorMessageDialog( ex );
					}
				}
			}
			load = false;
		}
		refreshData();
	}

	/**
	 * In preset mode, re-runs the stored preset so the period follows today's date and returns
	 * true. In month mode it leaves the period alone and returns false.
	 */
	private boolean applyPeriodMode()
	{
		boolean result = false;
		String monthModeSwitch = setup.getUserConfig().get(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);

		if(MODE_SWITCH_PERIOD.equals(monthModeSwitch))
		{
			String periodMode = setup.getUserConfig().get(KEY_MODE_PERIOD, "cM");

			if(periodMode != null)
			{
				calcPeriod(periodMode);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Stores the mode and brings the mode buttons' selection in line with it. Available-sum mode
	 * marks only the reserve item of the charge button and leaves the other buttons as they are.
	 * The sum panel is hidden only in reserve mode. The first call goes through setData, later
	 * ones only reload, and a null mode is ignored.
	 */
	public void setMode(String mode)
	{
		if(mode == null)
			return;

		button = mode;

		if (mode.equals(BUTTON_AVAILABLE_SUM)) {
			chargeButton.setSelected( BUTTON_RESERVE );
		} else {
			chargeButton.setSelected(mode);
			accountButton.setSelected(BUTTON_ACCOUNT.equals(mode));
			balanceButton.setSelected(mode);
			paymentButton.setSelected(BUTTON_PAYMENT.equals(mode));
		}

		summaPanel.setVisible( !BUTTON_RESERVE.equals( button ) );

		if(load)
			setData();
		else
			refreshData();
	}

	/**
	 * Entry point for the hosting panel. It stores paramsPanel before switching, so the mode
	 * listener and the contract-title columns can use it.
	 */
	public void setMode(String mode, ContractPanel_Parameters paramsPanel)
	{
		this.paramsPanel = paramsPanel;

		setMode(mode);
	}

	private BalanceService getBalanceService()
	{
		if( balanceService == null )
			balanceService = getContext().getPort( BalanceService.class );

		return balanceService;
	}

	private PaymentService getPaymentService()
	{
		if( paymentService == null )
			paymentService = getContext().getPort( PaymentService.class );

		return paymentService;
	}

	private ChargeService getChargeService()
	{
		if( chargeService == null )
			chargeService = getContext().getPort( ChargeService.class );

		return chargeService;
	}

	private ReserveService getReserveService()
	{
		if( reserveService == null )
			reserveService = getContext().getPort( ReserveService.class );
		return reserveService;
	}

	/**
	 * A bold mode button that joins balanceModeButtonGroup when created, so pressing it releases
	 * the other mode buttons.
	 */
	private class BalanceToggleButton
		extends JToggleButton
	{
		BalanceToggleButton(String text, String actionCommand)
		{
			this.setText(text);
			this.setActionCommand(actionCommand);
			this.setFont(new Font("Dialog", Font.BOLD, 14));
			balanceModeButtonGroup.add(this);
		}
	}

	/**
	 * A preset button that carries its command, label, tooltip and listener.
	 */
	private class BalancPeriodButton
		extends JButton
	{
		public BalancPeriodButton( String actionCommand, String text, String toolTipText, ActionListener actionListener )
		{
			setActionCommand( actionCommand );
			setText( text );
			setToolTipText( toolTipText );
			addActionListener( actionListener );
		}
	}

	/**
	 * Creates a reserve when data is null; otherwise it edits an existing one, where only the type
	 * and comment can change and an open reserve can be closed. doDialogPanel fills the form, and
	 * doApply validates it and sends the reserve to the service.
	 */
	class ReserveEditorDialog extends BGEditorDialog<Reserve> {

		private BGTextField commentField = new BGTextField(50);
		private FloatTextField sumTextField = new FloatTextField();
		private BGUComboBox<ReserveType> typeComboBox = new BGUComboBox<ReserveType>();
		private JToggleButton closeReserve = new JToggleButton("Закрыть резерв");
		private BGControlPanelDateWithTime dateTo = new BGControlPanelDateWithTime();

		/**
		 * Margin: a new reserve must end more than this many minutes from now.
		 */
		static final int buferMinute = 2; // мин

		public ReserveEditorDialog(String title, Reserve data)
		{
			super(title, data);
		}

		/**
		 * Lays out end date, sum, type, comment and the close toggle in one column. The close
		 * toggle is visible only for an existing reserve without a close date, and an existing
		 * reserve shows its end date and sum read-only. The type list is fetched from the reserve
		 * service each time the panel is built.
		 */
		@Override
		public void doDialogPanel()
		{

			sumTextField.setMinimumSize(new Dimension(45, sumTextField.getMinimumSize().height));
			panel.add(new JLabel("Действует до"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(dateTo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));		
			panel.add(new JLabel("Сумма"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(sumTextField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Тип резерва"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(typeComboBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Описание"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(commentField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(closeReserve, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
			try
			{
				closeReserve.setVisible(false);
				closeReserve.setSelected(false);
				typeComboBox.setData(ContractSubPanel_Balance.this.getContext().getPort( ReserveService.class ).reserveTypeList(true));
				
				if (data != null) {
					dateTo.setDate(data.getPeriod().getDateTo());
					sumTextField.setText(data.getSum().toString());
					// The reserve's type is looked up in the directory and passed as the
					// selected item.
					typeComboBox.setSelectedItem(reserveTypeDirectory.get(data.getTypeId()));
					commentField.setText(data.getComment());
					BGSwingUtilites.setEnabled(dateTo, false);
					dateTo.setEnabled(false);					
					sumTextField.setEnabled(false);
					if (data.getDateClose() == null) {
						closeReserve.setVisible(true);																		
					}
				} else {
					dateTo.setDate(null);
					sumTextField.setText("");
					commentField.setText("");
					BGSwingUtilites.setEnabled(dateTo, true);					
					sumTextField.setEnabled(true);
				}
			}
			catch (Exception e)
			{
				ClientUtils.showErrorMessageDialog(e);
			}

		}

		/**
		 * For a new reserve, an end date, if given, must be later than now plus buferMinute: at
		 * exactly 10:00:00 an end of 10:02 is rejected and 10:03 accepted. The sum must parse to
		 * more than zero, with blank or bad text counting as zero. A type is required in both
		 * cases, and any failed check returns false.
		 */
		@Override
		public boolean doApply() throws Exception {
			try {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, buferMinute);
				if (data == null && dateTo.getDate() != null) {
					if (calendar.compareTo(dateTo.getDateCalendar()) >= 0) {
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Дата завершения не может быть меньше чем через "+buferMinute+" мин.", "Сообщение",
								JOptionPane.ERROR_MESSAGE);
						return false;						
					}
				}
				if (data == null && Utils.parseBigDecimal(sumTextField.getText(), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) != 1) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Неверная сумма резерва!", "Сообщение",
							JOptionPane.ERROR_MESSAGE);
					return false;					
				}
				if (typeComboBox.getSelectedIndex() == -1) {
					ClientUtils.showErrorMessageDialog("Не выбран тип резерва!");
					return false;
				}

				Reserve reserve;
				// A new reserve has no start in its period, only the chosen end.
				if (data == null) {
					reserve = Reserve.builder()
							.setContractId( ContractSubPanel_Balance.this.getContractId() )
							.setTypeId( typeComboBox.getSelectedItem().getId() )
							.setPeriod( new PeriodWithTime( null, dateTo.getDate() ) )
							.setSum( Utils.parseBigDecimal( sumTextField.getText(), BigDecimal.ZERO ) )
							.setComment( commentField.getText() )
							.build();
				} else {
					// An existing reserve keeps its id, period and sum; only the type and comment
					// come from the form.
					reserve = Reserve.builder()
							.setId( data.getId() )
							.setContractId( ContractSubPanel_Balance.this.getContractId() )
							.setTypeId( typeComboBox.getSelectedItem().getId() )
							.setPeriod( data.getPeriod() )
							.setSum( data.getSum() )
							.setComment( commentField.getText() )
							.build();

					// Closing happens before the update and only after confirmation; cancelling
					// still saves the type and comment.
					if (closeReserve.isSelected()) {
						if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите закрыть резерв?", "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
							ContractSubPanel_Balance.this.getContext().getPort(ReserveService.class).closeReserve(data.getId());
						}						
					}
				}

				ContractSubPanel_Balance.this.getContext().getPort( ReserveService.class ).updateReserve( reserve );

				// After saving, the contract tree is asked to refresh for this contract.
				EventBus.publish(new UpdateContractTreeEvent(0, ContractSubPanel_Balance.this.getContractId()));
			} catch (BGException e) {
				ClientUtils.showErrorMessageDialog(e);
			}
			return true;
		}
	}

	/**
	 * Reserve rows show period, close time, sum, type and comment, plus a contract column for
	 * sub-contracts. Type titles come from the reserve directory, with a placeholder for unknown
	 * types.
	 */
	private class ReserveTableModel
			extends AbstractBalanceTableModel<Reserve>
	{
		private boolean subContracts = false;

		public ReserveTableModel( String name, boolean subContracts )
		{
			super( name );
			this.subContracts = subContracts;
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			if (subContracts)
				addColumnContractTitle();
			addColumn( "Период", 300, 300, 300, "period", true,
					new PeriodTableCellRenderer());
			addColumn( "Дата закрытия", 160, 160, 160, "dateClose", true,
					DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());

			addColumnSum();
			addColumnTypeTitle( "Тип резерва" );
			addColumnComment();
		}

		@Override
		public Object getValueAt(Reserve val, int column)
			throws Exception
		{
			String identifier = getIdentifier(column);
			switch (identifier) {
				case "typeTitle":
					return reserveTypeDirectory.get(val.getTypeId()) == null
							? "<Тип неизвестен>"
							: reserveTypeDirectory.get(val.getTypeId()).getTitle();
				case "contractTitle":
					// The contract cell holds the object that paramsPanel returns, or a
					// placeholder when it returns null.
					return paramsPanel.getContract(val.getContractId(), true) == null
							? "<Договор неизвестен>"
							: paramsPanel.getContract(val.getContractId(), true);
				default:
					return super.getValue(val, column);
			}
		}
	}


	/**
	 * Used for both charges and paybacks. Type and user titles are looked up in the directories on
	 * every cell read, with placeholders for unknown ids.
	 */
	private class ChargeTableModel
			extends AbstractBalanceTableModel<Charge> {
		private boolean subContracts;

		public ChargeTableModel(String name, boolean subContracts)
		{
			super(name);
			this.subContracts = subContracts;
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			if (subContracts)
				addColumnContractTitle();
			addColumnDate();
			addColumnTypeTitle( "Тип расхода" );
			addColumnSum();
			addColumnTimeChange();
			addColumnUserTitle();
			addColumnComment();
		}

		@Override
		public Object getValueAt(Charge val, int column)
			throws Exception
		{
			String identifier = getIdentifier(column);
			switch (identifier) {
				case "typeTitle":
					return chargeTypeDirectory.get(val.getTypeId()) == null
							? "<Тип неизвестен>"
							: chargeTypeDirectory.get(val.getTypeId()).getTitle();
				case "userTitle":
					return userDirectory.get(val.getUserId()) == null
							? "<Пользователь неизвестен>"
							: userDirectory.get(val.getUserId()).getName();
				case "contractTitle":
					return paramsPanel.getContract(val.getContractId(), true) == null
							? "<Договор неизвестен>"
							: paramsPanel.getContract(val.getContractId(), true);
				default:
					return super.getValue(val, column);
			}
		}
	}

	/**
	 * Unlike the other models, it copies user names and payment type titles into maps in setData,
	 * so cells read the maps instead of the directories. The maps are only added to, never
	 * cleared, and if copying fails the error is shown and the new rows are not set.
	 */
	private class PaymentTableModel
		extends AbstractBalanceTableModel<Payment>
	{
		private boolean subContracts = false;
		private Map<Integer, String> users = new TreeMap<>();
		private Map<Integer, String> paymentTypes = new TreeMap<>();

		public PaymentTableModel(String name, boolean subContracts)
		{
			super(name);
			this.subContracts = subContracts;
		}

		@Override
		public void setData(List<Payment> data) {
			try {
				userDirectory.list().forEach(userInfo -> {
					users.put(userInfo.getId(), userInfo.getName());
				});
				paymentTypeDirectory.list().forEach(paymentType -> {
					paymentTypes.put(paymentType.getId(), paymentType.getTitle());
				});
				super.setData(data);
			} catch ( Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			if (subContracts)
				addColumnContractTitle();
			addColumnDate();
			addColumnTypeTitle("Тип платежа");
			addColumnSum();
			addColumnTimeChange();
			addColumnUserTitle();
			addColumnComment();
		}

		@Override
		public Object getValueAt(Payment val, int column)
			throws Exception
		{
			String identifier = getIdentifier(column);
			switch (identifier) {
				case "typeTitle":
					return Utils.maskBlank(paymentTypes.get(val.getTypeId()), "<Тип неизвестен>");
				case "userTitle":
					return Utils.maskBlank(users.get(val.getUserId()), "<Пользователь неизвестен>");
				case "contractTitle":
					return paramsPanel.getContract(val.getContractId(), true) == null
							? "<Договор неизвестен>"
							: paramsPanel.getContract(val.getContractId(), true);
				default:
					return super.getValue(val, column);
			}
		}
	}

	/**
	 * One row per month: incoming balance, payments, accruals, charges and outgoing balance, which
	 * toBalance computes instead of reading a field.
	 */
	private class BalanceTableModel extends AbstractBalanceTableModel<ContractBalance>
	{
		public BalanceTableModel( String name )
		{
			super( name );
		}

		@Override
		protected void initColumns()
		{
			addColumn("Период", 120, 120, -1, "date", true,
					HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Входящий остаток", 130, 150, -1, "incomingSaldo", false,
					DecimalTableCellRenderer.DEFAULT());
			addColumn("Приход", 130, 150, -1, "payments", false,
					DecimalTableCellRenderer.DEFAULT());
			addColumn("Наработка", 130, 150, -1, "accounts", false,
					DecimalTableCellRenderer.DEFAULT());
			addColumn("Расход", 130, 150, -1, "charges", false,
					DecimalTableCellRenderer.DEFAULT());
			addColumn("Исходящий остаток", 130, 150, -1, "balance", true,
					DecimalTableCellRenderer.DEFAULT());
		}

		@Override
		public Object getValue(ContractBalance val, int column) throws Exception {
			String identifier = getIdentifier(column);
			switch (identifier) {
				case "date":
					// monthNames is zero-based while months run 1-12, so month 3 reads
					// monthNames[2], followed by the year.
					return TimeUtils.monthNames[val.getMonth() - 1] + " " + val.getYear();
				case "balance":
					return val.toBalance();
				default:
					return super.getValue(val, column);
			}
		}
	}

	/**
	 * Defines columns only. Every row shows a contract title, and refreshData shows the last row's
	 * sumAfterChange as the sum.
	 */
	private class BalanceDetailTableModel extends AbstractBalanceTableModel<BalanceDetailItem> {

		public BalanceDetailTableModel(String name) {
			super(name);
		}

		@Override
		protected void initColumns() {
			addColumn("Дата", 100, 120, 200, "date", true,
					DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
			addColumnContractTitle();
			addColumnTypeTitle("Тип");
			addColumnComment();
			addColumnSum();
			addColumn("Остаток", 100, 100, 100, "sumAfterChange", true,
					DecimalTableCellRenderer.DEFAULT());

		}
	}

	/**
	 * Accrual rows. The date column comes from initColumns, while the constructor adds the
	 * optional contract column, the service title and the sum after the base constructor returns.
	 */
	private class AccountTableModel
			extends BGTableModel<ContractAccount> {
		private static final String TYPE_TITLE = "typeTitle";
		private static final String CONTRACT_TITLE = "contractTitle";

		public AccountTableModel( String name, boolean subContracts ) {
			super( name );
			if (subContracts )
				addColumn("Договор", 70, 200, 300, "contractTitle", true,
						HorizontalAlignmentTableCellRenderer.CENTER());

			addColumn("Услуга", 250, 250, -1, TYPE_TITLE, true,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Сумма", 80, 120, 150, "sum", true,
					DecimalTableCellRenderer.DEFAULT());
		}

		@Override
		protected void initColumns() {
			addColumn("Дата", 100, 100, 120, "date", true,
					new DatetimeTableCellRenderer("LLLL yyyy", SwingConstants.CENTER));
		}

		@Override
		public Object getValueAt(ContractAccount contractAccount, int column) throws Exception {
			String identifier = getIdentifier(column);
			if (CONTRACT_TITLE.equals(identifier)) {
				int contractId = contractAccount.getContractId();
				Contract contract = paramsPanel.getContract(contractId, true);
				return contract == null ? "<Договор неизвестен>" : contract.getTitle();
			} else if (TYPE_TITLE.equals(identifier)) {
				Service service = serviceDirectory.get(contractAccount.getServiceId());
				return service == null ? "<Тип неизвестен>" : service.getTitle();
			} else
				return super.getValue(contractAccount, column);
		}
	}

	/**
	 * Detail lines of one accrual for the dialog in showAccountDetail: period, bound entity,
	 * comment, price, quantity and sum.
	 */
	private class AccountDetailTableModel extends BGTableModel<ContractAccountDetail> {
		public AccountDetailTableModel(String name) {
			super(name);
		}
		@Override
		protected void initColumns() {
			addColumn("Период", 180, 180, 180, "period", true);
			addColumn("Привязана к", 100, 100, -1, "entityTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Комментарий", 100, 100, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Цена", 80, 80, 80, "cost", true, DecimalTableCellRenderer.DEFAULT());
			addColumn("Количество", 90, 90, 90, "amount", true, DecimalTableCellRenderer.DEFAULT());
			addColumn("Сумма", 80, 80, 80, "sum", true, DecimalTableCellRenderer.DEFAULT());
		}
	}
}
