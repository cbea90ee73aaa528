/*
 * Pattern-editor tab that shows the contract label tree and maps a pattern's labels to and from
 * that tree. setData loads the tree from ContractLabelService; setPatternData checks labels taken
 * from both the pattern's groups bitmask and its explicit label list. setRequestData writes the
 * checked ids into the request as a comma-separated "contractLabels" attribute. The tree must be
 * loaded by setData before setPatternData can select ids in it.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;

public class PatternLabelAndGroupTabPanel
    extends PatternBaseTabPanel
{
    private ContractLabelTree contractLabelTree;

    public PatternLabelAndGroupTabPanel(Document moduleDoc)
    {
        contractLabelTree = new ContractLabelTree();
        setLayout(new GridBagLayout());
        add(new JScrollPane(contractLabelTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData(PatternData patternData)
    {
        try {
            // A failed load shows an error dialog instead of propagating, leaving the tree as it
            // was.
            contractLabelTree.setData(getContext().getPort(ContractLabelService.class).getContractLabelTreeItemList(-1, false));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void setPatternData(ContractPattern contractPattern) throws Exception {
        long groups = contractPattern.getGroups();
        Set<Integer> selectedLabelsInPattern = new HashSet<>();

        // each set bit i of the groups mask corresponds to label id i + 2
        for (int i = 0; i < 64; i++) {
            if ((groups & 1L << i) != 0) {
                selectedLabelsInPattern.add(i + 2);
            }
        }

        // The set unions bitmask-derived ids with the explicit list, dropping duplicates. For
        // example, groups = 5 (bits 0 and 2) gives ids 2 and 4, plus any listed labels.
        selectedLabelsInPattern.addAll(contractPattern.getContractLabels());
        contractLabelTree.setSelectedIds(selectedLabelsInPattern);
    }

    @Override
    public void resetData()
    {
        // Clears all checked labels.
        contractLabelTree.setSelectedIds(new ArrayList<>());
    }

    @Override
    public boolean setRequestData(Request request)
    {
        List<Integer> selectedIds = contractLabelTree.getSelectedIds();       
        
        // If any selected id exceeds 100, id 100 is sent as well. For example, [3, 105] becomes
        // [3, 105, 100].
        if( selectedIds.stream().anyMatch( el -> el > 100 ) ) selectedIds.add( 100 );
        
        // Every id is followed by a comma, so [3, 105, 100] becomes "3,105,100," and an empty
        // selection becomes "".
        String ids = selectedIds.stream()
                .collect(StringBuilder::new, (r, s) -> r.append(s).append(","), StringBuilder::append).toString();
        request.setAttribute("contractLabels", ids);
        return true;
    }
}
