/*
 * Shows and edits one contract's place in a super/sub contract hierarchy as a Swing panel with
 * three cards: "sub" (the contract has a super contract), "free" (it is independent) and "super"
 * (it has sub contracts, listed in a table). setData asks ContractService for the contract's sub
 * list, decides the contract's role, fills the matching card and shows it. The buttons send
 * "contract.hierarchy" requests (AddSub or FreeContract) through getDocument. When
 * ClientUtils.checkStatus accepts the reply, the panel reloads through setData and publishes
 * UpdateContractTreeEvent so the contract tree refreshes. init must run before the selectors are
 * used, because it binds them to the module and excludes the current contract from them.
 */
package ru.seltevo.bgbilling.kernel.contract.hierarchy.client;

import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

/**
 * Управление иерархией договоров.
 */
public class HierarchyPanel
	extends BGPanel
{
	/**
	 * Shared bold font for the headline labels on all three cards.
	 */
	private static final Font font = new Font("Arial", Font.BOLD, 16);

	/**
	 * Id of the super contract, written by setData in the sub branch and read by the open button
	 * at click time; it stays 0 until a sub contract has been loaded.
	 */
	private int superId;
	/**
	 * Filled by setData with the super contract's title and comment in brackets, or left empty
	 * when contractGet returns null.
	 */
	private JLabel superLabel = new JLabel();
	/**
	 * Holds the sentence about the balance mode, set by setData in the sub branch.
	 */
	private JLabel labelDepend = new JLabel();
	/**
	 * Switches between the cards "sub", "free" and "super"; the names given in jbInit must match
	 * the status strings used in setData.
	 */
	private CardLayout cardLayout = new CardLayout();

	/**
	 * The free-mode selector supplies either one super contract or several sub contracts; the
	 * super-mode selector supplies only sub contracts; init makes both ignore the current
	 * contract.
	 */
	private BGControlPanelContractSelect contractSelectFreeMode =  new BGControlPanelContractSelect(false);
	private BGControlPanelContractSelect contractSelectSuperMode =  new BGControlPanelContractSelect(false);
	/**
	 * Each combo box holds keys "0" (dependent balance) and "1" (independent balance); the
	 * selected key is sent as the sub_mode attribute.
	 */
	private BGUComboBox<KeyValue> subModeFreeMode = new BGUComboBox<KeyValue>();
	private BGUComboBox<KeyValue> subModeSuperMode = new BGUComboBox<KeyValue>();

	/**
	 * When checked, setData passes onDate's date so only subs open on that date are listed; when
	 * unchecked it passes null.
	 */
	private JCheckBox onDateMode = new JCheckBox("показать открытые на дату", true);
	private BGControlPanelDateNoB onDate = new BGControlPanelDateNoB();

	/**
	 * Status list reloaded on every setData and passed to SuperTableRow.fromContract to turn
	 * status ids into titles.
	 */
	private List<Status> statusList = new ArrayList<Status>();

	private SuperContractTableModel superContractTableModel = new SuperContractTableModel();

	public HierarchyPanel()
	{
		jbInit();
	}

	/**
	 * The first card added ("sub") is the one CardLayout shows until setData picks the real one.
	 */
	private void jbInit()
	{
		setLayout(cardLayout);
		add(getSubPanel(), "sub");
		add(getFreePanel(), "free");
		add(getSuperPanel(), "super");
	}

	/**
	 * Labels are created empty here and filled by setData; the open button reads superId only when
	 * clicked.
	 */
	private JPanel getSubPanel()
	{
		labelDepend.setHorizontalAlignment(SwingConstants.CENTER);
		labelDepend.setFont(font);

		superLabel.setHorizontalAlignment(SwingConstants.CENTER);
		superLabel.setFont(font);

		JButton openButton = new JButton("Открыть супердоговор");
		openButton.addActionListener(e -> ClientUtils.openContract(superId));

		JButton freeButton = new JButton("Освободить договор");
		freeButton.addActionListener(e -> {if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Освободить этот договор?", "Освобождение договора", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) freeThis();});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(labelDepend, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(superLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(openButton, new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		panel.add(freeButton, new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		// The strut has weighty 1.0 and takes all spare height, which keeps the label and button
		// rows at the top.
		panel.add(Box.createVerticalStrut(2), new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));
		return panel;
	}

	/**
	 * Card for an independent contract: the same selector can make one chosen contract its super,
	 * or make the chosen contracts its subs.
	 */
	private JPanel getFreePanel()
	{
		JLabel label = new JLabel("Договор независим");
		label.setFont(font);

		JButton setSuperButton = new JButton("Установить супердоговор");
		setSuperButton.addActionListener(e -> {
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Установить супердоговор?", "Установка супердоговора", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				setSuper(subModeFreeMode);
		});

		JButton addSubButton = new JButton("Добавить субдоговоры");
		addSubButton.addActionListener(e -> {
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Добавить субоговора?", "Добавление субдоговоров", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				addSub(contractSelectFreeMode, subModeFreeMode);
		});

		// These keys are the same balance codes that setData and fromContract read: 0 for
		// dependent, 1 for independent.
		subModeFreeMode.setData(Arrays.asList(
			new KeyValue(String.valueOf(0), "зависимый баланс"),
			new KeyValue(String.valueOf(1), "независимый баланс")));
			
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(label, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(contractSelectFreeMode, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(subModeFreeMode, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		panel.add(setSuperButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		panel.add(addSubButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(Box.createVerticalStrut(2), new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * Both listeners call setData, so changing the date or the checkbox queries the server again;
	 * a ChangeListener on a JCheckBox fires on every button-model change (press, rollover), not
	 * only on selection.
	 */
	private JPanel getSuperPanel()
	{
		onDate.setLocalDate(LocalDate.now());
		onDate.addActionListener(event -> setData());
		onDateMode.addChangeListener(event -> setData());

		JLabel label = new JLabel("Договор является супердоговором для");
		label.setFont(font);

		BGUTable table = new BGUTable(superContractTableModel);
		// Mode 0 is ListSelectionModel.SINGLE_SELECTION, so openSub and freeSub always act on one
		// row.
		table.setSelectionMode(0);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A left double-click does the same as the "open sub contract" button.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
				{
					openSub();
				}
			}
		});

		JButton openSub = new JButton("Открыть субдоговор");
		openSub.addActionListener(e -> openSub());

		JButton freeSub = new JButton("Освободить субдоговор");
		freeSub.addActionListener(e -> {if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Освободить выбранные субдоговора?", "Освобождение субдоговоров", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) freeSub();});

		JButton addSub = new JButton("Добавить субдоговор");
		addSub.addActionListener(e -> {
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Добавить субоговора?", "Добавление субдоговоров", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				addSub(contractSelectSuperMode, subModeSuperMode);
		});

		subModeSuperMode.setData(Arrays.asList(
			new KeyValue(String.valueOf(0), "зависимый баланс"),
			new KeyValue(String.valueOf(1), "независимый баланс")));

		JPanel topPanel = new JPanel(new GridBagLayout());
		// RELATIVE places the components left to right in the order added; weightx 1.0 on the
		// checkbox takes the extra width, pushing the date and buttons to the right.
		topPanel.add(label, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		topPanel.add(onDateMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		topPanel.add(onDate, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 45), 0, 0));
		topPanel.add(openSub, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		topPanel.add(freeSub, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(contractSelectSuperMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		bottomPanel.add(subModeSuperMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		bottomPanel.add(addSub, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(bottomPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		return panel;
	}

	/**
	 * Reloads statuses and the sub list, then chooses a card: "super" fills the table, "sub" fills
	 * the labels, anything else shows "free". Any exception, including one from an empty list, is
	 * shown in an error dialog and the visible card stays as it was.
	 */
	@Override
	 public void setData()
	{
		try
		{
			statusList = getContext().getWebService(ContractStatusService.class).getStatusList(false);
			// The date argument is null when the checkbox is off, which asks for subs regardless
			// of date.
			List<Contract> list = getContext().getPort(ContractService.class)
				.contractSubList(getContractId(), -1, true, onDateMode.isSelected()?onDate.getDate():null);

			// The first element is taken to be the current contract itself; the rest, in the super
			// case, are its subs.
			Contract contract = list.get(0);
			String status = "free";
			if (contract.isSuper())
			{
				status = "super";

				List<SuperTableRow> items = new ArrayList<>();
				for(Contract sub: list)
				{
					// Skipped by reference identity, so only the element at index 0 is left out of
					// the rows.
					if(sub == contract)
						continue;

					items.add(SuperTableRow.fromContract(statusList, sub));
				}

				// The table model is refilled only in this branch; in the other cards it keeps
				// whatever rows it had before.
				superContractTableModel.setData(items);
			}
			else
			if (contract.isSub())
			{
				status = "sub";

				superId = contract.getSuperCid();
				// A second server call, made only to show the super contract's title and comment.
				Contract superContract = getContext().getPort(ContractService.class)
					.contractGet(contract.getSuperCid());
				superLabel.setText(superContract != null ? superContract.getTitle() + " [" + superContract.getComment() + "]" : "");

				int mode = contract.getBalanceSubMode();
				// Only modes 0 and 1 get a sentence; any other value shows "???". For example,
				// mode 1 gives "...субдоговором с независимым балансом для".
				String modeStr = "???";
				if (mode == 0 || mode == 1)
					modeStr = "Договор является субдоговором с "
						+ (
							mode == 0
								? "зависимым"
								: "независимым"
						) + " балансом для";

				labelDepend.setText(modeStr);
			}

			cardLayout.show(this, status);
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * The selectors get the same module as the panel and ignore the current contract, so it cannot
	 * be chosen as its own super or sub.
	 */
	@Override
	public void init(String module, int moduleId)
	{
		super.init(module, moduleId);
		contractSelectFreeMode.init(module, moduleId);
		contractSelectFreeMode.setIgnoredCid(getContractId());
		contractSelectSuperMode.init(module, moduleId);
		contractSelectSuperMode.setIgnoredCid(getContractId());
	}

	/**
	 * Needs exactly one id in the free-mode selector: "15" passes, while "15,16" or a blank value
	 * shows the error. The local superId is the selector's string and hides the field. The request
	 * names the chosen contract as super and this contract as sub.
	 */
	private void setSuper(BGUComboBox<KeyValue> subMode)
	{
		String superId = contractSelectFreeMode.getContracts();
		if (!Utils.isBlankString(superId) && superId.indexOf(",") < 0)
		{
			Request request = new Request();
			request.setModule("contract.hierarchy");
			request.setAction("AddSub");
			request.setAttribute("super", superId);
			request.setAttribute("sub", getContractId());
			// Sends the selected item's key, or null when nothing is selected.
			request.setAttribute("sub_mode", Optional.ofNullable(subMode.getSelectedItem()).map(kv -> kv.getKey()).orElse(null));

			// On failure nothing is reloaded; the return still skips the error dialog below,
			// whatever checkStatus returned.
			if (ClientUtils.checkStatus(getDocument(request)))
			{
				setData();
				EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
			}
			return;
		}
		ClientUtils.showErrorMessageDialog("Выберите один супердоговор!");
	}

	/**
	 * Makes the current contract the super of each id in the selector's comma-separated string,
	 * with one AddSub request per id. For "12, 14" it sends sub "12" and then sub "14" after
	 * trimming. A failed request does not stop the rest. Each success publishes a tree event, and
	 * setData runs once at the end if at least one request succeeded.
	 */
	private void addSub(BGControlPanelContractSelect contractSelect, BGUComboBox<KeyValue> subMode)
	{
		String subIdList = contractSelect.getContracts();
		if (Utils.isBlankString(subIdList))
		{
			ClientUtils.showErrorMessageDialog("Выберите субдоговоры!");
			return;
		}

		boolean wasAdd = false;

		// StringTokenizer skips empty tokens, so "12,,14" still gives two requests.
		StringTokenizer tokenizer = new StringTokenizer(subIdList, ",");
		while (tokenizer.hasMoreTokens())
		{
			Request req = new Request();
			req.setModule("contract.hierarchy");
			req.setAction("AddSub");
			req.setAttribute("super", getContractId());
			req.setAttribute("sub", tokenizer.nextToken().trim());
			req.setAttribute("sub_mode", Optional.ofNullable(subMode.getSelectedItem()).map(kv -> kv.getKey()).orElse(null));

			if (ClientUtils.checkStatus(getDocument(req)))
			{
				wasAdd = true;

				EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
			}
		}

		if(wasAdd)
			setData();
	}

	/**
	 * Sends FreeContract for the current contract, which the confirmation dialog describes as
	 * freeing it from its super contract.
	 */
	private void freeThis()
	{
		Request req = new Request();
		req.setModule("contract.hierarchy");
		req.setAction("FreeContract");
		req.setContractId(getContractId());
		if (ClientUtils.checkStatus(getDocument(req)))
		{
			setData();
			EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
		}
	}

	/**
	 * Frees the selected sub row's contract. With no selection, or an id not above 0, it does
	 * nothing and shows no message. The tree event still carries the current contract's id, not
	 * the freed sub's id.
	 */
	private void freeSub()
	{
		SuperTableRow row = superContractTableModel.getSelectedRow();
		int id = row != null ? row.getContractId() : -1;

		if (id > 0)
		{
			Request req = new Request();
			req.setModule("contract.hierarchy");
			req.setAction("FreeContract");
			req.setContractId(id);
			if (ClientUtils.checkStatus(getDocument(req)))
			{
				setData();
				EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
			}
		}
	}

	/**
	 * Opens the selected sub, or shows an error dialog when no row is selected.
	 */
	private void openSub()
	{
		superContractTableModel.optSelectedRow()
			.ifPresentOrElse(
				contract -> ClientUtils.openContract(contract.getContractId()),
				() -> ClientUtils.showErrorMessageDialog("Выберите субдоговор!")
			);
	}

	/**
	 * Table model for the super card, filled only by setData with one SuperTableRow per sub
	 * contract.
	 */
	class SuperContractTableModel
			extends BGTableModel<SuperTableRow>
	{
		public SuperContractTableModel()
		{
			super(SuperContractTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// Each column's key string is the name of a SuperTableRow field, such as
			// contractPeriod or contractTitle.
			addColumn("Период", 180, 180, 180, "contractPeriod", true);
			addColumn("Номер договора", 150, 200, 300, "contractTitle", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Комментарий", 100, -1, -1, "contractComment", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Статус", 100, 150, 200, "contractStatus", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Баланс", 100, 120, 150, "balanceSubMode", true, HorizontalAlignmentTableCellRenderer.CENTER());
		}
	}

	/**
	 * Display row for one sub contract, built by fromContract; status and balance are stored as
	 * ready-made text.
	 */
	public static class SuperTableRow
	{
		private int contractId;
		private String contractStatus;
		private Period contractPeriod;
		private String contractTitle;
		private String contractComment;
		/**
		 * Holds display text ("зависимый"/"независимый"), not the numeric code, so the numeric
		 * mode can't be read back from a row.
		 */
		private String balanceSubMode;

		public Period getContractPeriod()
		{
			return contractPeriod;
		}

		public void setContractPeriod(Period contractPeriod)
		{
			this.contractPeriod = contractPeriod;
		}

		public String getBalanceSubMode()
		{
			return balanceSubMode;
		}

		public void setBalanceSubMode(String balanceSubMode)
		{
			this.balanceSubMode = balanceSubMode;
		}

		public int getContractId()
		{
			return contractId;
		}

		public void setContractId(int contractId)
		{
			this.contractId = contractId;
		}

		public String getContractTitle()
		{
			return contractTitle;
		}

		public void setContractTitle(String contractTitle)
		{
			this.contractTitle = contractTitle;
		}

		public String getContractComment()
		{
			return contractComment;
		}

		public void setContractComment(String contractComment)
		{
			this.contractComment = contractComment;
		}

		public String getContractStatus()
		{
			return contractStatus;
		}

		public void setContractStatus(String contractStatus)
		{
			this.contractStatus = contractStatus;
		}

		/**
		 * Any balance mode other than 0 is shown as "независимый", unlike setData, which shows
		 * "???" for modes other than 0 and 1. The status title is the first entry in statusList
		 * whose id matches. When none matches, status 7, for example, shows as "? [#7]".
		 */
		public static SuperTableRow fromContract(List<Status> statusList, Contract contract)
		{
			SuperTableRow row = new SuperTableRow();
			row.setContractId(contract.getId());
			row.setContractTitle(contract.getTitle());
			row.setContractComment(contract.getComment());
			row.setBalanceSubMode(contract.getBalanceSubMode() == 0
				? "зависимый"
				: "независимый");
			row.setContractPeriod(new Period(contract.getDateFrom(), contract.getDateTo()));

			row.setContractStatus(statusList.stream()
				.filter(status -> status.getId() == contract.getStatus())
				.findFirst()
				.map(status -> status.getTitle())
				.orElse("? [#" + contract.getStatus() + "]"));

			return row;
		}
	}
}
