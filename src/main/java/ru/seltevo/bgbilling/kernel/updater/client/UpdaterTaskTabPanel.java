/*
 * A tab that shows update tasks. The left side holds a paged list of task cards, and the right
 * side splits into a run-log table above an execution-log text area. jbInit assembles the split
 * panes from the get*Panel builders. The refresh lambda asks UpdaterTaskService for the page held
 * by pages, stores the returned page back, and rebuilds the card list from the results. Showing
 * the tab requests the "refresh" action. The service port is looked up once and then cached.
 */
package ru.seltevo.bgbilling.kernel.updater.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class UpdaterTaskTabPanel extends BGUTabPanel {
    /**
     * This identifier is passed to the superclass as the id of this tab.
     */
    public static final String TAB_ID = "updaterTask";

    // лог выполнения задания
    private JTextArea log = null;

    private RunLogTableModel logTableModel = null;

    // список заданий
    private JPanel list = new JPanel(new GridBagLayout());

    private BGControlPanelPages pages = new BGControlPanelPages();

    private UpdaterTaskService updaterTaskService = null;


    /**
     * A table model for run-log rows with three columns, keyed by the identifiers "runDate",
     * "status" and "userId".
     */
    class RunLogTableModel extends BGTableModel<UpdaterTaskLog> {
        public RunLogTableModel(String name) {
            super(name);
        }

        @Override
        protected void initColumns() {
            addColumn("Дата", 180, 180, 180, "runDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Статус", -1, -1, -1, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Пользователь", 200, 200, 200, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }

        @Override
        public Object getValue( UpdaterTaskLog value, int columnIndex ) throws Exception {
            String identifier = getIdentifier(columnIndex);
            // For the status column the enum is replaced by its title; every other column goes
            // through the base lookup by identifier.
            if ("status".equals(identifier)) {
                return value.getStatus().getTitle();
            }
            return super.getValue(value, columnIndex);
        }
    }

    public UpdaterTaskTabPanel() {
        // Delegates with a fixed ClientContext built from "kernel.update", two zeros and an empty
        // string.
        this(new ClientContext("kernel.update", 0, 0, ""));
    }

    public UpdaterTaskTabPanel( ClientContext clientContext ) {
        super(clientContext, TAB_ID, "Задания обновления");

        new AbstractBGUPanel.BGActionRefresh(e -> {
            // The search uses a null filter and the current page, then writes the returned page
            // back so the page control shows what the server answered.
            SearchResult<UpdaterTask> searchResult = getUpdaterTaskService().searchUpdaterTask(null, pages.getPage());
            pages.setPage(searchResult.getPage());

            // The card list is rebuilt from scratch on each refresh; every task gets its own row
            // at an increasing gridy with 5 px insets.
            list.removeAll();
            int gridy = 0;
            // A throwaway JList supplies the default list background, so the cards look like list
            // rows.
            Color bgColor = new JList<UpdaterTask>().getBackground();
            for (UpdaterTask updaterTask : searchResult.getList()) {
                list.add(getItemListPanel(updaterTask, bgColor), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            }
            // Glue in the last row has weighty 1, so it absorbs the leftover height and keeps the
            // cards packed at the top.
            list.add(Box.createGlue(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        });

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent componentEvent) {
                performAction("refresh");
            }
        });
    }

    /**
     * Builds one card with the same title, date and id layout as the list renderer. Here the
     * comment sits in a read-only JTextArea that wraps at word boundaries, so long comments stay
     * within the card width.
     */
    private JPanel getItemListPanel(UpdaterTask updaterTask, Color bgColor) throws Exception {
        // The id is shown only when it is positive, in the form " [#n]".
        JLabel idLabel = new JLabel(updaterTask.getId() > 0 ? " [#" + updaterTask.getId() + "]" : "");
        JLabel dateLabel = new JLabel("Запуск: " + TimeUtils.formatFullDate(updaterTask.getRunDate()));
        JLabel titleLabel = new JLabel(updaterTask.getTitle());

        JTextArea commentLabel = new JTextArea(2, 2);
        commentLabel.setText(updaterTask.getComment());
        commentLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));
        commentLabel.setForeground(new Color(150, 150, 150));
        commentLabel.setLineWrap(true);
        commentLabel.setWrapStyleWord(true);
        commentLabel.setEditable(false);

        JPanel titlePanel = new JPanel(new GridBagLayout());
        titlePanel.setOpaque(false);
        titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        titlePanel.add(dateLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        titlePanel.add(idLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 3), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(bgColor);
        panel.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        panel.add(commentLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 30, 3, 3), 0, 0));

        return panel;
    }

    private UpdaterTaskService getUpdaterTaskService() {
        if (updaterTaskService == null) {
            // The port is fetched on first use and reused on every later call.
            updaterTaskService = getContext().getPort(UpdaterTaskService.class);
        }
        return updaterTaskService;
    }

    @Override
    protected void jbInit() throws Exception {
        // Tasks go on the left and both logs on the right.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getUpdaterListPanel(), getUpdaterLogPanel(), 1000);
        setLayout(new GridBagLayout());
        add(splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getUpdaterListPanel() {
        JScrollPane scrollPane = new JScrollPane(list);
        // On resize, the list gets the viewport's width and the summed card heights plus 10 px per
        // card (the 5 px top and bottom insets). This makes the list scroll only vertically. For
        // example, three 60 px cards give 210 px. Only JPanel children are counted, so the glue
        // filler is left out. The heights are the cards' sizes from the last layout.
        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d = scrollPane.getViewport().getSize();
                int h = 0;

                for (Component component : list.getComponents()) {
                    if (component instanceof JPanel) {
                        h += (component.getHeight() + 10);
                    }
                }
                list.setPreferredSize(new Dimension(d.width, h));
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("Список заданий"));
        panel.add(getUpdaterListFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }

    private JPanel getUpdaterListFilterPanel() {

        // The combo box lists every UpdaterTaskLogStatus value.
        BGUComboBox<UpdaterTaskLogStatus> status = new BGUComboBox<>();
        status.setData(Arrays.asList(UpdaterTaskLogStatus.values()));

        int gridx = 0;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(status, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // Horizontal glue with weightx 1 pushes the page control to the right edge.
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(gridx++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(pages, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getUpdaterLogPanel() {
        // The run-log table sits on top and the execution-log text below.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, getRunLogPanel(), getLogPanel(), 300);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getRunLogPanel() {
        logTableModel = new RunLogTableModel(RunLogTableModel.class.getName());
        BGUTable logTable = new BGUTable(logTableModel);


        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("Лог запуска(ов)"));
        panel.add(new JScrollPane(logTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    private JPanel getLogPanel() {
        // The execution log is read-only and wraps at word boundaries.
        log = new JTextArea(10, 50);
        log.setMargin(new Insets(3, 3, 3, 3));
        log.setLineWrap(true);
        log.setWrapStyleWord(true);
        log.setEditable(false);

        Dimension d = new Dimension(300, 300);
        JScrollPane scrollPane = new JScrollPane(log);
        // Equal minimum and preferred sizes of 300x300 keep the log area from collapsing when the
        // split divider moves.
        scrollPane.setMinimumSize(d);
        scrollPane.setPreferredSize(d);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("Лог выполнения"));
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }
}
