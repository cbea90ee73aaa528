/*
 * Contract tab that holds two card sub-panels in an inner tabbed pane: index 0 is
 * ContractPanel_Card2 ("Карточки") and index 1 is ContractPanel_Card1 ("Полная карта"). Both
 * receive the contract editor and this panel. setData delegates to whichever sub-panel is
 * selected. setActiveTab maps external tab codes onto these indexes.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractPanel_Card
    extends ContractPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractPanel_Card(ContractEditor editor)
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        tabbedPane.add(new ContractPanel_Card2(editor, this), "Карточки");
        tabbedPane.add(new ContractPanel_Card1(editor, this), "Полная карта");
    }

    private void jbInit()
        throws
            Exception
    {
        // The listener is registered before the sub-panels are added in the constructor, so adding
        // them already fires change events.
        tabbedPane.addChangeListener( e -> tabbedPane_stateChanged(e) );

        setLayout( new GridBagLayout() );

        add(
                tabbedPane,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                       new Insets(5, 5, 0, 5), 0, 0 ) );
    }

    private void tabbedPane_stateChanged( ChangeEvent e )
    {
        int mode = tabbedPane.getSelectedIndex();

        // Only switching to index 1 (the full card) reloads here; index 0 is loaded through
        // setData from the owning editor.
        if (mode > 0)
            setData();
    }

    public void setData()
    {
        ((ContractPanel)tabbedPane.getSelectedComponent()).trySetData();
    }

    public void setActiveTab(int tab)
    {
        // Code 1 selects index 1 and code 2 selects index 0. Any other value is ignored, and the
        // index is not set again when it is already current.
        switch (tab)
        {
            case 1:
                if (tabbedPane.getSelectedIndex() != 1)
                {
                    tabbedPane.setSelectedIndex(1);
                }

                break;
            case 2:
                if (tabbedPane.getSelectedIndex() != 0)
                {
                    tabbedPane.setSelectedIndex(0);
                }
                break;
            default:
                break;
        }
    }
}
