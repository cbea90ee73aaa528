/*
 * Popup that lists the contracts currently open in the main frame's tabbed pane and switches to
 * one when its row is activated. doLoad refills the table from the tabbed pane, and the search
 * panel calls it right after showing the popup so the list matches the tabs open at that moment.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContracTabsTableModel;
import ru.seltevo.common.client.BGSwingUtilites;

public class BGClientOpenedResultPopup
    extends BGClientBaseResultPopup
{
    private ContracTabsTableModel tableModel = new ContracTabsTableModel();

    public BGClientOpenedResultPopup(ClientContext clientContext)
    {
        super(clientContext);

        // The bold title goes on top and the table fills the rest.
        add(BorderLayout.NORTH, getTitlePanel());
        add(BorderLayout.CENTER, getTablePanel());
    }

    private JPanel getTitlePanel()
    {
        JLabel titleLabel = new JLabel("Открытые договора");
        // The label's default font is kept, made bold and set to 15 points.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 15f));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 0, 5), 0, 0));
        return panel;
    }

    private JPanel getTablePanel()
    {
        BGUTable table = new BGUTable(tableModel);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleLDMouseClicked(table, e -> openContract());

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setOpaque(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }

    private void openContract()
    {
        // Nothing happens when no row is selected. Otherwise an editor tab is added for the
        // contract's id and the popup hides.
        tableModel.optSelectedRow().ifPresent(contract -> {
            BGClientBase.getFrame().getTabbedPane().addContractEditorTab(contract.getId());
            setVisible(false);
        });
    }

    public void doLoad()
    {
        // Existing rows are cleared first, then the table is refilled from the contracts the
        // tabbed pane holds right now.
        tableModel.deleteRows();
        tableModel.setData(BGClientBase.getFrame().getTabbedPane().getContracts());
    }
}
