/*
 * Hosts a module's contract properties panel and, when that panel permits it, a second tab listing
 * the contract's allowed services. init stores the module's client package. setData then loads
 * "<package>.ServicePropertiesPanel" by reflection on first use, caches it by class name and shows
 * it as a card, falling back to the "0" placeholder card on failure. If the active panel allows
 * services, the view is rebuilt as two tabs and the services table is filled from a
 * "ContractServices" request. newItem, editItem, deleteItem and actionPerformed go to the
 * properties panel while its tab is showing, and otherwise act on the services list through
 * serviceEditor.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceEditor;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_Module extends ContractSubPanel {

    /**
     * Column keys that editItem uses to read the selected service row and prefill the editor.
     */
    private final static String COL_COMMENT = "f3";
    private final static String COL_SERVICE_ID = "f4";
    private final static String COL_DATE = "f2";

    /**
     * Null until the three-argument init runs. While it is null, setData only shows the
     * placeholder card.
     */
    private String packageClient;
    /**
     * Cache of property panels keyed by class name, plus the placeholder under "0". Each panel
     * class is therefore built at most once per sub-panel once its creation succeeds.
     */
    private Map<String, ServicePanel> servicePanels = new HashMap<>();

    private JTabbedPane mainTabbedPane = new JTabbedPane();
    private CardLayout cardLayoutModulePanel = new CardLayout();
    private BGDialogToolBar moduleToolBar = new BGDialogToolBar();
    private BGTable servicesTable = new BGTable();
    private JPanel moduleConfigContainer = new JPanel();
    private ServiceEditor serviceEditor = new ServiceEditor();

    /**
     * The panel that receives delegated actions. It starts as the placeholder and is replaced on
     * each setData.
     */
    private ServicePanel panel = null;

    /**
     * moduleTab is always shown. serviceListTab is shown only inside mainTabbedPane, which setData
     * adds only when services are allowed.
     */
    private JPanel moduleTab = new JPanel(new GridBagLayout());
    private JPanel serviceListTab = new JPanel(new GridBagLayout());

    public ContractSubPanel_Module() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Runs after jbInit even if jbInit failed. Single selection keeps getSelectedRow in
        // editItem and deleteItem on the same row whose id was read.
        servicesTable.setHeader(rb_name, moduleDoc, "services");
        servicesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        servicesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table_mouseClicked(e);
            }
        });
    }

    private void jbInit() throws Exception {

        moduleToolBar.setOrientation(JToolBar.HORIZONTAL);
        moduleToolBar.setMargin(new Insets(5, 5, 5, 5));
        moduleToolBar.setBorderPainted(false);
        moduleToolBar.setFloatable(false);
        // Toolbar actions go to PropertyToolBarActionListener, which forwards them to whichever
        // card is currently visible.
        moduleToolBar.setActionListener(new PropertyToolBarActionListener());
        moduleConfigContainer.setLayout(cardLayoutModulePanel);
        panel = new ServicePanel();

        panel.add(new JLabel("Свойства недоступны"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The placeholder is registered under "0" in both the cache and the card layout. The
        // failure path and the no-package path show it by that name.
        servicePanels.put("0", panel);
        moduleConfigContainer.setLayout(cardLayoutModulePanel);
        moduleConfigContainer.add(panel, "0");

        // When the editor reports "closeEditor", the whole sub-panel reloads, which refreshes the
        // services table.
        serviceEditor.addPropertyChangeListener(evt -> {
            if ("closeEditor".equals(evt.getPropertyName()))
                setData();
        });
        // The list gets 0.3 of the vertical space and the editor 0.7.
        serviceListTab.add(new JScrollPane(servicesTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.3,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        serviceListTab.add(serviceEditor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.7,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));


        moduleTab.add(moduleToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        moduleTab.add(moduleConfigContainer, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(moduleTab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void init(String module, int mid, String packageClient) {
        super.init(module, mid);
        this.packageClient = packageClient;
    }

    @Override
    public void setData() {
        if (packageClient != null) {
            try {
                // For example, package "x.y" gives the class name "x.y.ServicePropertiesPanel",
                // which is also the cache key and card name.
                String className = packageClient + ".ServicePropertiesPanel";
                panel = servicePanels.get(className);
                if (panel == null) {
                    try {
                        Class<?> clazz = Class.forName(className);
                        // module may be replaced by the "module.id" value from the panel package's
                        // "setup" bundle before the client context is built.
                        module = ClientUtils.getValueFromResourceBundle(clazz.getPackage().getName() + ".setup", "module.id", module);
                        ClientContext context = new ClientContext(module, getModuleId(), getContractId(), rb_name);
                        // The context is pushed only around construction and first load. The
                        // finally block pops it even if the constructor or init throws, keeping
                        // pushes and pops balanced.
                        ClientContext.push(context);
                        try {
                            panel = (ServicePanel) clazz.getConstructor().newInstance();
                            panel.init(getContractId(), getModuleId(), 0);
                            // The card is added and shown before caching. If init throws, nothing
                            // is cached and the next setData tries the class again.
                            moduleConfigContainer.add(className, panel);
                            cardLayoutModulePanel.show(moduleConfigContainer, className);
                            servicePanels.put(className, panel);
                            panel.trySetData();
                        } finally {
                            ClientContext.pop();
                        }
                    } catch (Exception ex) {
                        // On any failure the placeholder becomes the active panel, so delegated
                        // actions and the toolbar go to it.
                        panel = servicePanels.get("0");
                        cardLayoutModulePanel.show(moduleConfigContainer, "0");
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                } else {
                    cardLayoutModulePanel.show(moduleConfigContainer, className);
                    panel.trySetData();
                }
                if (panel != null) {
                    if (!panel.isAllowedServiceAvaliable()) {
                        // Services are not allowed, so the view drops back to just the properties
                        // tab with no tabbed pane.
                        removeAll();
                        add(moduleTab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    } else {
                        // Read before removeAll, which would hide the tab, so that a user viewing
                        // the services list stays on it after the rebuild.
                        boolean isSecondTabVisible = serviceListTab.isShowing();
                        removeAll();
                        add(mainTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                        // Both tab components are re-added on every call. JTabbedPane removes an
                        // existing tab for the same component first, so there are still two tabs.
                        mainTabbedPane.addTab("Свойства", moduleTab);
                        mainTabbedPane.addTab("Разрешенные услуги", serviceListTab);
                        if (isSecondTabVisible)
                            mainTabbedPane.setSelectedIndex(1);
                        // The document is stored only when its status check passes, but the table
                        // is updated from its "//table" node either way.
                        Request request = new Request().setModule("contract").setAction("ContractServices")
                                .setContractId(getContractId()).setModuleId(getModuleId());
                        Document doc = getDocument(request);
                        if (ClientUtils.checkStatus(doc)) {
                            setDocument(doc);
                        }
                        servicesTable.updateData(XMLUtils.selectNode(doc, "//table"));
                    }
                }
                // The toolbar is re-initialised from whichever panel is now active, whether the
                // placeholder or the loaded one.
                if (panel != null)
                    panel.initModuleToollBar(moduleToolBar);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        } else {
            cardLayoutModulePanel.show(moduleConfigContainer, "0");
        }
    }

    private void table_mouseClicked(MouseEvent e) {
        // Only a left-button double-click opens the editor for the selected row.
        if (!SwingUtilities.isLeftMouseButton(e))
            return;
        if (e.getClickCount() == 2) {
            editItem();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // isShowing is false when the services tab is selected and also when this sub-panel is off
        // screen. In both cases the action goes to the superclass.
        if (moduleTab.isShowing()) {
            panel.actionPerformed(e);
        } else super.actionPerformed(e);
    }

    @Override
    public void newItem() {
        if (moduleTab.isShowing()) {
            panel.newItem();
        } else {
            // Id 0 opens the editor for a new entry, with the service box enabled so a service can
            // be chosen.
            serviceEditor.setId(0);
            serviceEditor.init(serviceEditor.getModule(), getModuleId());
            serviceEditor.setContractId(getContractId());
            serviceEditor.trySetData();
            serviceEditor.setServicesBoxEnable(true);
            serviceEditor.setVisible(true);
        }
    }

    @Override
    public void editItem() {
        if (moduleTab.isShowing()) {
            panel.editItem();
        } else {
            int id = Utils.parseInt(ClientUtils.getRowId(servicesTable, "Выберите услугу для редактирования", null));
            // Only a nonzero parsed row id opens the editor. Otherwise nothing changes.
            if (id != 0) {
                serviceEditor.setId(id);
                serviceEditor.init(serviceEditor.getModule(), getModuleId());
                serviceEditor.setContractId(getContractId());
                serviceEditor.trySetData();
                // The service choice is locked when editing an existing entry. Its comment,
                // service id and date are taken from the selected row.
                serviceEditor.setServicesBoxEnable(false);

                int row = servicesTable.getSelectedRow();

                String comment = servicesTable.getRowId(row,COL_COMMENT);
                String serviceId = servicesTable.getRowId(row,COL_SERVICE_ID);
                String date = servicesTable.getRowId(row,COL_DATE);

                serviceEditor.setEditData(serviceId, comment,date);
                serviceEditor.setVisible(true);
            }
        }
    }

    @Override
    public void deleteItem() {
        if (moduleTab.isShowing()) {
            panel.deleteItem();
        } else {
            String id = ClientUtils.getRowId(servicesTable, "Выберите услугу для удаления", null);
            if (id == null) {
                return;
            }
            String title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "service");

            // The confirmation title comes from the "service" column, falling back to column "1"
            // when that is null.
            if (title == null)
                title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "1");
            if (ClientUtils.confirmDelete(title)) {
                Request request = new Request().setModule("contract").setAction("DeleteContractService").setAttribute("id", id);
                // After the delete request, the contract tree is told to refresh for this module
                // and contract. setData below runs even if the user cancelled.
                ClientUtils.checkStatus(TransferManager.getDocument(request));
                EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
            }
            setData();
        }
    }

    class PropertyToolBarActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Forwards to the first visible card. CardLayout keeps one card visible at a time, and
            // every card added here is a ServicePanel, so the cast holds.
            for (int i = 0; i < moduleConfigContainer.getComponentCount(); i++) {
                ServicePanel panel = (ServicePanel) moduleConfigContainer.getComponent(i);
                if (panel.isVisible()) {
                    panel.actionPerformed(evt);
                    break;
                }
            }
        }
    }
}
