/*
 * Swing tab panel for one contract that holds lazily built sub-panels, each wrapped in a
 * ContractPanelContainer. There are three built-in tabs plus any tabs that plugins declare as
 * "tab" elements in their ContractEditor extensions. Commands such as newItem, editItem or
 * actionPerformed are forwarded to the panel of the selected tab. Switching tabs builds that tab's
 * panel if needed and reloads its data. deleteContract confirms with the user, optionally asks for
 * an archive folder, and calls the contract service.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractEditor
    extends BGTabPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractEditor( int cid )
    {
        this(cid, null);
    }

    /**
     * With selectedPanelClass null, the first tab added (Parameters) stays selected. Otherwise the
     * tab whose class name equals selectedPanelClass is selected, whether built-in or from a
     * plugin.
     */
    public ContractEditor( int contractId, String selectedPanelClass )
    {
        super("contract_"+contractId, "UNDEF");

        setContractId(contractId);

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        if (selectedPanelClass == null)
        {
            tabbedPane.add(new ContractPanelContainer(this, ContractPanel_Parameters.class.getName()), "Параметры");
            tabbedPane.add(new ContractPanelContainer(this, ContractPanel_Report.class.getName()), "Отчет");
            tabbedPane.add(new ContractPanelContainer(this, ContractPanel_Card.class.getName()), "Карточки");
        }
        else
        {
            JPanel container;

            container = new ContractPanelContainer(this, ContractPanel_Parameters.class.getName());
            tabbedPane.add(container, "Параметры");
            // Parameters is selected first so that some tab is always selected, even when the
            // requested class matches none of the tabs.
            tabbedPane.setSelectedComponent(container);

            if (!ContractPanel_Parameters.class.getName().equals(selectedPanelClass))
            {
                // When another panel is requested, the Parameters panel is built and loaded while
                // it is still the selected tab.
                setData();
            }

            container = new ContractPanelContainer(this, ContractPanel_Report.class.getName());
            tabbedPane.add(container, "Отчет");
            if (ContractPanel_Report.class.getName().equals(selectedPanelClass))
            {
                tabbedPane.setSelectedComponent(container);
            }

            container = new ContractPanelContainer(this, ContractPanel_Card.class.getName());
            tabbedPane.add(container, "Карточки");
            if (ContractPanel_Card.class.getName().equals(selectedPanelClass))
            {
                tabbedPane.setSelectedComponent(container);
            }
        }

        // Plugin tabs are appended after the built-in ones, in the order the extensions and their
        // "tab" elements are listed.
        for (BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions( ContractEditor.class.getCanonicalName(), true))
        {
            Element extensionElement = extension.getElement();
            BGPluginClient plugin = (BGPluginClient)extension.getPlugin();

            NodeList list = extensionElement.getElementsByTagName("tab");
            for (int index = 0; index < list.getLength(); ++index)
            {
                Element tab = (Element)list.item(index);

                try
                {
                    // The tab title is a resource key resolved by the plugin, and "class" names
                    // the panel class that the container instantiates. A failing tab shows an
                    // error and the rest are still added.
                    String name = plugin.getResourceString(tab.getAttribute("name"));
                    String className = tab.getAttribute("class");

                    boolean eq = className.equals(selectedPanelClass);

                    final JPanel container = new ContractPanelContainer(this, className);

                    tabbedPane.add(container, name);
                    if (eq)
                    {
                        tabbedPane.setSelectedComponent(container);
                    }
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }


        // The listener is added only after all tabs exist, so adding and selecting during
        // construction does not trigger loads. The two calls after it then build and load the
        // initially selected panel once.
        tabbedPane.addChangeListener(e -> { tabChanged(); setData(); } );
        tabChanged();
        setData();
    }

    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());

        add(
            tabbedPane,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                   0, 0));
    }

    /**
     * A null panel means the selected container failed to build; the call is then a no-op.
     */
    public void setData()
    {
        final ContractPanel panel = getPanel();
        if (panel == null)
            return;

        panel.trySetData();
    }

    public void newItem()
    {
        final ContractPanel panel = getPanel();
        if (panel != null)
            panel.newItem();
    }

    public void copyItem()
    {
        final ContractPanel panel = getPanel();
        if (panel != null)
            panel.copyItem();
    }

    public void editItem()
    {
        final ContractPanel panel = getPanel();
        if (panel != null)
            panel.editItem();
    }

    public void deleteItem()
    {
        final ContractPanel panel = getPanel();
        if (panel != null)
            panel.deleteItem();
    }

    /**
     * This assumes every tab is a ContractPanelContainer. Building happens lazily inside getPanel.
     */
    private ContractPanel getPanel()
    {
        return ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
    }

    private void tabChanged()
    {
        // The returned panel is unused; the call only forces the selected tab's panel to be built.
        ContractPanelContainer container = (ContractPanelContainer)tabbedPane.getSelectedComponent();
        container.getPanel();
    }

    public void actionPerformed(ActionEvent e)
    {
        final ContractPanel panel = ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
        if (panel == null)
            return;

        panel.actionPerformed(e);
    }

    public void setContractTitle( String title )
    {
        setTabTitle(title);
    }

    public String getContractTitle()
    {
        return tabTitle;
    }

    /**
     * Returns false if the user declines the deletion, chooses archiving but picks no folder, or
     * the service throws BGException. Other exceptions propagate to the caller.
     */
    public boolean deleteContract() throws Exception
    {
        if ( !ClientUtils.confirmDelete(tabTitle) )
            return false;

        int save = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сохранить копию договора в архиве?", "Сообщение",
                                                 JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        boolean needSave = save == JOptionPane.YES_OPTION;
        String deleteFolder = "";

        if (needSave)
        {
            // A blank folder means the user cancelled the folder choice, so deletion stops before
            // any server call.
            deleteFolder = getDeleteFolder();
            if (Utils.isBlankString(deleteFolder))
            {
                return false;
            }
        }

        try
        {
            getContext().getPort(ContractService.class).contractDelete(getContractId(), needSave, deleteFolder);
        }
        catch ( BGException e )
        {
            ClientUtils.showErrorMessageDialog(e);
            return false;
        }
        return true;
    }

    private String getDeleteFolder() throws Exception
    {
        // If the server status check fails, the result stays "", which deleteContract treats as
        // cancellation.
        String result = "";

        Request request = new Request();
        request.setModule("contract");
        request.setAction("ArchiveFoldersList");

        Document doc = TransferManager.getDocument(request);

        if (ClientUtils.checkStatus(doc))
        {
            ComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox(XMLUtils.selectElement(doc, "//folder_list"), "/");
            FolderSelect fs = new FolderSelect(new JComboBox<>(model));
            result = fs.getFolder();
        }

        return result;
    }

    /**
     * The first tab whose container class name equals tabClass is selected and its panel is
     * returned, built if needed. It returns null when no tab matches.
     */
    public ContractPanel chooseTab(String tabClass)
    {
        for(int i = 0; i < tabbedPane.getComponentCount(); i++)
        {
            if(tabClass.equals(((ContractPanelContainer)tabbedPane.getComponentAt(i)).getClassName()))
            {
                tabbedPane.setSelectedComponent(tabbedPane.getComponentAt(i));
                return ((ContractPanelContainer)tabbedPane.getComponentAt(i)).getPanel();
            }
        }
        return null;
    }
}
