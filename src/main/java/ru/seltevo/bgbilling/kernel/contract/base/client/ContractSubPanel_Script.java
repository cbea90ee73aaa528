/*
 * Hosts a contract's script editor and its execution log in two tabs and forwards the editor
 * toolbar's actions to whichever tab is showing. Refresh, new, edit and delete each become a
 * performAction command on the selected tab, and switching tabs refreshes the tab just shown.
 * Deletion also publishes a contract-tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.client.ContractScriptPanel;

/**
 * Панель скриптов договора
 */
public class ContractSubPanel_Script extends ContractSubPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractSubPanel_Script()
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

    private void jbInit() throws Exception
    {
        tabbedPane.add(new ContractScriptPanel(), "Скрипт");
        tabbedPane.add(new ContractScriptLogPanel(false), "Логи выполнения");

        // Refreshing on every tab switch means the newly shown tab never displays data loaded
        // before the switch.
        tabbedPane.addChangeListener(e -> { setData(); });

        setLayout(new GridBagLayout());
        add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData()
    {
        getSelectedPanel().performAction("refresh");
    }

    @Override
    public void init(ContractEditor editor)
    {
        super.init(editor);
    }

    @Override
    public void newItem()
    {
        getSelectedPanel().performAction("new");
    }

    @Override
    public void editItem()
    {
        getSelectedPanel().performAction("edit");
    }

    @Override
    public void deleteItem()
    {
        getSelectedPanel().performAction("delete");
        // After deletion, publishes a tree update for this contract so subscribers can redraw the
        // contract tree.
        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
    }

    /**
     * The cast expects every tab to be a BGUPanel; each forwarded action depends on it.
     */
    private BGUPanel getSelectedPanel()
    {
        return (BGUPanel) tabbedPane.getSelectedComponent();
    }

    /**
     * Returns a new context on each call, scoped to "contract" and carrying the contract id taken
     * from the inherited context.
     */
    @Override
    public ClientContext getContext()
    {
        return new ClientContext("contract", 0, super.getContext().getContractId(), null);
    }
}
