/*
 * Swing panel for browsing table configuration. The left side lists components and, below them,
 * the tables of the selected component. The right side holds an implementations table above a
 * tabbed pane with two tabs. jbInit builds both sides and places them in a horizontal split. The
 * refresh action loads the components from TableService and selects the first one, and the
 * selection listener then loads that component's tables.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableImplementationDto;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class TableConfigurationPanel extends BGUPanel {
    /**
     * Model for the implementations table shown in getTableEditorPanel, holding
     * TableImplementationDto rows.
     */
    class TableImplementationTableModel extends BGTableModel<TableImplementationDto> {

        public TableImplementationTableModel() {
            super(TableImplementationTableModel.class.getName());
        }

        @Override
        protected void initColumns() {

        }

    }

    /**
     * Created with the panel, so these components already exist when jbInit attaches listeners and
     * lays them out.
     */
    private TableImplementationTableModel implementationTableModel = new TableImplementationTableModel();
    private JTabbedPane tableImplementationTabbedPane = new JTabbedPane();

    private BGUList<TableComponentDto> componentList = new BGUList<>();
    private BGUList<TableDto> tableList = new BGUList<>();

    @Override
    protected void jbInit() throws Exception {
        // Building each side also registers its listeners, so both must exist before the split
        // pane takes them.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getTablePanel(), getTableEditorPanel(), 400L);

        this.setLayout(new GridBagLayout());
        // Weights of 1.0 in both directions with BOTH fill let the split pane take all the space
        // of this panel.
        this.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private JPanel getTablePanel() {
        componentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Intermediate events are skipped while the selection is still changing, so the service is
        // queried once for each settled selection.
        componentList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setTableList();
            }
        });

        tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {

                    }
                }
                super.mouseClicked(e);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Компоненты:")
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 3), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(componentList, 300, 200)
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 5, 3), 0, 0));

        panel.add(new JLabel("Таблицы:")
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 3), 0, 0));
        // Only the table list has vertical weight 1.0, so it takes any extra height in the left
        // column.
        panel.add(BGSwingUtilites.wrapScrollPane(tableList, 300, 300)
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getTableEditorPanel() {
        BGUTable table = new BGUTable(implementationTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableImplementationTabbedPane.add("Настройка", new JPanel());
        tableImplementationTabbedPane.add("Доступ", new JPanel());

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Реализации:")
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 3), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 300, 200)
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        // As on the left, only the last component gets vertical weight, so the tabbed pane takes
        // the extra height.
        panel.add(tableImplementationTabbedPane
                , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    /**
     * With no component selected, the table list is emptied without calling the service.
     */
    private void setTableList() {
        TableComponentDto tableComponentDto = componentList.getSelectedValue();
        if (tableComponentDto == null) {
            tableList.setData(new ArrayList<TableDto>());
            return;
        }

        // tryCall wraps the remote call that fetches the tables of the selected component.
        tryCall(() -> tableList.setData(getContext()
                .getWebService(TableService.class, 0)
                .tableList(String.valueOf(tableComponentDto.getComponentName()))));
    }

    @Override
    protected void initActions() {
        // The list data is set before index 0 is selected. That selection fires the listener
        // above, which loads the first component's tables.
        new BGActionRefresh(e -> {
            componentList.setData(getContext().getWebService(TableService.class, 0).tableComponentList());
            componentList.setSelectedIndex(0);
        });
    }
}
