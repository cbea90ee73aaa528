/*
 * Fills the whole sub-panel with one ContractParamPanel, which gets the editor's module, module id
 * and contract id in init and is refreshed through trySetData.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;

/**
 * Thin adapter that hosts ContractParamPanel and passes the new and edit item actions straight to
 * it; deleting here deletes the contract itself and closes its tab.
 */
public class ContractSubPanel_Parameters extends ContractSubPanel {

    private ContractParamPanel contractParamPanel = new ContractParamPanel();

    public ContractSubPanel_Parameters() {
        jbInit();
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());
        this.add(contractParamPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData() {
        contractParamPanel.trySetData();
    }

    @Override
    public void init(ContractEditor editor) {
        // super.init has to run first, so that module, getModuleId and getContractId reflect the
        // editor before they are passed on.
        super.init(editor);

        contractParamPanel.init(module, getModuleId(), getContractId());
    }

    @Override
    public void newItem() {
        contractParamPanel.newItem();
    }

    @Override
    public void editItem() {
        contractParamPanel.editItem();
    }

    @Override
    public void deleteItem() {
        try {
            // The tab is closed only when deleteContract returns true. Any exception is shown in a
            // dialog, and the tab stays open.
            if (editor.deleteContract())
                editor.closeTab();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
