/*
 * Admin tab that holds two address directory tabs and routes the toolbar actions to whichever one
 * is visible. The second tab is built on demand: each time a selection change lands on it, its
 * build method is called. Refresh, new, edit and delete are not handled here but passed by name to
 * the selected tab through performAction, provided it is an AbstractBGUPanel.
 */
package ru.seltevo.bgbilling.client.directory.address;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;

public class DirectoryAddressEditor extends BGUTabPanel
{
    public static final String TAB_ID = "directoryAddressEditor";

    private JTabbedPane paramsTabbedPanel;

    public DirectoryAddressEditor()
    {
        super(new ClientContext("admin", 0, 0, DirectoryAddressEditor.class.getPackage().getName() + ".setup"), TAB_ID,
                "Редактор адресов");
    }

    @Override
    protected void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        this.add(paramsTabbedPanel = new JTabbedPane(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        paramsTabbedPanel.add(new DirectoryAddressEditorTab(), "Адреса");
        paramsTabbedPanel.add(new DirectoryNewAddressEditorTab(), "Новые адреса");

        // Runs on every tab change, so build() is called each time the new-address tab is
        // selected, not only the first time.
        paramsTabbedPanel.addChangeListener(e->{
            Object eventObject = e.getSource();

            if(eventObject instanceof JTabbedPane)
            {
                Component component = ((JTabbedPane) eventObject).getSelectedComponent();

                if(component instanceof DirectoryNewAddressEditorTab)
                {
                    ((DirectoryNewAddressEditorTab) component).build();
                }
            }
        });
    }

    @Override
    protected void initActions()
    {
        // Each handler looks up the selected tab when the action fires, so one action serves both
        // tabs; a selected component of any other type ignores it.
        new BGActionRefresh(e -> {
            Component c = paramsTabbedPanel.getSelectedComponent();
            if (c instanceof AbstractBGUPanel) ((AbstractBGUPanel) c).performAction("refresh");
        });

        new BGActionNew(e -> {
            Component c = paramsTabbedPanel.getSelectedComponent();
            if (c instanceof AbstractBGUPanel) ((AbstractBGUPanel) c).performAction("new");
        });

        new BGActionEdit(e -> {
            Component c = paramsTabbedPanel.getSelectedComponent();
            if (c instanceof AbstractBGUPanel) ((AbstractBGUPanel) c).performAction("edit");
        });

        new BGActionDelete(e -> {
            Component c = paramsTabbedPanel.getSelectedComponent();
            if (c instanceof AbstractBGUPanel) ((AbstractBGUPanel) c).performAction("delete");
        });
    }
}
