/*
 * Swing panel that shows, in a table, the contract-search implementations selected on the server,
 * and lets the user reload, add and delete them through ContractSearchService. Each change goes to
 * the server first, and the table is then reloaded from getSelectedSearches, so it mirrors the
 * server list rather than local edits. The add dialog lists the available searches, drops those
 * already in the table and sends the remainder to the server.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractSearchRules extends BGUPanel
{
    /**
     * Rows currently shown; both deleteSearch and SelectSearchDialog read it.
     */
    private SearchImplementationTableModel tableModel = new SearchImplementationTableModel();
    /**
     * The service is fetched through get() at each call.
     */
    private WebServiceHolder<ContractSearchService> searchService = new WebServiceHolder<>(ContractSearchService.class);

    @Override
    protected void jbInit() throws Exception
    {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // кнопка перечитывает кэш реализаций поиска на сервере и обновляет таблицу
        JButton reloadImplCache = new JButton("\u041f\u0435\u0440\u0435\u0447\u0438\u0442\u0430\u0442\u044c \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
        // Runs the same refresh action the panel runs at start-up.
        reloadImplCache.addActionListener(e -> performAction("refresh"));

        setLayout(new GridBagLayout());
        // The button in row 0 keeps its natural size. The table's scroll pane goes in the next row
        // and takes all spare space (weights 1 and 1, fill BOTH).
        add(reloadImplCache, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // Loads the table once during initialisation so the panel does not open empty.
        performAction("refresh");
    }

    @Override
    protected void initActions()
    {
        // Refresh first asks the server to reload its cache, then re-reads the selected list, so
        // changes made outside this panel also show up.
        new AbstractBGUPanel.BGActionRefresh(e -> {
            searchService.get().reloadCache();
            tableModel.setData(searchService.get().getSelectedSearches());
        });
        new AbstractBGUPanel.BGActionNew(e -> {
            // Saving happens in the dialog's doApply; the value returned by getData is not used.
            SelectSearchDialog dialog = new SelectSearchDialog("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043c\u043e\u0434\u0443\u043b\u0438 \u043f\u043e\u0438\u0441\u043a\u0430", new SearchImplementation());
            dialog.open();
            dialog.getData();
        });
        new AbstractBGUPanel.BGActionDelete(e -> {
            // This is null when nothing is selected, and then nothing is deleted.
            SearchImplementation searchImplementation = tableModel.getSelectedRow();

            // Удаляем, если строка выбрана и пользователь подтвердил удаление
            if(searchImplementation != null && ClientUtils.confirmDelete(searchImplementation))
                deleteSearch();
        });
    }

    // Удаляет на сервере все выделенные строки и обновляет таблицу
    private void deleteSearch()
    {
        // Because the table uses single selection, this list holds at most the one confirmed row.
        List<SearchImplementation> searchImplementations = tableModel.getSelectedRows();
        if(Utils.notEmptyCollection(searchImplementations))
        {
            // Each delete is wrapped in its own tryCall, then a single refresh reloads the table.
            searchImplementations.forEach(search -> tryCall(() -> searchService.get().deleteSearch(search)));
            performAction("refresh");
        }
    }

    class SearchImplementationTableModel extends BGTableModel<SearchImplementation>
    {
        public SearchImplementationTableModel()
        {
            super(SearchImplementation.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Columns bind to the title, pathToImplClass and moduleTitle properties. Only the
            // module column has fixed widths of 100, 200 and 300.
            addColumn("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("\u041a\u043b\u0430\u0441\u0441 \u0440\u0435\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438", -1, -1, -1,"pathToImplClass", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("\u041c\u043e\u0434\u0443\u043b\u044c", 100, 200, 300,"moduleTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    class SelectSearchDialog extends BGEditorDialog<SearchImplementation>
    {
        /**
         * Filled with the searches returned by getSearches when the dialog panel is built.
         */
        private BGUList<SearchImplementation> searchesList = new BGUList<>();

        public SelectSearchDialog(String title, SearchImplementation data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            panel.add(BGSwingUtilites.wrapScrollPane(searchesList, 600, 300), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(selectButtonPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
            tryCall(() -> searchesList.setData(searchService.get().getSearches()));
        }

        private JPanel selectButtonPanel()
        {
            JButton selectAll = new JButton("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0451");
            // Selects from index 0 through the model size.
            selectAll.addActionListener(e -> searchesList.setSelectionInterval(0, searchesList.getModel().getSize()));

            JButton unselectAll = new JButton("\u0421\u043d\u044f\u0442\u044c \u0432\u044b\u0434\u0435\u043b\u0435\u043d\u0438\u0435");
            unselectAll.addActionListener(e -> searchesList.clearSelection());

            JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
            panel.add(selectAll);
            panel.add(unselectAll);
            return panel;
        }

        @Override
        public boolean doApply() throws Exception
        {
            try
            {
                List<SearchImplementation> selectedSearches = searchesList.getSelectedValuesList();
                // With nothing selected, shows a message and returns false without calling the
                // server.
                if(Utils.isEmptyCollection(selectedSearches))
                {
                    ClientUtils.showMessageDialog("\u0412\u044b \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043b\u0438 \u043d\u0438 \u043e\u0434\u043d\u0443 \u0437\u0430\u043f\u0438\u0441\u044c");
                    return false;
                }

                // Удаляем из списка выбранных поисков все элементы которые уже в таблице
                tableModel.getRows().forEach(row -> selectedSearches.removeIf(selected -> selected.getPathToImplClass().equals(row.getPathToImplClass()) && selected.getModuleId() == row.getModuleId()));
                // Сохраняем выбранные поиски на сервере и перечитываем таблицу
                searchService.get().updateSearchList(selectedSearches);
                // The table is reloaded from the server, so it shows what was actually stored.
                tableModel.setData(searchService.get().getSelectedSearches());
            }
            catch (BGException ex)
            {
                // A BGException from the server is shown to the user, and the method still returns
                // true.
                ClientUtils.showErrorMessageDialog(ex);
            }
            return true;
        }
    }
}
