/*
 * Shows the scripts bound to the current contract in a single-selection table and lets the user
 * add, edit and delete them through a modal editor. The refresh action loads the list from the
 * contract script web service by the context's contract id. New and edit open ScriptEditorDialog,
 * and delete calls the service and then reruns refresh. The dialog fills its script list from the
 * event script service and checks the chosen script and start date. It then writes its fields into
 * its ContractScript, saves it, reloads the table and posts an event on the bus so the contract
 * tree updates.
 */
package ru.seltevo.bgbilling.kernel.contract.script.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractScriptPanel extends BGUPanel {

	/**
	 * Created lazily by getTableModel; every access goes through that method, so jbInit and all
	 * the actions share one model instance.
	 */
	private ScriptTableModel tableModel = null;
	/**
	 * Holders for the web service proxies; the actions and the dialog obtain the proxy through
	 * get() at the moment of each call.
	 */
	private WebServiceHolder<EventScriptService> eventScriptService = new WebServiceHolder<>(EventScriptService.class);
	private WebServiceHolder<ContractScriptService> contractScriptService =
			new WebServiceHolder<>(ContractScriptService.class);

	@Override
	protected void jbInit() throws Exception {
		final BGUTable table = new BGUTable(getTableModel());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		BGSwingUtilites.handleEdit(table, this, "edit");

		setLayout(new GridBagLayout());
		add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	private ScriptTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new ScriptTableModel(ScriptTableModel.class.getName());
		}

		return tableModel;
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((ActionEvent event) -> {
			// The whole table content is replaced by the service result for the context's contract
			// id; nothing is merged with the old rows.
			getTableModel().setData(contractScriptService.get().contractScriptList(getContext().getContractId()));
		});

		new BGActionNew((ActionEvent event) -> {
			// A fresh ContractScript has id 0, which the dialog treats as new: the period starts
			// today and the comment is empty.
			new ScriptEditorDialog("Добавление скрипта", new ContractScript()).open();
		});

		new AbstractBGUPanel.BGActionEdit((ActionEvent event) -> {
			showEditDialog(getTableModel(), ScriptEditorDialog.class, "Редактирование скрипта");
		});

		new AbstractBGUPanel.BGActionDelete((ActionEvent event) -> {
			getTableModel().optSelectedRow().ifPresentOrElse(contractScript -> {
				int idInt = contractScript.getId();
				// Rows with id 0 or below are never deleted, and because of the short-circuit no
				// confirmation is asked for them; for a positive id the user must confirm first.
				if (idInt > 0 && ClientUtils.confirmDelete("скрипт")) {
					tryCall(() -> contractScriptService.get().contractScriptDelete(idInt));
					// The reload runs after the delete call whatever tryCall did with it, so the
					// table is read back from the server either way.
					performAction("refresh");
				}
			}, () -> {
				// ifPresentOrElse runs this branch only when no row is selected.
				ClientUtils.showErrorMessageDialog("Выберите скрипт для удаления");
			});
		});
	}

	/**
	 * Table model for ContractScript rows, with an id column placed ahead of the script, period
	 * and comment columns.
	 */
	class ScriptTableModel extends BGTableModel<ContractScript> {

		public ScriptTableModel(String name) {
			super(name);
		}

		@Override
		protected void initColumns() {
			addColumnId();
			addColumn("Скрипт", 300, 400, 500, "script", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Период", 250, 250, 250, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Комментарий", 250, 250, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}

	/**
	 * Editor for one ContractScript held in the inherited data field: doDialogPanel fills the
	 * widgets from it, and doApply writes them back and saves.
	 */
	public class ScriptEditorDialog extends BGEditorDialog<ContractScript> {

		/**
		 * Stays null until the service call in doDialogPanel returns.
		 */
		private List<IdTitle> scriptItems = null;
		private BGTextArea comment = new BGTextArea(6, 10);
		private BGUList<IdTitle> scriptList = new BGUList<>();
		private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

		public ScriptEditorDialog(String title, ContractScript data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			panel.add(getLeftPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			panel.add(getRightPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

			tryCall(() -> {
				scriptItems = eventScriptService.get().getScriptList();
			});

			scriptList.setData(scriptItems);
			// Preselects the list entry whose id equals the record's script id; a new record
			// carries scriptId 0.
			ClientUtils.setListSelection(scriptList, data.getScriptId(), -1);

			// new entries start today and have an empty comment
			periodPanel.setPeriod((data.getId() < 1) ? new Period(LocalDate.now(), null) : data.getPeriod());
			comment.setText((data.getId() < 1) ? "" : data.getComment());
		}

		private JPanel getLeftPanel() {
			// Only one script can be chosen, which matches doApply reading a single
			// getSelectedValue.
			scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Скрипт:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(scriptList, 400, 200), new GridBagConstraints(0,
					GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getRightPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(periodPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

			panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
			panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
			return panel;
		}

		@Override
		public boolean doApply() throws Exception {
			// Checks run in order: first a script must be selected, then a start date must be set.
			// Returning false leaves the record untouched, because data is written only inside the
			// call below.
			IdTitle scriptItem = scriptList.getSelectedValue();
			if (scriptItem == null) {
				ClientUtils.showErrorMessageDialog("Не указан скрипт!");
				return false;
			}

			Period period = periodPanel.getPeriod();
			// Only the start date is required; a null end date is accepted, which lets the default
			// period for new records (today, open end) pass.
			if (period.getDateFrom() == null) {
				ClientUtils.showErrorMessageDialog("Не указана начальная дата периода!");
				return false;
			}

			return tryCallBoolean(() -> {
				// The contract id is taken from the panel's context at save time, so the same code
				// serves new and existing records.
				data.setContractId(ContractScriptPanel.this.getContext().getContractId());
				data.setScriptId(scriptItem.getId());
				data.setPeriod(period);
				data.setComment(comment.getText());
				// New records (id below 1) and edited ones both go through this one update call.
				contractScriptService.get().contractScriptUpdate(data);

				// After a save the table is reloaded and an UpdateContractTreeEvent with the
				// module and contract ids is published on the EventBus for other listeners.
				ContractScriptPanel.this.performAction("refresh");
				EventBus.publish(new UpdateContractTreeEvent(ContractScriptPanel.this.getContext().getModuleId(),
						ContractScriptPanel.this.getContext().getContractId()));
			});

		}
	}
}
