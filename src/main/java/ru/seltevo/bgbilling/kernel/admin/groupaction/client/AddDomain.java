/*
 * Group operation panel that sets one domain on a batch of contracts, or clears their domain.
 * jbInit builds two exclusive radio buttons with the domain combo placed under the set option.
 * setData loads the domain directory into that combo. doItemOperation sends the contract ids,
 * together with the chosen domain id or 0 for removal, through ContractService.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class AddDomain
    extends ContractGroupOperation.ContractGroupOperationItem 
{
    /**
     * Kept as a field because doItemOperation reads its state to choose between the selected
     * domain id and 0.
     */
    private JRadioButton set = null;
    private BGUComboBox<IdTitle> domains = new BGUComboBox<IdTitle>();
    
    public AddDomain()
    {
        super(new GridBagLayout());
    }
    
    @Override
    protected void jbInit() 
        throws Exception 
    {
        set = new JRadioButton("Установть домен", true);
        // Both buttons use the same rule: the combo is enabled only while the set option is
        // chosen, and the ButtonGroup keeps exactly one option selected.
        set.addActionListener(e->domains.setEnabled(set.isSelected()));
        JRadioButton del = new JRadioButton("Удалить домен", false);
        del.addActionListener(e->domains.setEnabled(set.isSelected()));
        
        ButtonGroup group = new ButtonGroup();
        group.add(set);
        group.add(del);
        
        int gridy=0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(set, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(domains, new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5), 0, 0));
        panel.add(del, new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));      
    }

    @Override
    protected void setData() 
    {        
        try {
            List<Domain> list = getContext().getDirectory(Domain.class, 0).list();
            // только домены без дочерних
            Set<Integer> parentIds = list.stream().map(x->x.getParentId()).collect(Collectors.toSet());
            // A domain is dropped when its id appears as any domain's parent id; e.g. domains 1
            // (parent 0), 2 and 3 (both parent 1) give parentIds {0, 1}, so only 2 and 3 are
            // listed.
            domains.setData(list.stream().filter(x->!parentIds.contains(x.getId())).collect(Collectors.toList()));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    protected boolean doItemOperation(String contractIds) 
    {
        List<Integer> list = Utils.toIntegerList(contractIds);
        // An empty id string yields an empty list, and then no request is made.
        if(!list.isEmpty()){
            try {
                // 0 is sent as the domain id when removal is selected; a failure is shown in a
                // dialog and the method still returns true.
                getContext().getPort(ContractService.class, 0).contractsDomainUpdate(list,
                        set.isSelected()?domains.getSelectedItem().getId():0);
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
        return true;
    }

    @Override
    protected String getOperationTitle() 
    {
        return "Установка(удаление) домена";
    }
}
