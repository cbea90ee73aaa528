/*
 * A Swing panel that lists a contract's tariff options in two tabs, current and history, and lets
 * the user activate, reactivate, deactivate or delete them through a TariffOptionService port
 * taken from the panel context. Each toolbar action reads the selected row, asks for confirmation
 * where needed, calls the service with the contract id from the context and then runs "refresh".
 * The refresh reloads both table models for the same moment. Activation opens a nested dialog with
 * an option combo, a mode combo that follows the chosen option, a period choice and a comment.
 * That dialog passes the shared standartActivation flag to a plugin extension panel, which can
 * veto the standard activation call or take it over.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

public class ContractTariffOptionEditor extends BGUPanel {
	
	/**
	 * Backs the table on the first tab; reactivate and deactivate read their selected row only
	 * from this model.
	 */
	private ContractTariffOptionTableModel model = new ContractTariffOptionTableModel();
	/**
	 * Backs the history tab; only option.delete reads from it, and only while that tab is showing.
	 */
	private ContractTariffOptionTableModel historyModel = new ContractTariffOptionTableModel();
	private JTabbedPane pane;
	/**
	 * Shared with the extension panel and its invokeBeforeAction; when it is false, doApply skips
	 * the service activation call but still publishes the tree event and refreshes.
	 */
	private AtomicBoolean standartActivation = new AtomicBoolean(true);
	/**
	 * Filled on first use by getTariffOptionService and reused afterwards.
	 */
	private TariffOptionService tariffOptionService = null;

	public ContractTariffOptionEditor() {
		try {
			// Build errors are shown in a dialog instead of being thrown, so the panel can still
			// be created in a partly built state.
			build();
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	@Override
	protected void jbInit() throws Exception {
		final BGUTable table = new BGUTable(model);
		// Single selection keeps getSelectedRow pointing at exactly one option for the toolbar
		// actions.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final BGDialogToolBar toolBar = new BGDialogToolBar();
		BGSwingUtilites.buildToolBar(toolBar, this);
		toolBar.compact();

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		pane = new JTabbedPane();
		// This tab must stay at index 0, because option.delete treats index 0 as the current list
		// and any other index as history.
		pane.add(panel, "Текущие");
		pane.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(new BGUTable(
				historyModel))), "История");

		JPanel productPanel = new JPanel(new BorderLayout());
		productPanel.add(toolBar, BorderLayout.NORTH);
		productPanel.add(pane, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(productPanel, BorderLayout.CENTER);
	}
	
	public int getContractId() {
		return getContext().getContractId();
	}
	
	/**
	 * The first call asks the context for the port and caches it; later calls return the cached
	 * instance.
	 */
	private TariffOptionService getTariffOptionService() {
		if (tariffOptionService == null) {
			tariffOptionService = getContext().getPort(TariffOptionService.class);
		}
		return tariffOptionService;
	}

	@Override
	protected void initActions() {		
		new BGActionRefresh(e -> {
			// A single timestamp is used for both calls, so the current list and the history are
			// taken as of the same moment.
			Date date = new Date();
			model.setData(getTariffOptionService().contractTariffOptionList(getContractId(), date));
			historyModel.setData(getTariffOptionService().contractTariffOptionHistory(getContractId(), date, false));
		})
			.setIcon(ClientUtils.getIcon("refresh"));
		
		new DefaultAction("activate", "Активировать тарифную опцию",
				ClientUtils.getIcon("fugue/present--plus")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// Null data means the dialog starts empty, for a new activation rather than an
				// edit.
				new TariffOptionEditor(
						"Активировать тарифную опцию", null).open();
			}
		};
		
		new DefaultAction("reactivate", "Реактивировать тарифную опцию",
				ClientUtils.getIcon("fugue/present--arrow")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				ContractTariffOption option = model.getSelectedRow();
				if (option == null) {
					ClientUtils.showErrorMessageDialog("Выберите опцию!");
				} else {
					// Reactivation needs both an end time and a deactivation time;
					// short-circuiting means the confirmation is only asked when both are set, and
					// otherwise the click does nothing and shows no message.
					if (option.getTimeTo() != null
							&& option.getDeactivatedTime() != null
							&& JOptionPane.showConfirmDialog(
									JOptionPane.getRootFrame(),
									"Вы действительно хотите реактивировать опцию?",
									"Реактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						try {
							getTariffOptionService()
									.contractTariffOptionReactivate(
											getContractId(),
											option.getId());
							performAction("refresh");
						} catch (BGException ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
				}
			}
		};
		
		new DefaultAction("deactivate", "Деактивировать тарифную опцию",
				ClientUtils.getIcon("fugue/present--minus")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				ContractTariffOption option = model.getSelectedRow();
				if (option == null) {
					ClientUtils.showErrorMessageDialog("Выберите опцию!");
				} else {
					// Only open-ended options, whose timeTo is null, can be deactivated; for any
					// other option the click is ignored without a message.
					if (option.getTimeTo() == null
							&& JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
									"Вы действительно хотите деактивировать опцию?",
									"Деактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						try {
							getTariffOptionService()
									.contractTariffOptionDeactivate(
											getContractId(),
											option.getId());
							performAction("refresh");
						} catch (BGException ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
				}
			}
		};
		
		new DefaultAction("option.delete", "Удалить тарифную опцию",
				ClientUtils.getIcon("item_delete")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				ContractTariffOption option;
				// The row is taken from whichever tab is visible: index 0 reads the current model,
				// and any other index reads the history model.
				if (pane.getSelectedIndex() == 0) {
					option = model.getSelectedRow();
				} else {
					option = historyModel.getSelectedRow();
				}
				if (option == null) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
							"Выберите опцию!", "Ошибка",
							JOptionPane.ERROR_MESSAGE);
				} else {
					if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
							"Вы действительно хотите удалить опцию?",
							"Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						
						try {
							getTariffOptionService()
									.contractTariffOptionDelete(
											getContractId(),
											option.getId(), false);
							performAction("refresh");
						} catch (BGException ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
				}
			}
		};
	}

	/**
	 * Both instances pass the same class name to the superclass, so anything it keys on that name
	 * is shared by the current and history tables.
	 */
	class ContractTariffOptionTableModel extends BGTableModel<ContractTariffOption> {

		public ContractTariffOptionTableModel() {
			super(ContractTariffOptionTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Название", -1, 150, -1, "optionTitle", false,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Комментарий", -1, 150, -1, "optionComment", false,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Время активации", 150, 150, 200, "timeFrom", false,
					DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("Время окончания", 150, 150, 200, "timeTo", false,
					DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("Стоимость активации", 180, 180, 180, "sum", true,
					DecimalTableCellRenderer.DEFAULT());
		}
	}

	class TariffOptionEditor extends BGEditorDialog<TariffOption> {
		private BGControlPanelPluginControls extensionPanel;
		private BGUComboBox<TariffOption> optionComboBox = new BGUComboBox<TariffOption>();
		private BGUComboBox<TariffOptionActivateMode> modeComboBox = new BGUComboBox<TariffOptionActivateMode>();

		private JRadioButton autoMode = new JRadioButton(
				"автоматически (задан в режиме активации)");
		private JRadioButton manualMode = new JRadioButton("пользовательский");
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
		private ButtonGroup buttonGroup = new ButtonGroup();
		private BGTextArea comment = new BGTextArea(3, 40);

		public TariffOptionEditor(String title, TariffOption data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			// Fires on either radio button and enables the period panel only while the "manual"
			// command is selected.
			ActionListener actionListener = e -> {
				period.setEnabled("manual".equals(buttonGroup
						.getSelection().getActionCommand()));
			};

			autoMode.setActionCommand("auto");
			// Auto is the default, which is why the period panel starts disabled below.
			autoMode.setSelected(true);
			autoMode.addActionListener(actionListener);
			buttonGroup.add(autoMode);

			manualMode.setActionCommand("manual");
			manualMode.addActionListener(actionListener);
			buttonGroup.add(manualMode);

			period.setEnabled(false);

			panel.add(
					new JLabel("Опция:"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0),
							0, 0));

			panel.add(
					optionComboBox,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			panel.add(
					new JLabel("Режим активации:"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(10, 5, 0, 0),
							0, 0));

			panel.add(
					modeComboBox,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			panel.add(
					new JLabel("Период:"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(10, 5, 0, 0),
							0, 0));

			panel.add(
					autoMode,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			panel.add(
					manualMode,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			panel.add(
					period,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			panel.add(
					new JLabel("Комментарий:"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0),
							0, 0));

			panel.add(
					BGSwingUtilites.wrapScrollPane(comment, 500, 60),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0,
									0), 0, 0));

			try {
				// The extension panel gets the form panel, the mode combo, the contract id, the
				// shared activation flag, and references to the radio group and the period panel,
				// so it can read or change them.
				extensionPanel = new BGControlPanelPluginControls(
						ContractTariffOptionEditor.class.getName(), panel,
						modeComboBox, getContractId(),
						standartActivation, new AtomicReference<>(
								buttonGroup), new AtomicReference<>(period));

				panel.add(
						extensionPanel,
						new GridBagConstraints(0, GridBagConstraints.RELATIVE,
								1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE,
								new Insets(5, 5, 0, 0), 0, 0));

				// Options are reordered so the enabled ones come first, then a separator built
				// with only the title "-----", then the disabled ones; for example, [A on, B off,
				// C on] becomes [A, C, -----, B].
				List<TariffOption> list = getTariffOptionService().tariffOptionListAvailable(getContractId(), null, null, false, false);
				List<TariffOption> result = new ArrayList<>();
				list.forEach(option -> {
					if (option.isEnable()) {
						result.add(option);
					}
				});
				result.add(TariffOption.builder().setTitle("-----").build());
				list.forEach(option -> {
					if (!option.isEnable()) {
						result.add(option);
					}
				});

				optionComboBox.setData(result);
				// Loaded explicitly here because the combo listeners are only added after this
				// block, so setData above does not reach reloadModeCombo through them.
				reloadModeCombo();
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}

			optionComboBox.addActionListener(e -> reloadModeCombo());

			// Only SELECTED events pass, so the extension reloads once per mode change and not
			// again for the matching DESELECTED event.
			modeComboBox.addItemListener(e -> {
				if (extensionPanel != null) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						extensionPanel.invokeSetData();
					}
				}
			});
		}

		@Override
		public boolean doApply() throws Exception {
			TariffOption option = optionComboBox.getSelectedItem();
			TariffOptionActivateMode mode = modeComboBox.getSelectedItem();
			if (option != null && mode != null) {
				try {
					// With no extension the standard path always runs; otherwise
					// invokeBeforeAction decides, and may clear standartActivation to take over
					// the activation itself.
					if (extensionPanel == null
							|| extensionPanel
									.invokeBeforeAction(standartActivation)) {
						if (standartActivation.get()) {
							// Auto mode sends a null period; manual mode sends whatever the period
							// panel holds.
							Period optionPeriod = "auto"
									.equals(buttonGroup.getSelection()
											.getActionCommand()) ? null
									: period.getPeriod();
							ContractTariffOptionData optionActivate = new ContractTariffOptionData();
							optionActivate.setContractId(getContractId());
							optionActivate.setOptionId(option.getId());
							optionActivate.setModeId(mode.getId());
							optionActivate.setPeriod(optionPeriod);
							optionActivate.setComment(comment.getText());
							getTariffOptionService().contractTariffOptionActivate(optionActivate);
						}

						// Runs whether or not the standard call was made, so an activation handled
						// by the extension still updates the contract tree and reloads the tables.
						EventBus.publish(new UpdateContractTreeEvent(0,
								getContractId()));
						performAction("refresh");
						return true;
					}
				} catch (Exception e) {
					ClientUtils.showErrorMessageDialog(e);
					return false;
				}

				// True is returned on every other path, including a missing selection, so only a
				// failed activation holds the dialog back.
				return true;
			} else {
				// The error is shown, but returning true here lets the dialog handle this the same
				// as success.
				ClientUtils
						.showErrorMessageDialog("Выберите опцию и режим активации!");
				return true;
			}
		}

		/**
		 * Gives outside code access to the mode combo that the extension panel also drives.
		 */
		public BGUComboBox<TariffOptionActivateMode> getTariffOptionModeComboBox() {
			return modeComboBox;
		}

		/**
		 * When no option is selected, the mode combo keeps its previous data, but the extension is
		 * still told to reload.
		 */
		private void reloadModeCombo() {
			TariffOption option = optionComboBox.getSelectedItem();
			if (option != null) {
				modeComboBox.setData(option.getActivateModeList());
			}
			if (extensionPanel != null) {
				extensionPanel.invokeSetData();
			}
		}
	}
}
