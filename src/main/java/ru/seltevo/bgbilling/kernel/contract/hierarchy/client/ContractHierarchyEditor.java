/*
 * Swing panel that hosts a single HierarchyPanel filling its whole area and forwards setData, init
 * and setContractId to it. The constructor leaves hierarchyPanel null and build creates it, so
 * build must run before any of the forwarding methods.
 */
package ru.seltevo.bgbilling.kernel.contract.hierarchy.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractHierarchyEditor extends BGPanel implements ActionListener
{
    private HierarchyPanel hierarchyPanel;

    public ContractHierarchyEditor()
    {
    }

    /**
     * A failure while laying out is shown in an error dialog instead of being thrown to the
     * caller.
     */
    public void build()
    {
        hierarchyPanel = new HierarchyPanel();
        try {
            jbInit();
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        // Weights of 1.0 with BOTH fill make the child stretch to the full size of this panel.
        this.add(this.hierarchyPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData() {
        hierarchyPanel.setData();
    }

    @Override
    public void init(String module, int mid) {
        super.init(module, mid);
        hierarchyPanel.init(module,mid);
    }

    @Override
    public void setContractId(int id) {
        super.setContractId(id);
        // The id is stored by super first, then read back through getContractId for the child.
        hierarchyPanel.setContractId(getContractId());
    }
}
