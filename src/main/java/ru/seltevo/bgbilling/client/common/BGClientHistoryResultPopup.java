/*
 * Popup that lists contract history records in a table and lets the user narrow them to a period.
 * Calling applyFilter with null fetches records from the contract service into the contracts field
 * and shows them all. Each period button then calls applyFilter with its own action command, which
 * filters that cached list by each record's last-open date and hands the result to the table
 * model. Activating a row through the mouse handler opens that record's contract in an editor tab
 * and hides the popup.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContracHistoryTableModel;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Page;

public class BGClientHistoryResultPopup
    extends BGClientBaseResultPopup
{
    private JPanel filterPanel;

    /**
     * Cache of the last fetched history. It starts empty, is replaced only when applyFilter runs
     * with a null mode, and is the list that every period filter reads from.
     */
    private List<ContractHistoryRecord> contracts = new ArrayList<>();

    /**
     * Shared by the table built in getTablePanel, by applyFilter and by openHistoryContract, so
     * data set here is what the visible table shows and what row selection refers to.
     */
    private ContracHistoryTableModel tableModel = new ContracHistoryTableModel();

    public BGClientHistoryResultPopup(ClientContext context)
    {
        super(context);

        // The record table fills the centre and the period buttons sit below it.
        add(BorderLayout.CENTER, getTablePanel());
        add(BorderLayout.SOUTH, getFilterPeriodPanel());

    }

    private JPanel getTablePanel()
    {
        BGUTable table = new BGUTable(tableModel);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Mouse clicks are routed through BGSwingUtilites to openHistoryContract, which acts on
        // the currently selected row.
        BGSwingUtilites.handleLDMouseClicked(table, e -> openHistoryContract());

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setOpaque(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        // A single cell with weights 1.0 and BOTH fill lets the scroll pane take all the space the
        // popup's centre area gives it.
        panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
        return panel;
    }

    private void openHistoryContract()
    {
        // Nothing happens when no row is selected. Otherwise the record's contract id opens an
        // editor tab, and the popup is hidden so it does not stay over the new tab.
        tableModel.optSelectedRow().ifPresent(contractHistoryRecord -> {
            BGClientBase.getFrame().getTabbedPane().addContractEditorTab(contractHistoryRecord.getContractId());
            setVisible(false);
        });
    }

    private JPanel getFilterPeriodPanel()
    {
        // Built only on the first call and reused after that, so repeated calls return the same
        // panel with the same buttons and listener.
        if (filterPanel == null)
        {
            // One listener serves every button: each button's action command is the mode string
            // that applyFilter switches on.
            final ActionListener actionListener = e -> applyFilter(e.getActionCommand());

            filterPanel = new JPanel(new GridBagLayout());
            filterPanel.setOpaque(false);
            filterPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5),
                    new BGTitleBorder("Фильтр по периоду")));

            // The "all" command matches no case in applyFilter, so it falls to the default branch
            // and shows the whole cached list.
            filterPanel.add(new PeriodFilterButton("За весь период", "all", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Сегодня", "now", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Вчера", "yesterday", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Текущая неделя", "currWeek", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Предыдущая неделя", "prevWeek", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Текущий месяц", "currMonth", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            filterPanel.add(new PeriodFilterButton("Предыдущий месяц", "prevMonth", actionListener),
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

            // Glue with horizontal weight 1.0 takes the spare width, so the buttons stay packed to
            // the left.
            filterPanel.add(Box.createGlue(), new GridBagConstraints(GridBagConstraints.RELATIVE,
                    0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        return filterPanel;
    }

    public void applyFilter(String mode)
    {
        // a null mode reloads the history from the server and shows all of it
        if (mode == null)
        {
            try
            {
                // Page(1, 50) bounds what is fetched. On failure the error is shown and the
                // previous contracts list is kept, so the code below still fills the table from
                // that list.
                contracts = getContractService().searchContractHistoryRecord(new Page(1, 50)).getList();
            }
            catch (Exception e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        // After a reload, null is treated as "all". Any other string that no case matches also
        // shows everything.
        mode = mode == null ? "all" : mode;
        // Bounds come from the client's current date, and records are compared by the calendar
        // date returned for getLastOpen.
        final LocalDate now = LocalDate.now();
        final List<ContractHistoryRecord> list = new ArrayList<>();
        switch (mode)
        {
            // "now" and "yesterday" keep only records whose last-open date is exactly that day.
            case "now" -> {
                final LocalDate dateFrom = now;
                contracts.stream()
                         .filter(record -> TimeUtils.convertDateToLocalDate(record.getLastOpen()).isEqual(dateFrom))
                         .forEach(record -> list.add(record));
            }
            case "yesterday" -> {
                final LocalDate dateFrom = now.minusDays(1);
                contracts.stream()
                        .filter(record -> TimeUtils.convertDateToLocalDate(record.getLastOpen()).isEqual(dateFrom))
                        .forEach(record -> list.add(record));
            }
            case "currWeek" -> {
                // DAY_OF_WEEK runs from 1 for Monday to 7 for Sunday. On a Wednesday the 10th, the
                // lower bound is the 10th minus 3, so the 7th. Since isAfter is strict,
                // records from the 8th onward are kept.
                final LocalDate dateFrom = now.minusDays(now.get(ChronoField.DAY_OF_WEEK));
                contracts.stream()
                        .filter(record -> TimeUtils.convertDateToLocalDate(record.getLastOpen()).isAfter(dateFrom))
                        .forEach(record -> list.add(record));
            }
            case "prevWeek" -> {
                // Both bounds are exclusive. On a Wednesday the 10th, dateFrom is the 10th minus 3
                // minus 7, so the last day of the previous month, and dateTo is the 8th. That keeps
                // the 1st through the 7th.
                final LocalDate dateFrom = now.minusDays(now.get(ChronoField.DAY_OF_WEEK)).minusDays(7);
                final LocalDate dateTo = now.minusDays(now.get(ChronoField.DAY_OF_WEEK) - 1);

                contracts.stream()
                         .filter(record -> {
                             return TimeUtils.convertDateToLocalDate(record.getLastOpen()).isAfter(dateFrom) &&
                                     TimeUtils.convertDateToLocalDate(record.getLastOpen()).isBefore(dateTo);
                         })
                         .forEach(record -> list.add(record));
            }
            case "currMonth" -> {
                // On the 15th, the bound is the 15th minus 15, so the last day of the previous
                // month. Records from the 1st of the current month onward
                // are kept.
                final LocalDate dateFrom = now.minusDays(now.get(ChronoField.DAY_OF_MONTH));
                contracts.stream()
                        .filter(record -> TimeUtils.convertDateToLocalDate(record.getLastOpen()).isAfter(dateFrom))
                        .forEach(record -> list.add(record));
            }
            case "prevMonth" -> {
                // The bounds are the days just outside the previous month. For example,
                // on 15 April dateTo is 1 April. dateFrom is 1 March minus one day, which is
                // 28 or 29 February. Both bounds are exclusive.
                final LocalDate dateFrom = now.minusMonths(1).withDayOfMonth(1).minusDays(1);
                final LocalDate dateTo = now.minusDays(now.get(ChronoField.DAY_OF_MONTH) - 1);
                contracts.stream()
                        .filter(record -> {
                            return TimeUtils.convertDateToLocalDate(record.getLastOpen()).isAfter(dateFrom) &&
                                    TimeUtils.convertDateToLocalDate(record.getLastOpen()).isBefore(dateTo);
                        })
                        .forEach(record -> list.add(record));
            }
            // Reached for "all", for a null mode and for any unknown mode.
            default -> list.addAll(contracts);
        }
        // The list passed here is newly built on each call and is separate from the contracts
        // cache, so filtering never shrinks the cache.
        tableModel.setData(list);
    }

    /**
     * A button that carries a period mode as its action command, so the shared listener can pass
     * that mode to applyFilter.
     */
    class PeriodFilterButton
        extends JButton
    {
        public PeriodFilterButton(String text, String actionCommand, ActionListener listener)
        {
            super(text);
            setActionCommand(actionCommand);
            addActionListener(listener);
        }
    }

}
