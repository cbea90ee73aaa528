/*
 * A contract sub-panel with two tabs, a management tab and a statistics tab, which hands its work
 * to whichever tab is selected. setData gives the selected tab the current contract id and calls
 * its trySetData. A tab change runs setData again, so a tab loads when it is shown. init passes
 * the module and module id to both tabs. newItem, editItem and deleteItem are forwarded to the
 * selected tab, cast to BGPanel.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractSubPanel_LimitManage
    extends ContractSubPanel
{
    private ContractSubPanel_LimitManage_Manage manage = new ContractSubPanel_LimitManage_Manage();
    private ContractSubPanel_LimitManage_Log log = new ContractSubPanel_LimitManage_Log();

    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractSubPanel_LimitManage()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit()
        throws Exception
    {
        tabbedPane.add(manage, "Управление");
        tabbedPane.add(log, "Статистика");

        // Only the newly selected tab is reloaded on a switch; the hidden tab keeps its old data.
        tabbedPane.addChangeListener(e -> setData());

        setLayout(new GridBagLayout());

        add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The contract id is set before trySetData, so the tab loads data for the contract currently
     * shown.
     */
    @Override
    public void setData()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).setContractId(getContractId());
        ((BGPanel)tabbedPane.getSelectedComponent()).trySetData();
    }

    @Override
    public void init(ContractEditor editor)
    {
        // Runs first so that module and getModuleId are set before they are passed to both tabs.
        super.init(editor);

        manage.init(module, getModuleId());
        log.init(module, getModuleId());
    }

    @Override
    public void newItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).newItem();
    }

    @Override
    public void editItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).editItem();
    }

    @Override
    public void deleteItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).deleteItem();
    }
}
