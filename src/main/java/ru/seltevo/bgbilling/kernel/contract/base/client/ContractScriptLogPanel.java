/*
 * Shows script log entries for a chosen period in a paged table, either for the whole system or
 * for the context's contract, depending on the constructor flag. Refreshing asks the matching
 * service for the script titles logged in the period and rebuilds the title filter from them. It
 * then calls setDataTable, which loads one page of entries for the period, the chosen title and
 * the current page, and updates the pager and the total count. Double-clicking a row shows that
 * entry's data text in a read-only area that opens beneath the table, and the close button hides
 * the area again.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;

import jakarta.xml.ws.Holder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;

public class ContractScriptLogPanel extends BGUPanel {
    private BGTableModel<GlobalScriptLog> model;
    /**
     * The table is built while model is still unset; the constructor creates the model and
     * attaches it with setModel.
     */
    private BGUTable table = new BGUTable(model);

    private JPanel tablePanel = new JPanel(new GridBagLayout());
    private JPanel editorPanel = new JPanel(new GridBagLayout());

    /**
     * The table sits above the editor panel. With divider size 0 and the editor hidden, only the
     * table shows until editItem opens the lower part.
     */
    private JSplitPane splitPane = new BGSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), editorPanel);
    private JTextArea memo = new JTextArea();

    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays(true);
    private BGUComboBox<IdTitle> comboBox = new BGUComboBox<>();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private JLabel totalLabel = new JLabel("Всего записей:");
    private BGButton close = new BGButton("Закрыть");

    /**
     * Title of the filter item the user last picked by hand; buildComboBox uses it to reselect the
     * same title after the list is rebuilt.
     */
    private String lastSelectTypeItem;
    /**
     * Matches of this pattern in a log entry's data are turned into newline characters before the
     * text is shown in memo.
     */
    private Pattern line = Pattern.compile("u000A", Pattern.MULTILINE);

    /**
     * Filter entry with id -1. Any id below 1 makes setDataTable send a null title, so entries are
     * not limited to one script.
     */
    private IdTitle defaultItem = new IdTitle(-1, "-- Все --");

    /**
     * True selects GlobalScriptService for both the title list and the entries; false selects
     * ContractScriptService, scoped to the context's contract.
     */
    private boolean globalLog;

    public ContractScriptLogPanel(boolean isGlobalLog) {
        globalLog = isGlobalLog;
        model = (new BGTableModel<GlobalScriptLog>("Логи скриптов") {
            @Override
            protected void initColumns() {
                // The column keys "date" and "title" name the GlobalScriptLog values each column
                // shows.
                addColumn("Дата", -1, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
                addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            }
        });
        table.setModel(model);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click opens the selected row's data; single clicks only change the
                    // selection.
                    editItem();
                }
            }
        });
        // The editor stays hidden until a row with data is opened.
        editorPanel.setVisible(false);
    }

    @Override
    protected void jbInit() throws Exception{
        periodPanel.setDate(LocalDate.now());

        JPanel filterPanel = new JPanel(new GridBagLayout());

        comboBox.setPreferredSize(new Dimension(200, comboBox.getPreferredSize().height));
        filterPanel.add(new JLabel("Период"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        filterPanel.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        filterPanel.add(comboBox, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
        // Glue with weight 1 takes the spare width, pushing the total label and pager to the right
        // edge.
        filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.CENTER, new Insets(0, 10, 5, 5), 0, 0));
        filterPanel.add(totalLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 1), 0, 0));
        filterPanel.add(pagePanel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));

        JScrollPane memoScroll = new JScrollPane(memo);
        memoScroll.setMinimumSize(new Dimension(0, 180));
        memo.setEditable(false);
        editorPanel.add(memoScroll, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(close, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Keeps the editor's current minimum width but sets its minimum height to 70.
        editorPanel.setMinimumSize(new Dimension(editorPanel.getMinimumSize().getSize().width, 70));
        splitPane.setDividerSize(0);
        tablePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        // Undoes editItem: the divider goes to the bottom (1.0) and its size back to 0, so the
        // table fills the split pane again.
        close.addActionListener(e -> {
            editorPanel.setVisible(false);
            splitPane.setDividerSize(0);
            splitPane.setDividerLocation(1.0);
            splitPane.revalidate();
        });

        // A period change triggers a refresh, which rebuilds the title list for the new period and
        // reloads the table.
        periodPanel.addActionListener(e -> performAction("refresh"));

        // Uses the panel's class name as the pager's key.
        pagePanel.setKey(this.getClass().getName());
        pagePanel.addPropertyChangeListener(e -> performAction("refresh"));

        comboBox.addActionListener(e -> {
            // The title is recorded only when the combo box has focus, so selections made by
            // buildComboBox during a refresh do not replace the user's last choice. Every action
            // event reloads the table, whoever caused it.
            if (comboBox.isFocusOwner() && comboBox.getSelectedIndex() > -1) {
                lastSelectTypeItem = comboBox.getSelectedItem().getTitle();
            }
            setDataTable();
        });
    }

    @Override protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(e -> {
            if (globalLog) {
                buildComboBox(getContext().getPort(GlobalScriptService.class).getScriptLogTitleList(periodPanel.getPeriod()));
            } else {
                // A contract id of 0 in the context is sent as -1; any other id is passed
                // unchanged.
                buildComboBox(getContext().getPort(ContractScriptService.class).getScriptLogTitleList(getContext().getContractId() != 0 ? getContext().getContractId() : -1, periodPanel.getPeriod()));
            }
            setDataTable();
        });
    }

    public void setDataTable() {
        try {
            // Only items with id 1 or more are real script titles. The "-- Все --" item (id -1)
            // and an empty selection both give null, so no title filter applies.
            String title = comboBox.getSelectedItem() != null && comboBox.getSelectedItem().getId() >= 1 ? comboBox.getSelectedItem().getTitle() : null;
            // The holder sends the pager's current page to the service, which can replace it with
            // a page that includes the record count.
            Holder<Page> pageHolder = new Holder<>(pagePanel.getPage());
            pageHolder.value = pagePanel.getPage();
            if (globalLog) {
                model.setData(getContext().getPort(GlobalScriptService.class).getGlobalScriptLogList(periodPanel.getPeriod(), title, pageHolder));
            } else {
                // The service result is copied into a new ArrayList before it goes to the model.
                List<GlobalScriptLog> list = new ArrayList<>(getContext().getPort(ContractScriptService.class).getScriptLogList(getContext().getContractId() != 0 ? getContext().getContractId() : -1, periodPanel.getPeriod(), title, pageHolder));
                model.setData(list);
            }

            // Uses the page returned by the service, so the pager and the "Всего записей" label
            // both show the server's record count.
            pagePanel.setPage(pageHolder.value);
            totalLabel.setText("Всего записей: " + pageHolder.value.getRecordCount());
        } catch (Exception ex) {
            // Any failure during the load is shown in an error dialog. The table, pager and label
            // are left as they were.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void editItem() {
        GlobalScriptLog scriptLog = model.getSelectedRow();
        // A double click with no row selected, or on an entry with null data, does nothing.
        if (scriptLog != null && scriptLog.getData() != null) {
            memo.setText(line.matcher(scriptLog.getData()).replaceAll("\n"));
            // If the editor is already open, only the text is replaced and the divider stays where
            // the user left it.
            if (!editorPanel.isVisible()) {
                splitPane.setDividerSize(7);
                editorPanel.setVisible(true);
                // The divider is placed at 70% of the height, so the table keeps the upper 70% and
                // the memo gets the rest.
                splitPane.setDividerLocation(0.7);
                splitPane.revalidate();
            }
        }
    }

    /**
     * Ids are positions in the list, not real keys. For example, titles ["a","b"] with
     * lastSelectTypeItem "b" give [all(-1), a(1), b(2)] and select index 2. If the remembered
     * title is missing, index 0 ("all") is selected.
     */
    private void buildComboBox(List<String> listTitle) {
        int index = 1, selectIndex = 0;
        List<IdTitle> data = new ArrayList<>();
        data.add(defaultItem);
        for (String title : listTitle) {
            data.add(new IdTitle(index++, title));
            if (lastSelectTypeItem != null && lastSelectTypeItem.equals(title)) {
                selectIndex = index - 1;
            }
        }
        comboBox.setData(data);
        comboBox.setSelectedIndex(selectIndex);
    }
}
