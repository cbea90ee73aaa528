/*
 * Shows the tariff plans attached to the current contract and lets the user add, edit, copy,
 * change, close and delete them. A refresh loads the contract's domain, its default tariff group
 * and the contract tariff list into the table. Clicking a row loads that tariff's variables and
 * counters into two tabs below the table. New, edit, copy and change all open
 * ContractTariffMaster, which gets editor data from ContractTariffService for a given mode and
 * hands back the saved id and period through an IdPeriod; copy and change then end the old tariff
 * the day before the new one starts. domainId and tariffGroupId are set by refresh and by the
 * default-group dialog, and the group pickers read them.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Built on BGUPanel hooks: jbInit builds the layout, initActions registers the actions, and
 * getPopupMenuItems fills the row context menu. performAction runs an action by name, for example
 * editTariffGroup, which is registered in initActions.
 */
public class ContractCommonTariff extends BGUPanel {

	/**
	 * Domain of the current contract, or 0 when contractGet returns null. Every refresh sets it
	 * again, and the default-group dialog uses it to hide groups that belong to other domains.
	 */
	private int domainId = 0;
	/**
	 * Id of the contract's default tariff group. It is 0 when no group is set or the directory
	 * does not know the group. Refresh resets it, and saving a new default in the group dialog
	 * replaces it.
	 */
	private int tariffGroupId = 0;

	/**
	 * Read-only header field that shows the default group's title, or a placeholder when no group
	 * is set.
	 */
	private JTextField tariffGroupTitle = new JTextField();

	/**
	 * Created in jbInit and holds the contract tariffs shown in the main table.
	 * ContractTariffMaster declares its own tableModel field, so inside that class the name refers
	 * to the editor's table and not to this one.
	 */
	private ContractCommonTariffTableModel tableModel = null;

	/**
	 * Both tabs are reloaded with the id of the row the user clicks.
	 */
	private TariffCounterPanel tariffCounterPanel = new TariffCounterPanel();
	private TariffVariablePanel tariffVariablePanel = new TariffVariablePanel();

	@Override
	protected void jbInit() throws Exception {
		tableModel = new ContractCommonTariffTableModel();
		// Only one row can be selected, because every menu item and action reads a single selected
		// row.
		BGUTable table = new BGUTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The context menu opens only on a right click over the row that is already
				// selected. This ensures that the copy, change and close items, which read the
				// selected row, act on the row under the pointer.
				if (getPopupMenu() != null
						&& SwingUtilities.isRightMouseButton(e)
						&& table.getSelectedRow() == table.rowAtPoint(e
								.getPoint())) {
					getPopupMenu().show(table, e.getX(), e.getY());
				}

				// A left click loads variables and counters for the selected tariff. Nothing is
				// loaded when no row is selected or the row's id is zero or less.
				if (SwingUtilities.isLeftMouseButton(e)) {
					tableModel.optSelectedRow()
							.map(a -> a.getId())
							.filter(a -> a > 0)
							.ifPresent(a -> {
								tariffVariablePanel.showTariffVariables(a);
								tariffCounterPanel.showTariffCounters(a);
							});
				}

				// Any double click opens the edit action for the selected row, whichever button
				// was used.
				if (e.getClickCount() == 2) {
					performAction("edit");
				}
			}
		});

		// Places the tariff table above the tabs that hold variables and counters.
		final BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(
				JSplitPane.VERTICAL_SPLIT, new JScrollPane(table),
				getTariffExtraPanel(), 500);

		setLayout(new GridBagLayout());
		// A gridy of -1 is GridBagConstraints.RELATIVE, so each component goes below the previous
		// one: first the group header row, then the split pane. Only the split pane has weighty
		// 1.0, so it takes all extra height.
		add(getTariffGroupPanel(), new GridBagConstraints(
				0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(splitPane, new GridBagConstraints(
				0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getTariffExtraPanel() {
		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(tariffVariablePanel, "Тарифные переменные");
		tabbedPane.add(tariffCounterPanel, "Тарифные счетчики");

		final JPanel panel = new JPanel(new GridBagLayout());
		panel.add(
				tabbedPane,
				new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(5, 3, 3, 3), 0, 0));
		return panel;
	}

	private JPanel getTariffGroupPanel() {
		final Font font = tariffGroupTitle.getFont();
		final Color bgColor = tariffGroupTitle.getBackground();
		// Disabling the field makes it read-only. The background saved before this call is set
		// again, and the title is shown centred in bold.
		tariffGroupTitle.setEnabled(false);
		tariffGroupTitle.setBackground(bgColor);
		tariffGroupTitle.setHorizontalAlignment(SwingConstants.CENTER);
		tariffGroupTitle.setFont(new Font(font.getFamily(), Font.BOLD, font.getSize()));

		final JButton button = new JButton(ClientUtils.getIcon("edit"));
		// Runs the editTariffGroup action registered in initActions, which builds and shows the
		// default-group dialog.
		button.addActionListener(e -> performAction("editTariffGroup"));

		final JPanel panel = new JPanel(new GridBagLayout());
		// A gridx of -1 places label, title and button left to right. Only the title field has
		// weightx, so it takes the spare width.
		panel.add(new JLabel("Группа тарифов по умолчанию:"),
				new GridBagConstraints(-1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		panel.add(tariffGroupTitle, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(button, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 10, 0, 0), 0, 0));
		return panel;
	}

	@Override
	protected void getPopupMenuItems() {
		// The three items read the row selected in the main table, and each one does nothing when
		// no row is selected.
		popupMenu.add("Скопировать тариф").addActionListener(e -> copyMenuItem(e));
		popupMenu.add("Сменить тариф").addActionListener(e -> changeMenuItem(e));
		popupMenu.add("Закрыть тариф (сегодня)").addActionListener(e -> closeMenuItem(e));
	}


	/**
	 * Opens the editor in COPY mode, giving it the old tariff's id, and reads the editor's data
	 * once open returns. If the id is still positive, it may end the old tariff, then copies the
	 * old tariff's variable values onto that id.
	 */
	private void copyMenuItem(ActionEvent e) {
		final ContractTariff oldContractTariff = tableModel.getSelectedRow();
		if (oldContractTariff == null) {
			return;
		}
		tryCall(() -> {
			ContractTariffMaster contractTariffMaster =
					new ContractTariffMaster("Редактор тарифа", ContractTariffMasterDataMode.COPY, new IdPeriod(oldContractTariff.getId()));
			contractTariffMaster.open();

			IdPeriod idPeriod = contractTariffMaster.getData();
			// The id starts as the old tariff's id. ContractTariffMaster.doApply replaces it with
			// the id that contractTariffUpdate returned.
			if (idPeriod.getId() > 0) {
				ContractTariffService contractTariffService =
						getContext().getWebService(ContractTariffService.class, 0);

				// если задан период нового
				Period newPeriod = idPeriod.getPeriod();
				// Only doApply sets the period, from the saved bean. While it is null, the old
				// tariff's end date is not touched.
				if (newPeriod != null) {
					LocalDate fromDate = newPeriod.getLocalDateFrom();
					Period oldPeriod = oldContractTariff.getPeriod();
					// если задана начальная дата нового и старый не начался или его новый период начинает позднее
					if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
						// установка для старого дату окончания раньше даты начала нового
						oldPeriod.setLocalDateTo(fromDate.minusDays(1));
						// Saving the shortened old tariff runs in its own nested tryCall, before
						// the variable copy below, and then refreshes the table.
						tryCall(() -> {
							// сохранение изменений в старом периоде
							contractTariffService.contractTariffUpdate(oldContractTariff);
							performAction("refresh");
						});
					}
				}
				// now copy

				for (ContractTariffVar contractTariffVar : contractTariffService.contractTariffVars(oldContractTariff.getId()).stream()
						.filter(a -> a.getValue() != null).toList()) {
					// Variables whose value is null are skipped. Each remaining bean is reused,
					// with contractTariffId switched to the new tariff, and saved through
					// contractTariffVarUpdate.
					contractTariffVar.setContractTariffId(idPeriod.getId());
					contractTariffService.contractTariffVarUpdate(contractTariffVar);
				}
			}
		});
	}

	/**
	 * Смена тарифа.
	 */
	private void changeMenuItem(ActionEvent e) {
		// Works like copy, but in CHANGE mode. It only ends the old tariff the day before the new
		// start and copies no variables.
		final ContractTariff oldContractTariff = tableModel.getSelectedRow();
		if (oldContractTariff != null) {
			tryCall(() -> {
				ContractTariffMaster contractTariffMaster =
						new ContractTariffMaster("Редактор тарифа", ContractTariffMasterDataMode.CHANGE, new IdPeriod(oldContractTariff.getId()));
				contractTariffMaster.open();
				IdPeriod idPeriod = contractTariffMaster.getData();
				// Goes on only while the id held by the editor data is positive. The same
				// id-and-period contract as in copyMenuItem applies.
				if (idPeriod.getId() > 0) {
					// если задан период нового
					Period newPeriod = idPeriod.getPeriod();
					if (newPeriod != null) {
						LocalDate fromDate = newPeriod.getLocalDateFrom();
						Period oldPeriod = oldContractTariff.getPeriod();
						// если задана начальная дата нового и старый не начался или его новый период начинает позднее
						if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
							// установка для старого дату окончания раньше даты начала нового
							oldPeriod.setLocalDateTo(fromDate.minusDays(1));

							// Saves the old tariff with its new end date, then refreshes the table
							// so both rows show their current periods.
							tryCall(() -> {
								getContext().getWebService(ContractTariffService.class).contractTariffUpdate(oldContractTariff);
								performAction("refresh");
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Закрытие тарифа
	 */
	private void closeMenuItem(ActionEvent e) {
		// Ends the selected tariff today. A row whose period is null is left alone and no message
		// is shown.
		final ContractTariff contractTariff = tableModel.getSelectedRow();

		if (contractTariff != null) {
			final Period period = contractTariff.getPeriod();
			if (period != null) {
				// LocalDate.compareTo is positive only when the start date is after today. So a
				// tariff that starts tomorrow gets an error, while one that starts today or has no
				// start date is closed with today as its end.
				final LocalDate now = LocalDate.now();
				//день начала периода не должен быть позже, чем день окончания периода

				if (period.getLocalDateFrom() != null && period.getLocalDateFrom().compareTo(now) >= 1) {
					ClientUtils.showErrorMessageDialog("Окончание тарифа раньше начала!");
				} else {
					// The end date is written into the row's own Period object, and then the whole
					// tariff bean is sent to contractTariffUpdate.
					period.setLocalDateTo(now);
					tryCall(() -> {
						getContext().getWebService(ContractTariffService.class)
								.contractTariffUpdate(contractTariff);
						performAction("refresh");
					});
				}
			}
		}
	}

	@Override
	protected void initActions() {
		// Refresh reloads from the services: the contract's domain, its default group title and
		// id, and the full tariff list.
		new AbstractBGUPanel.BGActionRefresh(e -> {
			final int contractId = getContext().getContractId();
			final Contract contract = getContext().getWebService(ContractService.class).contractGet(contractId);
			domainId = contract != null ? contract.getDomainId() : 0;
			// Reset first, so a contract with no group, or with a group the TariffGroup directory
			// lacks, ends with id 0 and the placeholder title.
			tariffGroupId = 0;

			String title = "<не установлена>";
			final ContractTariffGroup contractTariffGroup = getContext().getWebService(ContractTariffService.class).contractTariffGroupGet(contractId);
			if (contractTariffGroup != null) {
				final TariffGroup tariffGroup = getContext().getDirectory(TariffGroup.class).get(contractTariffGroup.getTariffGroupId());
				if (tariffGroup != null) {
					title = tariffGroup.getTitle();
					tariffGroupId = contractTariffGroup.getTariffGroupId();
				}
			}

			// The header is set even when no group is found, so the title from the previous
			// contract never stays on screen.
			tariffGroupTitle.setText(title);

			// Replaces every row in the table with the contract's tariffs as returned by
			// contractTariffList.
			tableModel.setData(getContext().getWebService(ContractTariffService.class).contractTariffList(contractId, null, 0,0));
		}).setIcon(ClientUtils.getIcon("refresh"));

		// Новый блок редактора тарифа
		new AbstractBGUPanel.BGActionNew(e -> new ContractTariffMaster("Редактор тарифа", ContractTariffMasterDataMode.NEW, new IdPeriod(0)).open());
		// New opens the editor in NEW mode with id 0. Edit needs a selected row and passes its id
		// in EDIT mode; with no row selected it shows an error instead.
		new AbstractBGUPanel.BGActionEdit(e -> tableModel.optSelectedRow()
				.ifPresentOrElse(a -> new ContractTariffMaster("Редактор тарифа", ContractTariffMasterDataMode.EDIT, new IdPeriod(a.getId())).open(),
						() -> ClientUtils.showErrorMessageDialog("Выберите тариф для редактирования")));

		// Deletes after the user confirms. It then clears and re-filters the variable tab and
		// publishes an UpdateContractTreeEvent for the contract. Refresh runs whether or not the
		// user confirmed.
		new AbstractBGUPanel.BGActionDelete(e -> {
			ContractTariff contractTariff = tableModel.getSelectedRow();
			if (contractTariff != null) {
				if (ClientUtils.confirm("Удалить тариф?", "Удаление")) {
					tryCall(() -> {
						getContext().getWebService(ContractTariffService.class).contractTariffDelete(contractTariff.getId());
						tariffVariablePanel.clearContractTariffVars();
						tariffVariablePanel.doFilterTariffVariables();
						EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
					});
				}
				performAction("refresh");
			}
		});
		// Each run builds a new dialog, so the group list is fetched again every time.
		new AbstractBGUPanel.BGDefaultAction("editTariffGroup", "Редактировать группу тарифов", e -> getContractTariffGroupDialog().setVisible(true));
	}

	/**
	 * Диалог для просмотра и изменения группы тарифов, выбранной по умолчанию.
	 */
	private JDialog getContractTariffGroupDialog() {
		// Single-selection list of the tariff groups that can become the contract's default.
		final BGUList<IdTitle> tariffGroups = new BGUList<>();
		tariffGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tryCall(() -> {
			final List<IdTitle> listData = new ArrayList<>();
			// Drops group id -1 and any group tied to another domain, and keeps groups with domain
			// 0 for every contract. For example, with domainId 3, groups of domains 0 and 3 are
			// listed but a group of domain 5 is not.
			getContext().getWebService(ContractTariffService.class, 0)
				.contractTariffGroupList(getContext().getContractId()).stream()
					.filter(t -> t.getId() != -1)
					.filter(t -> t.getDomainId() == 0 || t.getDomainId() == domainId)
					.forEach(g -> listData.add(g.toIdTitle()));

			tariffGroups.setData(listData);

			// Selects the current default group and scrolls it into view. When tariffGroupId is 0
			// and no listed group has id 0, nothing is selected.
			for (IdTitle idTitle : listData) {
				if (idTitle.getId() == tariffGroupId) {
					tariffGroups.setSelectedValue(idTitle, true);
					break;
				}
			}
		});

		final JPanel panel = new JPanel(new GridBagLayout());
		panel.add(BGSwingUtilites.wrapScrollPane(tariffGroups, 500, 250), new GridBagConstraints(
				0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		BGOptionPane optionPane = new BGOptionPane(panel, "Выбор группы тарифов по умолчанию");
		final JDialog dialog = optionPane.getDialog();

		((JButton) optionPane.getOptions()[0]).addActionListener(e ->  {
			// The first option button confirms. With nothing selected it shows an error and
			// returns, so the dialog stays open.
			IdTitle idTitle = tariffGroups.getSelectedValue();
			if (idTitle == null) {
				ClientUtils.showErrorMessageDialog("Выберите \"Группу тарифов\"!");
				return;
			}

			tryCall(() -> {
				getContext().getWebService(ContractTariffService.class)
					.contractTariffGroupSet(getContext().getContractId(), idTitle.getId());

				// These lines run only after contractTariffGroupSet returns without throwing. The
				// header and the field then match what was saved without a full refresh, and the
				// dialog closes.
				tariffGroupId = idTitle.getId();
				tariffGroupTitle.setText(idTitle.getTitle());

				dialog.setVisible(false);
				dialog.dispose();
			});
		});

		return dialog;
	}

	/**
	 * Editor for one contract tariff whose behaviour is set by the mode. It asks the service for
	 * ContractTariffMasterData: the plans, the groups, the tariff bean and which fields may be
	 * edited. Editable fields are shown as rows of a two-column table, and on apply the bean is
	 * saved and the new id and period are written back into its IdPeriod.
	 */
	public class ContractTariffMaster extends BGEditorDialog<IdPeriod>
	{
		/**
		 * Last editor data from the service, null until the first load succeeds. showListPopup,
		 * doApply and the value column all read it.
		 */
		private ContractTariffMasterData masterData = null;
		/**
		 * Mode sent with every editor data request. It is fixed for the life of the dialog.
		 */
		private ContractTariffMasterDataMode masterDataMode;


		// состояние вне зависимости от режима редактора
		private BGUList<IdTitle> tariffPlans = new BGUList<>();

		private BGTextArea tariffComment = new BGTextArea(2, 20);

		// фильтр и таблица с источниками для отображения
		private BGUComboBoxRefresh<KeyValue> tariffFilter = new BGUComboBoxRefresh<>();
		/**
		 * Table of editable parameter rows. This field hides the outer panel's tableModel inside
		 * this class.
		 */
		private ContractTariffMasterTableModel tableModel = new ContractTariffMasterTableModel();

		// состояние зависимое от режима редактора
		private RowData tariffGroup = new RowData("tariff.group", "Группа тарифов");
		private RowData tariffPeriodFrom = new RowData("tariff.period.from", "Период (с)");
		private RowData tariffPeriodTo = new RowData("tariff.period.to", "Период (по)");
		private RowData tariffPosition = new RowData("tariff.position", "Позиция");

		public ContractTariffMaster(String title, ContractTariffMasterDataMode masterDataMode, IdPeriod data) {
			super(title, data);
			this.masterDataMode = masterDataMode;
		}

		@Override
		public void doDialogPanel() {
			// формируем таблицу с текущими состояниями тарифа и редактированию параметров тарифного плана
			final BGUTable table = new BGUTable(tableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
						final RowData rowData = tableModel.getSelectedRow();
						if (rowData != null) {
							if (rowData == tariffPeriodFrom || rowData == tariffPeriodTo) {
								showDatePopup(table, rowData, e.getX(),e.getY());
							} else if (rowData == tariffGroup) {
								showListPopup(table, rowData, e.getX(), e.getY());
							} else if (rowData == tariffPosition) {
								showPositionPopup(table, rowData, e.getX(), e.getY());
							}
						}
					}
				}
			});

			// getLabelFilterPanel runs before the setData call at the end. So the filter combo
			// already has its first item selected when setData reads its key.
			panel.add(getLabelFilterPanel(), new GridBagConstraints(0, -1, 1, 1, 1.0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(tariffPlans, 700, 200), new GridBagConstraints(0, -1, 1, 1, 0, 1.0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 100), new GridBagConstraints(0, -1, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Комментарий:"),
					new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			panel.add(new JScrollPane(tariffComment),
					new GridBagConstraints(0, -1, 1, 1, 1.0, 0, GridBagConstraints.WEST,
							GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

			setData();
		}

		private void setData() {
			// получение данных для редактора
			tryCall(() -> {
				// The request combines the contract, the mode, the selected filter key and the
				// tariff id held in data, which is 0 for NEW.
				var param = new ContractTariffMasterDataParam()
						.setContractId(ContractCommonTariff.this.getContext().getContractId())
						.setMode(masterDataMode)
						.setFilterKey(tariffFilter.getSelectedItem().getKey())
						.setContractTariffId(data.getId());

				// If this call fails, masterData keeps its previous value and is null on first
				// open, so the fields below are filled only once it has been loaded.
				masterData = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class).contractTariffMasterDataGet(param);
			});
			// With no data loaded yet, the plan list and rows stay empty.
			if (masterData == null) {
				return;
			}

			// заполнение полей данными
			tariffPlans.setData(masterData.getTariffs());
			// Selects the bean's plan in the plan list and scrolls it into view.
			tariffPlans.setSelectedId(masterData.getContractTariff().getTariffPlanId(), true);

			// All four rows get values, but only rows whose edit flag is set are shown. Hidden
			// rows keep the loaded value, and doApply still writes that value back into the bean.
			tariffGroup.setValue(masterData.getContractTariff().getTariffGroupId());
			tariffPeriodFrom.setValue(masterData.getContractTariff().getPeriod().getDateFrom());
			tariffPeriodTo.setValue(masterData.getContractTariff().getPeriod().getDateTo());
			tariffPosition.setValue(masterData.getContractTariff().getPosition());

			tariffComment.setText(masterData.getContractTariff().getComment());
			// The comment box is editable only when masterData allows it.
			tariffComment.setEditable(masterData.isEditComment());

			// Row order in the table is fixed: group, start date, end date, then position, each
			// present only if editable.
			final List<RowData> rowDatas = new ArrayList<>();
			if (masterData.isEditGroup()) {
				rowDatas.add(tariffGroup);
			}
			if (masterData.isEditPeriodFrom()) {
				rowDatas.add(tariffPeriodFrom);
			}
			if (masterData.isEditPeriodTo()) {
				rowDatas.add(tariffPeriodTo);
			}
			if (masterData.isEditPosition()) {
				rowDatas.add(tariffPosition);
			}
			tableModel.setData(rowDatas);
		}

		private JPanel getLabelFilterPanel() {
			// настройка фильтров для тарифных планов
			tariffFilter.setSupplier(() -> ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class).contractTariffMasterFilters(null));
			// Loads the filter options through the supplier, selects the first one, then passes
			// setData as the callback to comboBoxSelectKeyValue.
			tariffFilter.refresh();
			tariffFilter.setSelectedIndex(0);
			BGSwingUtilites.comboBoxSelectKeyValue(tariffFilter, e -> setData());

			final JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Тарифы:"), new GridBagConstraints(-1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Фильтр:"), new GridBagConstraints(-1, 0, 1, 1, 1.0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(tariffFilter, new GridBagConstraints(-1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		/**
		 * The calendar starts at the row's current value. The cast requires the value to be a Date
		 * or null.
		 */
		private void showDatePopup(final BGUTable table, final RowData rowData, int x, int y) {
			final JPopupMenu popup = new JPopupMenu();
			final CalendarPanel calendarPanel = new CalendarPanel();
			calendarPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			calendarPanel.setCalendar(TimeUtils.convertDateToCalendar((Date) rowData.getValue()));
			calendarPanel.addPropertyChangeListener(e -> {
				final String propertyName = e.getPropertyName();
				// On updateCalendar the chosen day is stored as a Date, or null when the calendar
				// has none, and the popup closes.
				if ("updateCalendar".equals(propertyName)) {
					rowData.setValue(Optional.ofNullable(calendarPanel.getCalendar())
							.map(a -> a.getTime()).orElse(null));
					popup.setVisible(false);
				}
			});
			popup.add(calendarPanel);
			popup.show(table, x, y);
		}

		@SuppressWarnings({ "serial", "unchecked" })
		private void showListPopup(final BGUTable table, final RowData rowData, final int x, final int y) {
			final JPopupMenu popup = new JPopupMenu();

			final BGUList<IdTitle> list = new BGUList<>();
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setData(masterData.getTariffGroups());
			final BGButton buttonOk = new BGButton("Применить");
			buttonOk.addActionListener(e -> {
				list.optSelectedValue().ifPresent(a -> rowData.setValue(a.getId()));
				popup.setVisible(false);
			});
			final BGButton buttonCancel = new BGButton("Отмена");
			buttonCancel.addActionListener(e -> popup.setVisible(false));


			final JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			buttonPanel.add(buttonOk);
			buttonPanel.add(buttonCancel);

			final JScrollPane scrollPane = BGSwingUtilites.wrapScrollPane(list, 500, 200);
			scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,5,5,5), scrollPane.getBorder()));

			final JPanel panel = new JPanel(new BorderLayout());
			panel.add(scrollPane, BorderLayout.CENTER);
			panel.add(buttonPanel, BorderLayout.SOUTH);

			popup.add(panel);
			popup.show(table, x, y);
		}

		// всплывающее окно выбора позиции тарифа
		@SuppressWarnings("serial")
		private void showPositionPopup(final BGUTable table, final RowData rowData, int x, int y) {
			// Offers positions 0 to 9 as buttons, plus a cancel button. Each button's action
			// command is its digit, for example "7", and the shared listener parses it back to the
			// int 7 before closing.
			final JPopupMenu popup = new JPopupMenu();

			final JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

			final BGButton buttonCancel = new BGButton("Отмена");
			buttonCancel.addActionListener(e-> popup.setVisible(false));

			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					rowData.setValue(Utils.parseInt(e.getActionCommand()));
					popup.setVisible(false);
				}
			};

			// The loop builds ten buttons, so any position above 9 can only come from the loaded
			// data.
			for (int i = 0; i < 10; i++) {
				BGButton button = new BGButton(String.valueOf(i));
				button.setActionCommand(String.valueOf(i));
				button.addActionListener(listener);
				buttonPanel.add(button);
			}
			buttonPanel.add(buttonCancel);

			final JPanel panel = new JPanel(new BorderLayout());
			panel.add(buttonPanel, BorderLayout.SOUTH);

			popup.add(panel);
			popup.show(table, x, y);
		}




		@Override
		public boolean doApply() throws Exception {
			// A plan must be selected. The bean in masterData is updated in place from the four
			// rows and the comment. The casts require the group and position rows to hold Integer
			// and the date rows to hold Date or null.
			final IdTitle idTitle = tariffPlans.getSelectedValue();
			if (idTitle == null) {
				ClientUtils.showErrorMessageDialog("Выберите тариф!");
				return false;
			}

			ContractTariff contractTariff = masterData.getContractTariff()
					.setTariffPlanId(idTitle.getId())
					.setTariffGroupId((Integer)tariffGroup.getValue())
					.setPeriod(new Period((Date)tariffPeriodFrom.getValue(), (Date)tariffPeriodTo.getValue()))
					.setPosition((Integer)tariffPosition.getValue())
					.setComment(tariffComment.getText());

			// The id returned by contractTariffUpdate is stored on the bean. It is then copied,
			// together with the period, into data so copyMenuItem and changeMenuItem can read both
			// after the dialog closes.
			contractTariff.setId(ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class).contractTariffUpdate(contractTariff));

			data.setId(contractTariff.getId());
			data.setPeriod(contractTariff.getPeriod());
			// Tells the contract tree to update and refreshes the outer panel's table.
			EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
			ContractCommonTariff.this.performAction("refresh");
			return true;
		}


		// таблица параметров
		class ContractTariffMasterTableModel extends BGTableModel<RowData> {
			public ContractTariffMasterTableModel() {
				super(ContractTariffMasterTableModel.class.getName());
			}

			@Override
			protected void initColumns() {
				// Title and value columns read the RowData properties of the same names. getValue
				// below overrides the value column for dates and for the group.
				this.addColumn("Параметр", 150, 150, 150, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
				this.addColumn("Значение", -1, -1, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT());
			}

			@Override
			public Object getValue(RowData val, int column)
					throws Exception {
				// Dates are formatted as dd.MM.yyyy. The group id is shown as its title from
				// masterData; an id with no match shows as ??? [#id], so id 7 gives ??? [#7].
				String id = getIdentifier(column);
				if ("value".equals(id)) {
					if (val == tariffPeriodFrom || val == tariffPeriodTo) {
						return TimeUtils.format((Date)val.getValue(), "dd.MM.yyyy");
					} else if (val == tariffGroup) {
						return masterData.getTariffGroups().stream()
								.filter(a -> a.getId() == ((Integer) tariffGroup.getValue()).intValue())
								.findFirst()
								.map(a -> a.getTitle())
								.orElse("??? ["+"#"+ ((Integer) tariffGroup.getValue()).intValue()+"]");
					}
				}
				return super.getValue(val, column);
			}
		}


		/**
		 * Key and title are set once in the constructor. value is an untyped slot whose type
		 * depends on which row it is.
		 */
		public class RowData
		{
			private String key = null;
			private Object value = null;
			private String title = null;

			public RowData(String key, String title) {
				this.key = key;
				this.title = title;
			}

			public Object getValue() {
				return value;
			}

			public void setValue(Object value) {
				this.value = value;
			}

			public String getKey() {
				return key;
			}

			public String getTitle() {
				return title;
			}
		}
	}


	/**
	 * A second editor that works on a ContractTariff bean directly. It filters the plan list by
	 * tariff group or by module and by two checkboxes, and edits the plan, group, position, period
	 * and comment.
	 */
	public class ContractTariffDialog extends BGEditorDialog<ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff> {
		private BGTextArea tariffComment = new BGTextArea(7, 20);
		private JTextField tariffPosition = new JTextField(10);

		private JCheckBox showUsed = new JCheckBox("только используемые");
		private JCheckBox contractFilter = new JCheckBox("фильтр по договору");

		private BGUList<IdTitle> filterModules = new BGUList<>();
		private BGUList<IdTitle> filterTariffGroup = new BGUList<>();

		private BGUList<IdTitle> tariffPlans = new BGUList<>();
		private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<>();

		private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

		public ContractTariffDialog(String title, ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			// gridy++ places each label above its field in one column.
			int gridy = 0;
			final JPanel tariffParamPanel = new JPanel(new GridBagLayout());
			tariffParamPanel.add(new JLabel("Позиция:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			tariffParamPanel.add(tariffPosition, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));

			tariffParamPanel.add(new JLabel("Период:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			tariffParamPanel.add(periodPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));

			tariffParamPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			tariffParamPanel.add(new JScrollPane(tariffComment), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

			// Three columns side by side: the filters, the plan list with the group combo, and the
			// parameters.
			int gridx = 0;
			final JPanel tariffPanel = new JPanel(new GridBagLayout());
			tariffPanel.add(getTariffFilterPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			tariffPanel.add(getTariffListPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0, 1.0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			tariffPanel.add(tariffParamPanel, new GridBagConstraints(gridx++, 0, 1, 1, 0, 1.0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(tariffPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			tariffPosition.setHorizontalAlignment(SwingConstants.CENTER);
			// The position text comes from the bean's int position.
			tariffPosition.setText(String.valueOf(data.getPosition()));

			periodPanel.setPeriod(data.getPeriod());
			tariffComment.setText(data.getComment());

			// The combo is already filled, because getTariffListPanel ran during layout above. The
			// loop selects the bean's group and leaves the selection as it was when no item
			// matches.
			for (int index = 0; index < tariffGroup.getItemCount(); index++) {
				if (tariffGroup.getItemAt(index).getId() ==  data.getTariffGroupId()) {
					tariffGroup.setSelectedIndex(index);
					break;
				}
			}

			// First load of the plan list, now that every filter control exists.
			setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
		}

		private JPanel getTariffFilterPanel() {
			tariffPlans.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Toggling either checkbox reloads the plan list and keeps the bean's plan selected if
			// it is listed.
			final ChangeListener changeListener = e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
			// Both boxes are ticked before the listeners are attached, so setting them starts no
			// load.
			contractFilter.setSelected(true);
			showUsed.setSelected(true);
			showUsed.addChangeListener(changeListener);
			contractFilter.addChangeListener(changeListener);

			final JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.add(getFilterByGroup(), "по группе тарифов");
			tabbedPane.add(getFilterByModule(), "по модулю");

			final JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(new BGTitleBorder("Фильтр тарифов"));
			panel.add(tabbedPane, new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
			panel.add(showUsed, new GridBagConstraints(0, -1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(contractFilter, new GridBagConstraints(0, -1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getFilterByModule() {
			final List<IdTitle> listData = new ArrayList<>();
			// Entry -1 means any module. It is listed first and selected by default.
			listData.add(new IdTitle(-1, "Любой модуль"));

			tryCall(() -> {
				final ContractTariffService contractTariffService = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class, 0);
				listData.addAll(contractTariffService.contractTariffModuleList(data.getContractId()));
				filterModules.setData(listData);
			});

			filterModules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			filterModules.setSelectedIndex(0);
			// Each module selection change reloads the plan list.
			filterModules.addListSelectionListener(e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter));

			final JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			panel.add(BGSwingUtilites.wrapScrollPane(filterModules, 270, 150), new GridBagConstraints(
					0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getFilterByGroup() {
			filterTariffGroup.addListSelectionListener(e -> {
				// The group filter reloads only for events that have valueIsAdjusting set.
				if (e.getValueIsAdjusting()) {
					setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
				}
			});

			final JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			panel.add(BGSwingUtilites.wrapScrollPane(filterTariffGroup, 270, 150), new GridBagConstraints(
					0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getTariffListPanel() {
			tryCall(() -> {
				List<IdTitle> tariffGroups = new ArrayList<>();
				tariffGroups.addAll(ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
						.contractTariffGroupList(data.getContractId()).stream()
						.map(g -> new IdTitle(g.getId(), g.getTitle()))
						.toList());

				// The combo gets every group the service lists for the contract, including ids of
				// zero or less.
				tariffGroup.setData(tariffGroups);

				// оставить только группы с положительным id
				tariffGroups = new ArrayList<>(tariffGroups.stream().filter(a -> a.getId() > 0).toList());
				// Id 0 stands for all tariffs and is put at the top of the filter list.
				tariffGroups.add(0, new IdTitle(0, "<все тарифы>"));

				filterTariffGroup.setData(tariffGroups);
				if (!filterTariffGroup.getModel().isEmpty()) {
					// Selects the panel's default group in the filter, passing -1 as the last
					// argument.
					ClientUtils.setListSelection(filterTariffGroup, ContractCommonTariff.this.tariffGroupId, -1);
				}
			});

			final JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Тарифы:"), new GridBagConstraints(
					0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(tariffPlans, 500, 300), new GridBagConstraints(
					0, -1, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Группа тарифов:"), new GridBagConstraints(
					0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			panel.add(tariffGroup, new GridBagConstraints(
					0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}

		/**
		 * Sends the filter state to contractTariffListByParam: the module (-1 when none is
		 * selected), the group (-2 when none is selected) and both checkbox flags. It then
		 * reselects the given plan if the result contains it. The contract id comes from the panel
		 * context.
		 */
		private void setTariffList(final int tariffPlanId, final JCheckBox showUsed, final JCheckBox useFilter) {
			tryCall(() -> {
				final IdTitle idTitle = filterModules.getSelectedValue();
				final int moduleId = idTitle == null ? -1 : idTitle.getId();

				final int tariffGroupId = filterTariffGroup.optSelectedValue().map(a -> a.getId()).orElse(-2);
				final List<IdTitle> items = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
						.contractTariffListByParam(ContractCommonTariff.this.getContext().getContractId(), tariffPlanId, moduleId, showUsed.isSelected(), useFilter.isSelected(), tariffGroupId);
				tariffPlans.setData(items);

				for (IdTitle item : items) {
					if (item.getId() == tariffPlanId) {
						tariffPlans.setSelectedValue(item, true);
						break;
					}
				}
			});
		}

		@Override
		public boolean doApply() throws Exception {
			// A plan must be selected. The bean is filled from the form, saved, given the returned
			// id, the tree event is published and the table refreshed; the result of
			// tryCallBoolean becomes the apply result.
			final IdTitle idTitle = tariffPlans.getSelectedValue();
			if (idTitle == null) {
				ClientUtils.showErrorMessageDialog("Выберите тариф!");
				return false;
			}

			return tryCallBoolean(() -> {
				data.setTariffPlanId(idTitle.getId());
				data.setTariffGroupId(tariffGroup.getSelectedItem().getId());

				data.setPosition(Utils.parseInt(tariffPosition.getText(), 0));
				data.setPeriod(periodPanel.getPeriod());
				data.setComment(tariffComment.getText());

				data.setId(ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class).contractTariffUpdate(data));
				EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
				ContractCommonTariff.this.performAction("refresh");
			});
		}
	}


	/**
	 * Rows are ContractTariff beans. The plan and group columns are turned into titles through two
	 * directories.
	 */
	class ContractCommonTariffTableModel extends BGTableModel<ContractTariff>
	{
		private Directory<TariffGroup> tariffGroupDirectory = null;
		private Directory<TariffPlan> tariffPlanDirectory = null;

		public ContractCommonTariffTableModel()
		{
			super(ContractCommonTariff.class.getName());
			// Both directories are fetched once here and reused for every cell.
			ContractCommonTariff.this.tryCall(() -> {
				tariffPlanDirectory = getContext().getDirectory(TariffPlan.class);
				tariffGroupDirectory = getContext().getDirectory(TariffGroup.class);
			});
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			// Each column maps to a bean property by its identifier. title and tariffGroupId are
			// resolved in getValue.
			addColumn("ТП#ID", 0, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Поз.", 50, 50, 50, "position", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Наименование", 100, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Группа тарифов", 100, 150, -1, "tariffGroupId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Период действия", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(ContractTariff contractTariff, int column) throws Exception {
			final String identifier = getIdentifier(column);
			if ("title".equals(identifier)) {
				// A plan the directory does not know shows a placeholder instead of a title.
				final TariffPlan tariffPlan = tariffPlanDirectory.get(contractTariff.getTariffPlanId());
				return tariffPlan != null ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
			} else if ("tariffGroupId".equals(identifier)) {
				final int tariffGroupId = contractTariff.getTariffGroupId();
				// Group -1 means the default group and 0 means none is set. Other ids show their
				// directory title, or #id when the directory lacks them, so 12 gives #12.
				switch (tariffGroupId) {
					case -1: return "<по умолчанию>";
					case 0: return "<не установлена>";
					default:
						final TariffGroup tariffGroup = tariffGroupDirectory.get(tariffGroupId);
						return (tariffGroup == null ? "#" + tariffGroupId : tariffGroup.getTitle());
				}
			}
			return super.getValue(contractTariff, column);
		}
	}


	// контейнер для передачи данных и получения их из редактора тарифа.
	private static class IdPeriod {
		/**
		 * Holds the tariff to edit or copy from when the editor opens (0 for NEW), and the saved
		 * id afterwards. Only doApply fills the period.
		 */
		private int id;
		private Period period;

		IdPeriod(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public Period getPeriod() {
			return period;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setPeriod(Period period) {
			this.period = period;
		}
	}
}
