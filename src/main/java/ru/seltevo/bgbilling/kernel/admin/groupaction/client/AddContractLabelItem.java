/*
 * Swing panel for a group operation that adds chosen contract labels to each given contract, or
 * removes them from it. jbInit builds an add/remove pair of buttons and a label tree, and loads
 * the labels later on the event thread. doItemOperation then handles each contract id in turn. It
 * reads the contract's current labels from ContractLabelService, merges in or subtracts the labels
 * selected in the tree, and writes the whole set back.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;

public class AddContractLabelItem extends ContractGroupOperation.ContractGroupOperationItem {
    private ContractLabelTree contractLabelTree;
    /**
     * These buttons are not grouped; the listeners in jbInit keep exactly one of them selected,
     * and add starts selected.
     */
    private final JRadioButton addLabelsOnContract = new JRadioButton("Добавить", true);
    private final JRadioButton removeLabelsFromContract = new JRadioButton("Удалить", false);

    public AddContractLabelItem() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {
        // панель для кнопок
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(addLabelsOnContract, new GridBagConstraints(0, 0, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        buttonPanel.add(removeLabelsFromContract, new GridBagConstraints(1, 0, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        // Same toggle scheme as the other button: a click flips the clicked button, and the other
        // one is set to its opposite.
        addLabelsOnContract.addActionListener(e -> {
            addLabelsOnContract.setSelected(addLabelsOnContract.isSelected());
            removeLabelsFromContract.setSelected(!addLabelsOnContract.isSelected());
        });

        removeLabelsFromContract.addActionListener(e -> {
            removeLabelsFromContract.setSelected(removeLabelsFromContract.isSelected());
            addLabelsOnContract.setSelected(!removeLabelsFromContract.isSelected());
        });

        contractLabelTree = new ContractLabelTree(true, false, false);

        add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        add(new JScrollPane(contractLabelTree), new GridBagConstraints(0, 1, 1, 1, 1, 1
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // The labels are loaded through invokeLater, so this runs after jbInit has returned. Any
        // failure is shown in an error dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                contractLabelTree.loadLabels(getContext().getWebService(ContractLabelService.class, 0));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });
    }

    @Override
    protected boolean doItemOperation(String cids) {
        try {
            ContractLabelService contractLabelService = getContext().getPort(ContractLabelService.class, 0);

            // The selection is copied into a list so every pass of the loop reuses it. When
            // nothing is selected, no contract is touched and the method still returns true.
            List<Integer> selectedLabels = new ArrayList<>(contractLabelTree.getSelectedItems(true));
            if(Utils.notEmptyCollection(selectedLabels)) {
                for(Integer cid : Utils.toIntegerList(cids)) {
                    // A set drops duplicates: contract labels {1,2} plus selected {2,5} give
                    // {1,2,5}, while removing {2,5} gives {1}. The full set is then written back
                    // as the contract's label list.
                    Set<Integer> labelsOfContract = new HashSet<>(contractLabelService.getContractLabelIds(cid));

                    if(addLabelsOnContract.isSelected()) {
                        labelsOfContract.addAll(selectedLabels);
                    } else if(removeLabelsFromContract.isSelected()) {
                        selectedLabels.forEach(labelsOfContract::remove);
                    }

                    contractLabelService.setContractLabelIds(cid, new ArrayList<>(labelsOfContract));
                }
            }

            // Any exception, including one thrown partway through the loop, shows a dialog and
            // returns false. Contracts already written keep their new labels.
            return true;
        } catch(Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return false;
        }
    }

    @Override
    protected String getOperationTitle() {
        return "Добавление/Удаление меток на договор";
    }
}
