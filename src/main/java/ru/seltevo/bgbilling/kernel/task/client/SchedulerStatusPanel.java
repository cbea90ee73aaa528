/*
 * Shows the scheduler's state in two stacked tables: periodic tasks that are running, above the
 * queue of heavy tasks. jbInit builds both panels, and the panel builders create the table models
 * that the refresh and delete actions later fill and read. Refresh reloads both lists from the
 * scheduler service. Delete removes the selected heavy task after a confirmation and then re-runs
 * refresh. The service port is fetched lazily and cached in a field.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class SchedulerStatusPanel extends BGUPanel {

	/**
	 * Stays null until the first getSchedulerService call, which stores the port here for reuse.
	 */
	private SchedulerService schedulerService = null;

	/**
	 * Both models are assigned only inside the panel builders called from jbInit, and stay null
	 * until then.
	 */
	private RunningTaskTableModel tableHardTasksModel;
	private PeriodicTaskTableModel tablePeriodicTasksModel;

	public SchedulerStatusPanel(ClientContext clientContext) {
		super(clientContext);
	}

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		// Both panels use weighty 0.5, so they split the vertical space evenly, while weightx 1
		// with BOTH fill stretches each to full width.
		add(getPeriodicTasksPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(getHardTasksPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void initActions() {
		// Each refresh makes one service call per table and replaces that table's rows with the
		// returned list.
		new BGActionRefresh(e -> {
			tableHardTasksModel.setData(getSchedulerService().getRunningTaskList());
			tablePeriodicTasksModel.setData(getSchedulerService().getPeriodicTaskList());
		});
		new BGActionDelete(e -> {
			// Only the heavy-task table is read here, so a row selected in the periodic table is
			// ignored.
			RunningTask selectedTask = tableHardTasksModel.getSelectedRow();
			if (selectedTask != null) {
				if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить задачу из очереди?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					getSchedulerService().deleteCurrentRunTask(selectedTask.getId());
					// Runs only after a YES answer; it reloads both tables so the deleted task
					// disappears from the queue view.
					performAction("refresh");
				}
			} else {
				// Without a selected row, no service call is made and only this error dialog is
				// shown.
				ClientUtils.showErrorMessageDialog("Выберите задачу из очереди тяжелых задач!");
			}
		});
	}

	/**
	 * Asks the context for the port on first use; later calls return the cached instance.
	 */
	private SchedulerService getSchedulerService() {
		if (schedulerService == null) {
			schedulerService = getContext().getPort(SchedulerService.class);
		}

		return schedulerService;
	}

	private JPanel getPeriodicTasksPanel() {
		// The model id is the fully qualified name of the model class.
		tablePeriodicTasksModel = new PeriodicTaskTableModel(PeriodicTaskTableModel.class.getName());
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Выполняемые периодические задачи"));
		panel.add(new JScrollPane(new BGUTable(tablePeriodicTasksModel)), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}

	private JPanel getHardTasksPanel() {
		tableHardTasksModel = new RunningTaskTableModel(RunningTaskTableModel.class.getName());
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Очередь тяжелых задач"));
		panel.add(new JScrollPane(new BGUTable(tableHardTasksModel)), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}

	static class RunningTaskTableModel extends BGTableModel<RunningTask> {

		public RunningTaskTableModel(String id) {
			super(id);
		}

		@Override
		protected void initColumns() {
			addColumn("№", 50, 50, 50, "id", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Статус", 200, 200, 200, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Время запуска", 200, 200, 200, "startTime", true, HorizontalAlignmentTableCellRenderer.CENTER());
		}

		@Override
		public Object getValue(RunningTask val, int col) throws Exception {
			// Column 3 is the fourth column added, startTime; a present start time is shown as a
			// full date, and a null one falls back to the default column value.
			if (col == 3 && val.getStartTime() != null) {
				return TimeUtils.formatFullDate(val.getStartTime());
			} else {
				return super.getValue(val, col);
			}
		}
	}

	static class PeriodicTaskTableModel extends BGTableModel<PeriodicTask> {

		public PeriodicTaskTableModel(String id) {
			super(id);
		}

		@Override
		protected void initColumns() {
			addColumn("№", 50, 50, 50, "id", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Количество", 100, 150, 200, "amount", true, DecimalTableCellRenderer.INTEGER());
		}
	}
}
