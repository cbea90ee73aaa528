/*
 * A Swing panel that lists scheduler tasks from SchedulerService, filters them by module and
 * status, and expands each batch task into a header row followed by one row per dependent task.
 * jbInit builds the layout, loads the module list and runs the "refresh" action. Refresh stores
 * the full task list in lightweightTaskDatas and calls doFilter, which rebuilds the table rows
 * from that cached list; changing a filter combo only reruns doFilter and makes no server call.
 * TaskTableModel turns each row into column values and TitleTableCellRenderer indents and styles
 * titles, while the actions edit, delete, run or toggle the selected rows and then refresh.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Панель со справочником заданий планировщика.
 */
public class SchedulerTaskPanel extends BGUPanel {

    /**
     * Command keys shared by the popup menu items and the DefaultAction registrations in
     * initActions, so both sides must use the same strings.
     */
    private static final String RUN_NOW_ACTION = "task.runnow";
    private static final String DISABLE_ENABLE_TASK_ACTION = "task.disableEnable";

    private static final long serialVersionUID = 1L;

    /**
     * Item ids come from statusItems: -1 means any status, 0 means disabled and 1 means enabled.
     */
    private BGUComboBox<IdTitle> filterStatusComboBox = new BGUComboBox<>();
    /**
     * Keys are module ids, with plugin ids prefixed by "p"; doFilter splits them back into a
     * plugin flag and a number.
     */
    private BGUComboBox<KeyValue> filterModuleComboBox = new BGUComboBox<>();

    private TaskTableModel taskTableModel;
    private BGUTable taskTable;

    /**
     * Unfiltered task list from the last refresh; doFilter reads it directly, so it stays null
     * until refresh has run at least once.
     */
    private List<LightweightTaskData> lightweightTaskDatas;

    private JLabel statusLabel = new JLabel();
    private SchedulerService schedulerService;

    /**
     * Module list as the server returned it; the combo receives a copy in which "-1" entries are
     * replaced by separators.
     */
    protected List<KeyValue> modules;
    /**
     * Priority values mapped to titles for the table; getPriorityTitle falls back to the entry at
     * index 1 for any value not listed here.
     */
    protected List<IdTitle> priorityItems = Arrays.asList(
            new IdTitle(1, "минимальный"),
            new IdTitle(5, "нормальный"),
            new IdTitle(10, "максимальный")
    );
    /**
     * Index 2 (id 1, enabled) is selected by default in getFilterPanel.
     */
    protected List<IdTitle> statusItems = Arrays.asList(
            new IdTitle(-1, "------"),
            new IdTitle(0, "выключена"),
            new IdTitle(1, "включена")
    );

    public SchedulerTaskPanel(ClientContext ctx) {
        super(ctx);
    }

    @Override
    protected void jbInit() throws Exception {
        // The top row stretches only horizontally, while the table row takes all the extra height
        // through its weighty of 1.0.
        this.setLayout(new GridBagLayout());

        this.add(getTopPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.add(getTablePanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Each time the panel gains focus, the task list and the queue counter are reloaded from
        // the server.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                performAction("refresh");
            }
        });

        // The module combo must hold items before refresh runs, because doFilter reads the key of
        // its selected item.
        setData();
        performAction("refresh");
    }

    private JPanel getTopPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // The filter panel gets all the extra width (weightx 1.0), so the status panel keeps its
        // preferred width at the right.
        panel.add(getFilterPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(getStatusPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getFilterPanel() {

        // Filtering works on the cached list only, so switching modules does not contact the
        // server.
        filterModuleComboBox.addActionListener(e -> {
            doFilter();
        });

        filterStatusComboBox.setData(statusItems);
        // The default is set before the listener below is attached, so it does not start a filter
        // pass before any tasks are loaded.
        filterStatusComboBox.setSelectedIndex(2); // включены
        filterStatusComboBox.addActionListener(e -> {
            doFilter();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Фильтр"));
        panel.add(new JLabel("Модуль: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 3, 0), 0, 0));
        panel.add(filterModuleComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        panel.add(new JLabel("Статус: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 3, 0), 0, 0));
        // The weightx of 1.0 on the last cell absorbs the spare width and keeps the labels and
        // combos packed to the left.
        panel.add(filterStatusComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));

        return panel;
    }

    private JPanel getStatusPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Статус планировщика"));
        panel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
        return panel;
    }

    private JPanel getTablePanel() {
        taskTableModel = new TaskTableModel();
        taskTable = new BGUTable(taskTableModel);
        taskTable.setAutoRowHeight(true);
        taskTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        taskTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click opens the editor for the selected row, the same as the edit
                // action.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    performAction("edit");
                }
                // The popup appears only when the right-clicked row is already part of the
                // selection, so its actions apply to the rows the user has highlighted.
                if (e.getButton() == MouseEvent.BUTTON3 && taskTableModel.isInSelectedRowIndex(taskTable.rowAtPoint(e.getPoint()))) {
                    showPopup(e.getX(), e.getY());
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(taskTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    private void showPopup(int x, int y) {

        JPopupMenu popup = new JPopupMenu();

        // "Run now" is offered only for a single selected row, because its action reads one row
        // through getSelectedRow; enable/disable is offered for any selection size.
        if (taskTable.getSelectedRowCount() == 1) {
            JMenuItem runNowItem = new JMenuItem("Выполнить сейчас");
            runNowItem.addActionListener(e -> performAction(RUN_NOW_ACTION));
            popup.add(runNowItem);
        }

        JMenuItem enableDisableItem = new JMenuItem("Включить/Выключить задачу");
        enableDisableItem.addActionListener(e -> performAction(DISABLE_ENABLE_TASK_ACTION));
        popup.add(enableDisableItem);

        popup.show(taskTable, x, y);
    }

    private void setData() throws Exception {
        // Separators are substituted only in the list handed to the combo; the modules field keeps
        // the original entries.
        modules = getSchedulerService().getModuleAndPluginList();
        filterModuleComboBox.setData(
                modules.stream()
                        .map(module -> "-1".equals(module.getKey()) ? BGUComboBox.SEPARATOR2 : module)
                        .toList()
        );
    }

    /**
     * The service port is looked up on first use and reused on later calls.
     */
    protected SchedulerService getSchedulerService() {
        if (schedulerService == null) {
            schedulerService = getContext().getPort(SchedulerService.class);
        }
        return schedulerService;
    }

    private void doFilter() {
        // Key "p12" gives isPlugin true and id 12, while key "3" gives a module with id 3.
        String filterValue = filterModuleComboBox.getSelectedItem().getKey();
        boolean isPlugin = filterValue.startsWith("p");
        int id = Utils.parseInt(isPlugin ? filterValue.substring(1) : filterValue);
        int filterStatusId = filterStatusComboBox.getSelectedItem().getId();

        List<TaskTableRow> rows = new ArrayList<>();
        lightweightTaskDatas.forEach(t -> {
            // Module match: id -2 keeps every task. A plain task (moduleId above -2) must match
            // both the plugin flag and the id. A batch (moduleId -2) matches if any dependent
            // does; for example, filter "p7" keeps a batch whose second dependent is plugin 7.
            boolean addModule = id == -2;
            addModule = addModule || t.getModuleId() > -2 && t.isPlugin() == isPlugin && t.getModuleId() == id;
            addModule = addModule || t.getModuleId() == -2 && t.getDependentTasks().stream().anyMatch(dt -> dt.isPlugin() == isPlugin && dt.getModuleId() == id);

            // Status match: -1 keeps everything, a plain task compares its own status, and a batch
            // matches when its own status or any dependent's status equals the filter id.
            boolean addStatus = filterStatusId == -1;
            addStatus = addStatus || t.getModuleId() > -2 && t.getTaskStatus().getStatus() == filterStatusId;
            addStatus = addStatus || t.getModuleId() == -2 && (t.getTaskStatus().getStatus() == filterStatusId || t.getDependentTasks().stream().anyMatch(dt -> dt.getTaskStatus().getStatus() == filterStatusId));

            // A matching batch contributes its header row plus a row for every dependent,
            // including dependents that did not match; a batch with 3 dependents therefore yields
            // 4 rows.
            if (addModule && addStatus) {
                List<DependentTask> dependentTasks = t.getDependentTasks();
                // isBatch depends on a non-empty dependent list, not on moduleId, so a task whose
                // dependent list is null or empty produces a single row.
                boolean isBatch = dependentTasks != null && dependentTasks.size() > 0;
                TaskTableRow row = new TaskTableRow();
                row.lightweightTaskData = t;
                row.isBatch = isBatch;
                rows.add(row);
                if (isBatch) {
                    for (int i = 0; i < dependentTasks.size(); i++) {
                        row = new TaskTableRow();
                        row.lightweightTaskData = t;
                        row.isBatch = isBatch;
                        row.dependentTask = dependentTasks.get(i);
                        rows.add(row);
                    }
                }
            }
        });
        // Replaces all rows in the model with the freshly filtered set.
        taskTableModel.setData(rows);
    }

    @Override
    protected void initActions() {

        new BGActionRefresh(e -> {
            // Reloads every task, reapplies the current filters, then asks for the number of
            // queued heavy tasks to show in the status label.
            lightweightTaskDatas = getSchedulerService().getSchedulerTasks(null);
            doFilter();
            int runTaskCount = getSchedulerService().getActiveTaskCount();
            statusLabel.setText("В очереди " + runTaskCount + " \"тяжелых\" задач");
        });

        new BGActionNew(e -> {
            new TaskEditor("Добавление нового задания", new LightweightTaskData(), this).open();
        });

        new BGActionEdit(e -> {
            // Both the header row and a dependent row open the editor on the parent task data, so
            // a dependent is always edited as part of its whole task.
            taskTableModel.optSelectedRow()
                    .ifPresentOrElse(
                            task -> {
                                new TaskEditor("Редактор задания", task.lightweightTaskData, this).open();
                            },
                            () -> {
                                ClientUtils.showErrorMessageDialog("Выберите задание!");
                            }
                    );
        });

        new BGActionDelete(e -> {
            // The delete call uses the parent task id, so confirming on a dependent row deletes
            // the whole batch it belongs to.
            TaskTableRow selectedTask = taskTableModel.getSelectedRow();
            if (selectedTask != null) {
                int res = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить задачу планировщика?", "Подтверждение удаления", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this check accepts
                // the Yes button of the YES_NO dialog.
                if (res == JOptionPane.OK_OPTION) {
                    getSchedulerService().deleteTask(selectedTask.lightweightTaskData.getId());
                    performAction("refresh");
                }
            } else {
                ClientUtils.showErrorMessageDialog("Выберите задачу!");
            }
        });

        new DefaultAction(RUN_NOW_ACTION, "Выполнить сейчас") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // A selected row is expected here; the popup offers this action only when exactly
                // one row is selected.
                TaskTableRow selectedTask = taskTableModel.getSelectedRow();
                DependentTask selectedDependentTask = selectedTask.dependentTask;
                LightweightTaskData selectedLightweightTaskData = selectedTask.lightweightTaskData;

                if (selectedTask.dependentTask != null) {
                    // For a dependent row, the parent is cloned and its dependent list is cut down
                    // to the chosen dependent before immediateRunOneTask is called. The clone
                    // keeps the table's own parent object unchanged.
                    LightweightTaskData taskData = selectedLightweightTaskData.clone();
                    taskData.getDependentTasks().clear();
                    taskData.getDependentTasks().add(selectedDependentTask);
                    getSchedulerService().immediateRunOneTask(taskData.getDependentTasks().size() > 0 ? taskData : null);
                } else if (selectedDependentTask == null && selectedLightweightTaskData != null && Utils.notEmptyCollection(selectedLightweightTaskData.getDependentTasks())) {
                    getSchedulerService().immediateRun(selectedLightweightTaskData);
                } else {
                    getSchedulerService().immediateRun(selectedLightweightTaskData);
                }
            }
        };

        new DefaultAction(DISABLE_ENABLE_TASK_ACTION, "Включить/Выключить задачу") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                List<TaskTableRow> selectedTasks = taskTableModel.getSelectedRows();
                if (selectedTasks != null && selectedTasks.size() > 0) {
                    for (TaskTableRow task : selectedTasks) {
                        // A dependent row toggles only that dependent's status, while a header or
                        // plain row toggles the parent's status. ENABLE becomes DISABLE, and any
                        // other value becomes ENABLE.
                        if (task.isBatch && task.dependentTask != null) {
                            task.dependentTask.setTaskStatus(task.dependentTask.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
                        } else {
                            task.lightweightTaskData.setTaskStatus(task.lightweightTaskData.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
                        }
                        // The whole parent is sent once per selected row. Rows of the same batch
                        // share one parent object, so each later send already carries the earlier
                        // toggles.
                        getSchedulerService().updateTask(task.lightweightTaskData);
                    }
                    // The reload replaces the locally modified objects with the server's state.
                    performAction("refresh");
                } else {
                    ClientUtils.showErrorMessageDialog("Выберите задачу!");
                }
            }
        };
    }

    /**
     * One table line: a plain task (isBatch false), a batch header (isBatch true, dependentTask
     * null) or a dependent (dependentTask set, lightweightTaskData pointing at its parent).
     */
    class TaskTableRow {
        boolean isBatch = false;
        LightweightTaskData lightweightTaskData;
        DependentTask dependentTask;
    }

    class TaskTableModel extends BGTableModel<TaskTableRow> {

        public TaskTableModel() {
            super(TaskTableModel.class.getName());
        }

        /**
         * Compares a view row index against the table's selected view indices; rowAtPoint returns
         * -1 outside the rows, and that value never matches.
         */
        public boolean isInSelectedRowIndex(int rowAtPoint) {
            int[] indices = table.getSelectedRows();
            for (int index = 0; index < indices.length; index++) {
                if (indices[index] == rowAtPoint)
                    return true;
            }
            return false;
        }

        @Override
        protected void initColumns() {
            // Each identifier string passed here must match a case in getValue; any identifier
            // without a case falls through to super.getValue.
            addColumn("№", 40, 50, 60, "id", false, DecimalTableCellRenderer.INTEGER());
            addColumn("Модуль", -1, 150, 150, "moduleName", false);
            addColumn("Название задачи", 150, 200, -1, "title", false, new TitleTableCellRenderer());
            addColumn("Комментарий", 50, 100, -1, "comment");
            addColumn("Период", 160, 170, 180, "periodString", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", -1, 110, 110, "taskStatus", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Приоритет", -1, 120, 120, "priorityTitle", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Время запуска", -1, -1, -1, "start");
        }

        @Override
        public Object getValue(TaskTableRow val, int column) throws Exception {
            String identifier = getIdentifier(column);
            // Plain rows and batch headers count as main rows; id, period and start time are left
            // blank on dependent rows so that they read as children of the header.
            boolean isMainRow = !val.isBatch || (val.isBatch && val.dependentTask == null);

            switch (identifier) {
                case "id":
                    return isMainRow ? val.lightweightTaskData.getId() : "";
                case "title":
                    // A batch header (moduleId -2 with no dependent on the row) shows a count
                    // label; with 3 dependents it reads "Пакетное задание (Задач: 3)".
                    return val.dependentTask == null && val.lightweightTaskData.getModuleId() == -2
                            ? "Пакетное задание (Задач: " + val.lightweightTaskData.getDependentTasks().size() + ")"
                            : (val.dependentTask == null
                            ? val.lightweightTaskData.getTitle()
                            : val.dependentTask.getTitle());
                case "periodString":
                    return isMainRow ? TimeUtils.formatPeriod(val.lightweightTaskData.getPeriod()) : "";
                case "comment":
                    // Comment, module, status and priority are taken from the dependent when the
                    // row has one, and from the parent task otherwise.
                    return val.dependentTask != null ? val.dependentTask.getComment() : val.lightweightTaskData.getComment();
                case "moduleName":
                    return getModuleName(val);
                case "taskStatus":
                    return getStatusTitle(val);
                case "priorityTitle":
                    return getPriorityTitle(val);
                case "start":
                    return isMainRow ? start(val.lightweightTaskData) : "";
                default:
                    return super.getValue(val, column);
            }
        }

        private String getModuleName(TaskTableRow val) {
            String moduleName = val.dependentTask != null ? val.dependentTask.getModuleName() : val.lightweightTaskData.getModuleName();
            return moduleName != null ? moduleName : "";
        }

        private String getStatusTitle(TaskTableRow val) {
            TaskStatus taskStatus = val.dependentTask != null ? val.dependentTask.getTaskStatus() : val.lightweightTaskData.getTaskStatus();
            return taskStatus != null ? taskStatus.getStatusTitle() : "";
        }

        private String getPriorityTitle(TaskTableRow val) {
            int priority = val.dependentTask != null ? val.dependentTask.getPriority() : val.lightweightTaskData.getPriority();
            // A dependent priority of 0 falls back to the parent's priority, so a dependent with 0
            // under a parent with 10 shows "максимальный"; an unlisted value such as 3 shows
            // "нормальный".
            if (priority == 0) {
                priority = val.lightweightTaskData.getPriority();
            }

            for (IdTitle idTitle: priorityItems) {
                if (idTitle.getId() == priority) {
                    return idTitle.getTitle();
                }
            }

            return priorityItems.get(1).getTitle();
        }

        /**
         * Builds a schedule description from month, day of month, weekday, hour and minute,
         * skipping each part that unpacks to "*"; when every part is "*" the result is "Каждую
         * минуту".
         */
        private String start(LightweightTaskData val) {
            String result = null;
            result = getTimeString(result, "Месяц", Utils.unpackValues(val.getMonth(), 1));
            result = getTimeString(result, "Дни месяца", Utils.unpackValues(val.getDay(), 1));
            result = getTimeString(result, "Дни недели", Utils.unpackValues(val.getDayOfWeek(), 1));
            result = getTimeString(result, "Часы", Utils.unpackValues(val.getHour(), 0));
            result = getTimeString(result, "Минуты", Utils.unpackValues(val.getMin(), 0));
            if (result == null) {
                result = "Каждую минуту";
            }
            return result;
        }

        private String getTimeString(String accumulated, String title, String val) {
            // With accumulated "Часы: 3" and minutes "15", the result is "Часы: 3; Минуты: 15"; a
            // value of "*" returns accumulated unchanged.
            String result = "*".equals(val) ? null : title + ": " + val;
            return result == null ? accumulated : (accumulated == null ? result : (accumulated + "; " + result));
        }
    }

    public class TitleTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * The three fonts are derived once in the constructor instead of on every paint.
         */
        private Font normal = null;
        private Font packet = null;
        private Font old = null;

        public TitleTableCellRenderer() {
            old = getFont().deriveFont(Font.PLAIN);
            // The bold font for batch headers and the italic font are both 5% larger than the
            // plain base font.
            packet = old.deriveFont(Font.BOLD).deriveFont(old.getSize2D() * 1.05f);
            normal = old.deriveFont(Font.ITALIC).deriveFont(old.getSize2D() * 1.05f);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {

            TaskTableModel tableModel = (TaskTableModel) table.getModel();
            // The view row is converted to a model index so that the right row object is found
            // when the table is sorted.
            TaskTableRow tableRow = tableModel.getRows().get(table.convertRowIndexToModel(row));

            // The default rendering runs first, and the border and font set below override it.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Dependent rows are indented by 20 pixels against 3 for other rows, so they appear
            // nested under their header.
            int left = tableRow.isBatch && tableRow.dependentTask != null ? 20 : 3;
            setBorder(BorderFactory.createEmptyBorder(1, left, 1, 3));

            // If the parent has a non-blank class name, the plain font is used. Otherwise a batch
            // header is bold, and plain tasks and dependent rows are italic.
            setFont(!Utils.notBlankString(tableRow.lightweightTaskData.getClassName()) &&
                    (tableRow.dependentTask == null || tableRow.isBatch) ?
                    (tableRow.isBatch && tableRow.dependentTask == null ? packet : normal) : old);

            return this;
        }
    }
}
