/*
 * A modal check-list dialog for picking tabs to close. The caller passes tab components to
 * setTabsList, which wraps each tab panel in a list item that keeps the component under the "id"
 * attribute. The user then ticks items, and the Select all and Clear buttons set every item's flag
 * at once. OK hides the dialog and keeps the ticks, while Cancel or closing the window clears them
 * first. The caller then reads the ticked components from getTabsList.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.CheckListCellRenderer;
import seltevo.billing.module.common.CheckListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

public class TabbedClose extends BGDialog

{
    /**
     * Items carry their own selected flag, which CheckListCellRenderer draws as a check box.
     */
    BGUList<BGUListItem> tabsList = new BGUList<>();

    public TabbedClose()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }

        tabsList.setCellRenderer(new CheckListCellRenderer<BGUListItem>());
        new CheckListener(tabsList);

        WindowListener wndCloser = new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing from the title bar acts like Cancel: every tick is cleared, so a later
                // getTabsList returns an empty vector.
                setListItemSelected(false);
                setVisible(false);
            }
        };

        addWindowListener(wndCloser);

        this.pack();
        this.moveWindowToCenterScreen();
    }

    private void jbInit() throws Exception

    {
        JScrollPane jScrollPane = new JScrollPane(tabsList);
        jScrollPane.setPreferredSize(new Dimension(300, 200));

        BGButtonPanel controlPanel = new BGButtonPanel(BGButtonPanel.SELECTALL, BGButtonPanel.CLEAR, BGButtonPanel.GLUE,
                                                       BGButtonPanel.OK, BGButtonPanel.CANCEL);

        controlPanel.addActionListener(e -> controlPanel_actionPerformed(e));

        // With the default close action disabled, closing goes only through wndCloser, which hides
        // the dialog instead of disposing of it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        setModal(true);
        setTitle("Закрыть вкладки");

        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane()
            .add(jScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                     new Insets(10, 10, 0, 10), 0, 0));
        this.getContentPane()
            .add(controlPanel,
                 new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                        new Insets(10, 10, 10, 10), 0, 0));
    }

    void setListItemSelected(boolean selected)

    {
        Object listModel = tabsList.getModel();
        // Only a DefaultListModel is walked; any other model leaves the ticks unchanged.
        if( listModel instanceof DefaultListModel)
        {
            DefaultListModel<?> model = (DefaultListModel<?>) listModel;

            for(int i = 0; i < model.getSize(); i++)

            {
                Object element = model.getElementAt(i);
                if( element instanceof BGUListItem)
                {
                    BGUListItem itm = (BGUListItem) element;
                    itm.setSelected(selected);
                }
            }
            // The flags are changed on the items directly, so the list gets no model event and
            // must be repainted to show them.
            tabsList.repaint();
        }
    }

    void controlPanel_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        if( BGButtonPanel.SELECTALL.getActionCommand().equals(actionCommand))
        {
            setListItemSelected(true);
        }
        else if( BGButtonPanel.CLEAR.getActionCommand().equals(actionCommand))
        {
            setListItemSelected(false);
        }
        else if( BGButtonPanel.OK.getActionCommand().equals(actionCommand))
        {
            // Unlike Cancel, the current ticks are kept for getTabsList to read.
            setVisible(false);
        }
        else if( BGButtonPanel.CANCEL.getActionCommand().equals(actionCommand))
        {
            setListItemSelected(false);
            setVisible(false);
        }
    }

    public void setTabsList(Component[] tabs)

    {
        // Null or empty input returns early, so the list keeps whatever data it held before.
        if( tabs == null || tabs.length == 0)
        {
            return;
        }
        List<BGUListItem> items = new ArrayList<>();

        for(int i = 0; i < tabs.length; i++)

        {
            BGUListItem item = null;

            if( tabs[i] instanceof BGTabPanel)

            {
                BGTabPanel tabPanel = (BGTabPanel) tabs[i];
                // Every item gets id 0; the tab itself is kept in the "id" attribute set below.
                item = new BGUListItem(0, tabPanel.getTabTitle());
            }
            else if( tabs[i] instanceof BGUTabPanel)

            {
                BGUTabPanel uTabPanel = (BGUTabPanel) tabs[i];
                item = new BGUListItem(0, uTabPanel.getTabTitle());
            }
            else
            {
                // Components that are not BGTabPanel or BGUTabPanel are skipped, so three tabs
                // with one plain component give two items.
                continue;
            }

            item.setAttribute("id", tabs[i]);
            items.add(item);
        }
        tabsList.setData(items);
    }

    /**
     * Returns the tab components of ticked items in list order, taken from each item's "id"
     * attribute; if none are ticked, the vector is empty.
     */
    public Vector<Object> getTabsList()

    {
        Vector<Object> list = new Vector<>();
        DefaultListModel<BGUListItem> model = tabsList.getModel();

        for(int i = 0; i < model.size(); i++)

        {
            BGUListItem item = model.getElementAt(i);
            if( item.isSelected())
            {
                list.addElement(item.getAttribute("id"));
            }
        }
        return list;
    }
}
