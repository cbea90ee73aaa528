/*
 * Tabbed pane that keeps one tab per tab id. Each add method first scans the open tabs for a
 * matching id: if it finds one, it selects that tab and returns it, and otherwise it adds the new
 * panel and selects it. The variants differ in how a new panel is created and initialized. Removal
 * by component or by index first asks the panel's onClosing, and a false answer keeps the tab.
 * Title and icon setters locate a tab by comparing components with equals.
 */
package seltevo.billing.module.common;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGServiceConfig;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.common.Utils;

public class BGTabbedPane extends JTabbedPane
{
    public BGTabbedPane(int tabPlacement)
    {
        super(tabPlacement);
    }

    public BGTabbedPane()
    {
    }


    /**
     * Возвращает вкладку по идентификатору
     *
     * @param tabId идентификатор вкладки
     * @return - вкладка с идентификатором tabId
     */
    public BGTabPanel getTab(String tabId)
    {
        for( JPanel comp : getTabs() )
        {
            // Tabs that are not BGTabPanel are skipped; the method returns null when no id
            // matches.
            if( comp instanceof BGTabPanel panel && tabId.equals(panel.getTabId()) )
            {
                return panel;
            }
        }
        return null;
    }

    /**
     * Добавляет новую вкладку
     *
     * @param tabPanel - вкладка
     * @return уже открытая вкладка с тем же идентификатором или добавленная tabPanel
     */
    public final BGTabPanel addTab(BGTabPanel tabPanel)
    {
        // A null argument is returned unchanged and nothing is added.
        if( tabPanel != null )
        {
            for( int i = 0; i < getTabCount(); i++ )
            {
                if( getComponentAt(i) instanceof BGTabPanel pan)
                {
                    // On a match the passed panel is not added or initialized, and the open tab is
                    // returned instead.
                    if( tabPanel.getTabId().equals(pan.getTabId()) )
                    {
                        setSelectedIndex(i);
                        return pan;
                    }
                }
            }
            super.addTab(tabPanel.getTabTitle(), tabPanel);
            setSelectedIndex(getTabCount() - 1);

            // init and onOpening run only for a newly added panel, after it has been added and
            // selected.
            tabPanel.init(tabPanel.getModule(), tabPanel.getModuleId());
            tabPanel.onOpening();
        }
        return tabPanel;
    }

    /**
     *
     * Добавление вкладки класса clazz с идентификатором tabId
     *
     * @param tabId идентификатор вкладки
     * @param clazz класс вкладки
     *
     * @return вкладка с идентификатором tabId или вновь созданная и наследуемая от AbstractTabPanel
     */
    public final <T extends AbstractTabPanel> T addTab(String tabId, Class<T> clazz)
    {
        T tabPanel = null;

        if( tabId == null || clazz == null )
        {
            return tabPanel;
        }

        /* Поищем нужную вкладку, если такая имеется */
        for( int i = 0; i < getTabCount(); i++ )
        {
            Component component = getComponentAt(i);

            // The scan matches any AbstractTabPanel by id, whatever its class.
            if( component instanceof AbstractTabPanel )
            {
                if( tabId.equals(((AbstractTabPanel)component).getTabId()) )
                {
                    setSelectedIndex(i);
                    tabPanel = (T) component;
                    break;
                }
            }
        }

        /* Нужную вкладку не нашли, будем создавать новую */
        if( tabPanel == null )
        {
            try
            {
                // Created by class name. On BGException a fixed error dialog is shown and null is
                // returned.
                tabPanel = Utils.newInstance(clazz.getName(), clazz);
            }
            catch( BGException ex )
            {
                ClientUtils.showErrorMessageDialog("Сбой! Сообщите разработчикам!");
                return null;
            }
            super.addTab(tabPanel.getTabTitle(), (Component)tabPanel);

            /* Инициализируем панель */
            if( tabPanel instanceof BGTabPanel )
            {
                ((BGTabPanel)tabPanel).init(((BGTabPanel)tabPanel).getModule(), 0);
            }

            setSelectedIndex(getTabCount() - 1);
        }
        return tabPanel;
    }

    public final ContractEditor addContractEditorTab(int contractId)
    {
        ContractEditor panel = null;
        // For contract 42 the id is "contract_42".
        String tabId = "contract_" + contractId;

        for( int i = 0; i < getTabCount(); i++ )
        {
            Component component = getComponentAt(i);
            if( component instanceof ContractEditor )
            {
                // There is no break, so the last matching tab wins.
                if( tabId.equals(((ContractEditor)component).getTabId()) ) panel = (ContractEditor)component;
            }
        }

        if( panel == null )
        {
            panel = new ContractEditor(contractId);
            // Goes through addTab(String, T), which receives the title as its tabID argument.
            addTab(panel.getTabTitle(), (AbstractTabPanel)panel);
            panel.onOpening();
        }

        // Selects the editor whether it was found or newly created.
        setSelectedComponent(panel);
        return panel;
    }

    public final <T extends AbstractTabPanel> T addTab(String tabID, T panel)
    {
        if( panel != null )
        {
            boolean tabExist = false;

            for( int i = 0; i < getTabCount(); i++ )
            {
                Component component = getComponentAt(i);
                if( component instanceof AbstractTabPanel )
                {
                    // Reassigned for each AbstractTabPanel, so it stays true only when the loop
                    // breaks on a match.
                    tabExist = tabID.equals(((AbstractTabPanel)component).getTabId());
                    if( tabExist )
                    {
                        // The open tab replaces the argument and is returned; the passed panel is
                        // dropped.
                        panel = (T)component;
                        break;
                    }
                }
            }

            if( !tabExist ) super.addTab(panel.getTabTitle(), (Component)panel);
            setSelectedComponent((Component)panel);
        }
        return panel;
    }

    public final Component getSelectedTab()
    {
        if( getTabCount() == 0 )
        {
            return null;
        }

        return getSelectedComponent();
    }

    public final void setSelectedTab(BGTabPanel tab)
    {
        setSelectedComponent(tab);
    }

    public final JPanel[] getTabs()
    {
        int count = getTabCount();
        // The array has one slot per tab; every tab component must be a JPanel or the cast throws
        // ClassCastException.
        JPanel[] result = new JPanel[count];
        for( int i = 0; i < count; i++ )
        {
            JPanel panel = (JPanel)getComponentAt(i);
            if( panel != null ) result[i] = panel;
        }
        return result;
    }

    public final void removeSelectedTab()
    {
        if( getSelectedIndex() > -1 ) removeTab(getSelectedTab());
    }

    public final void removeTab(Component panel)
    {
        if( panel instanceof AbstractTabPanel )
        {
            // onClosing returning false vetoes the removal.
            if( !((AbstractTabPanel)panel).onClosing() ) return;
        }
        else if( panel instanceof BGServiceConfig )
        {
            if( !((AbstractTabPanel)panel).onClosing() ) return;
        }

        remove(panel);
    }

    public final void setTabTitle(JPanel panel, String title)
    {
        for( int i = 0; i < getTabCount(); i++ )
        {
            // Only the first tab equal to panel is renamed; if none matches, nothing happens.
            if( panel.equals(getComponentAt(i)) )
            {
                setTitleAt(i, title);
                break;
            }
        }
    }

    public final void setTabIcon(JPanel panel, Icon icon)
    {
        for( int i = 0; i < getTabCount(); i++ )
        {
            if( panel.equals(getComponentAt(i)) )
            {
                setIconAt(i, icon);
                break;
            }
        }
    }

    @Override
    public void removeTabAt(int index)
    {
        {
            // Same onClosing veto as removeTab, applied here to removals by index.
            Component component = getComponentAt(index);
            if( component instanceof AbstractTabPanel )
            {
                if( !((AbstractTabPanel)component).onClosing() ) return;
            }
            else if( component instanceof BGServiceConfig )
            {
                if( !((AbstractTabPanel)component).onClosing() ) return;
            }
            super.removeTabAt(index);
        }
    }

    protected void addCopyTab(JPanel newTab)
    {
        // Only BGTabPanel and BGUTabPanel are added, with no id check and no selection; other
        // panels are ignored.
        if( newTab instanceof BGTabPanel )
        {
            super.addTab(((BGTabPanel)newTab).getTabTitle(), newTab);
        }
        else if( newTab instanceof BGUTabPanel )
        {
            super.addTab(((BGUTabPanel)newTab).getTabTitle(), newTab);
        }
    }
}
