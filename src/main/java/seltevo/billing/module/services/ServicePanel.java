/*
 * A base panel for service module screens. It gets its resource bundle name from the package of
 * its runtime class and reads the module id from that bundle. setTabbedPanel builds a tabbed pane
 * of editor panels whose titles and class names come from bundle keys, and creates the classes by
 * reflection. actionPerformed sends reset, ok and cancel to those tabs: reset reloads them, ok
 * saves each tab in order and stops at the first failure. Helper methods pass contract, module and
 * object ids, a record id and shared parameters down to nested ServicePanel tabs. Other helpers
 * fill a contract object combo from a server request and read the AllowedServiceAvaliable flag
 * from the module document.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.GroupParent;

public
class ServicePanel extends BGPanel implements GroupParent {

    /**
     * Created by setTabbedPanel; the reset and ok branches of actionPerformed loop over it, so
     * setTabbedPanel must run before them.
     */
    protected JTabbedPane         editorsTabbedPane;
    /**
     * actionPerformed calls show on this panel with the card name table. That only works if this
     * layout has been installed on the panel and a card with that name has been added.
     */
    protected CardLayout          cardLayout;
    /**
     * When positive, buildObjectCombo fixes the combo on this object and locks it, and the init
     * helpers pass it on to nested panels.
     */
    protected int                 objectId;
    protected Map<String, Object> params;
    /**
     * Null unless the constructor received a context; otherwise getContext builds one the first
     * time it is called.
     */
    private   ClientContext       context    = null;

    public
    ServicePanel() {
        this.setLayout(new GridBagLayout());
        init();
    }

    public
    ServicePanel(ClientContext clientContext) {
        this.setLayout(new GridBagLayout());
        this.context = clientContext;
        init();
    }

    private
    void init() {
        // Uses the runtime class, so a subclass in package seltevo.billing.module.services gets
        // the bundle name seltevo.billing.module.services.setup.
        rb_name = getClass().getPackage().getName() + ".setup";
        // The current module value goes in as the third argument of the bundle lookup for
        // module.id.
        module = ClientUtils.getValueFromResourceBundle(rb_name, "module.id", module);

    }

    public
    void init(int contractId, int moduleId) {
        setContractId(contractId);
        setModuleId(moduleId);
    }

    public
    void init(int contractId, int moduleId, int objectId) {
        // objectId is stored before the contract and module ids are set.
        this.objectId = objectId;
        init(contractId, moduleId);
    }

    @Override
    public
    ClientContext getContext() {
        // Built once and then cached, so later changes to the contract or module id do not reach
        // it. It takes the module, the ids and the bundle name from this panel, and the customer
        // fields from the parent context.
        if (context == null) {
            ClientContext parentContext = super.getContext();
            context = new ClientContext(module, getModuleId(), getContractId(), rb_name);
            context.setCustomer(parentContext.getCustomer());
            context.setCustomerId(parentContext.getCustomerId());
            context.setCustomerAccount(parentContext.getCustomerAccount());
        }
        return context;
    }

    protected
    void initServiceSubPanel(JTabbedPane tabbedPane, int id) {
        Component   panel   = null;
        ServicePanel servicePanel;
        // Each nested ServicePanel tab gets its ids first and its id next, and only then loads its
        // data.
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            panel = tabbedPane.getComponentAt(i);
            if (panel instanceof ServicePanel) {
                servicePanel = (ServicePanel) panel;
                servicePanel.init(getContractId(), getModuleId(), objectId);
                servicePanel.setId(id);
                servicePanel.trySetData();
            }
        }
    }

    protected
    void setTabbedPanel() {
        setTabbedPanel("module.contract.tab");
    }

    protected
    void setTabbedPanel(String pref) {
        editorsTabbedPane = new JTabbedPane();
        cardLayout = new CardLayout();

        // If the key holds a list of tab numbers separated by spaces, only those tabs are added.
        // For example, module.contract.tab set to "2 5" reads module.contract.tab.2.title and
        // module.contract.tab.2.class, then the keys for tab 5. Without that key, tabs are
        // numbered from 1.
        String moduleTab = ClientUtils.getValueFromResourceBundle(rb_name, pref);
        if (moduleTab != null) {
            for (String tabIndex : moduleTab.split(" ")) {
                addTab(pref, tabIndex);
            }
        }
        else {
            int i;
            // A trailing dot is removed so the key prefix becomes pref.1. and not pref..1.
            if (pref.endsWith(".")) pref = pref.substring(0, pref.length() - 1);
            i = 1;
            // numbered tabs are added until the first missing one
            while (addTab(pref, String.valueOf(i++))) {

            }
        }
    }

    private
    boolean addTab(String pref, String tabIndex) {
        boolean flag = false;
        // For pref module.contract.tab and index 3, the prefix is module.contract.tab.3., followed
        // by title or class.
        String prefix    = pref + "." + tabIndex + ".";
        try {
            String        title     = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("title"));
            String        className = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("class"));
            // The tab is skipped and false is returned when either key is missing. In numbered
            // mode that also stops any further tabs from being added.
            if (title != null && className != null) {
                Class<?>          clazz     = Class.forName(className);
                // The class needs a public no-argument constructor and must be a JPanel. Any
                // failure is shown in a dialog and leads to a return of false.
                JPanel            panel     = (JPanel) clazz.getConstructor().newInstance();
                editorsTabbedPane.add(panel, title);

                // A BGUPanel tab gets its object id from the global ClientContext, not from this
                // panel's objectId field.
                if (panel instanceof BGUPanel) {
                    ((BGUPanel) panel).getContext().setObjectId(ClientContext.get().getObjectId());
                }

                flag = true;
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return flag;
    }

    public
    void initModuleToollBar(BGDialogToolBar toolBar) {
        // Only empties the toolbar here, adding no buttons of its own.
        toolBar.removeAll();
    }

    protected
    void buildObjectCombo(JComboBox<ComboBoxItem> object_CB, boolean showAll, String selected) {
        // A blank selection is treated as 0, the same id as the placeholder item inserted below.
        if (Utils.isBlankString(selected)) {
            selected = "0";
        }
        Request req = new Request();
        req.setModule("contract.object");
        req.setAction("ContractObjectList");
        req.setAttribute("showAll", showAll);
        req.setAttribute("currentObjectId", selected);
        req.setContractId(getContractId());
        // The combo is filled from /data/list only when the response passes the status check. The
        // placeholder is inserted at index 0 either way.
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc)) {
            try {
                ClientUtils.buildComboBox(object_CB, XMLUtils.selectElement(doc, "/data/list"), "");
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        object_CB.insertItemAt(new ComboBoxItem("0", "-----"), 0);
        // With objectId 7, the item with id 7 is selected and the combo is disabled. Otherwise the
        // item given by selected is chosen and the combo stays enabled.
        if (objectId > 0) {
            ClientUtils.setComboBoxSelection(object_CB, String.valueOf(objectId));
            object_CB.setEnabled(false);
        }
        else {
            ClientUtils.setComboBoxSelection(object_CB, selected);
            object_CB.setEnabled(true);
        }
    }

    protected
    void showMessageDialog() {
        ClientUtils.showErrorMessageDialog(
            "Операция недоступна. Не закрыт редактор.");
    }

    /**
     * Разрешено ли использование услуг,
     * отображаемых на интерфейсной части
     */
    public final
    boolean isAllowedServiceAvaliable() {
        return isAllowedServiceAvaliable(this.getClass());
    }

    public static
    boolean isAllowedServiceAvaliable(Class<?> clazz) {
        // The result stays false unless the class, the module document, the element and a value
        // that parses all exist. A null from Utils.parseBoolean also leaves it false.
        boolean isAval = false;
        if (clazz != null) {
            Document mDoc = ClientUtils.getModuleDoc(clazz);
            if (mDoc != null) {
                Element serviceAvaliable =
                    XMLUtils.getElement(mDoc, "AllowedServiceAvaliable");
                if (serviceAvaliable != null) {
                    String isAvaliable =
                        serviceAvaliable.getAttribute("value");
                    if (isAvaliable != null) {
                        Boolean b = Utils.parseBoolean(isAvaliable);
                        if (b != null) {
                            isAval = b.booleanValue();
                        }
                    }
                }
            }
        }
        return isAval;
    }

    public
    boolean updateData() {
        // This default is false. In the ok branch a false stops the loop before the reload, so a
        // ServicePanel tab has to override it to let ok finish.
        return false;
    }

    @Override
    public
    void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand)) {
            // Only ServicePanel tabs are reloaded here; other panel types are skipped.
            for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
                Component tab = editorsTabbedPane.getComponentAt(i);
                if (tab instanceof ServicePanel) {
                    ((ServicePanel) tab).trySetData();
                }
            }
        }
        else if ("ok".equals(actionCommand)) {
            Component comp;
            ServicePanel sp;
            Method m;
            Object o;
            // Tabs are saved in order. The first false result or exception stops the loop: later
            // tabs are not saved and the table card is not shown. Only when every tab succeeds
            // does the panel reload and show the table card.
            for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
                comp = editorsTabbedPane.getComponentAt(i);
                if (comp != null) {
                    if (comp instanceof ServicePanel) {
                        sp = (ServicePanel) comp;
                        if (!sp.updateData()) {
                            return;
                        }
                    }
                    else {
                        // other panels are saved through their own updateData method, if present
                        try {
                            m = comp.getClass().getMethod("updateData");
                            o = m.invoke(comp);
                            // The result is unboxed as a Boolean; a null or non-Boolean result
                            // throws, and the catch below reports it and stops.
                            if (!(Boolean) o) {
                                return;
                            }
                        } catch (Exception ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                            return;
                        }
                    }
                }
            }
            trySetData();
            cardLayout.show(this, "table");
        }
        else if ("cancel".equals(actionCommand)) {
            // Cancel saves nothing and only switches back to the table card.
            cardLayout.show(this, "table");
        }
        else super.actionPerformed(e);
    }

    protected
    void initServiceSubPanel(JTabbedPane jTabbedPane) {
        Component comp = null;
        // Unlike the overload that takes an id, this one only passes on the ids and sets no record
        // id and loads no data.
        for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
            comp = jTabbedPane.getComponentAt(i);
            if (comp instanceof ServicePanel) {
                ServicePanel servicePanel = (ServicePanel) comp;
                servicePanel.init(getContractId(), getModuleId(), objectId);
            }
        }
    }

    protected
    void setId(JTabbedPane jTabbedPane, int id) {
        Component comp = null;
        for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
            comp = jTabbedPane.getComponentAt(i);
            if (comp instanceof ServicePanel) {
                ServicePanel servicePanel = (ServicePanel) comp;
                servicePanel.setId(id);
            }
        }
    }

    public
    void setParams(Map<String, Object> params) {
        // Keeps the caller's own map, not a copy.
        this.params = params;
    }

    protected
    void setParams(JTabbedPane jTabbedPane, Map<String, Object> params) {
        Component comp = null;
        for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
            comp = jTabbedPane.getComponentAt(i);
            if (comp instanceof ServicePanel) {
                ServicePanel servicePanel = (ServicePanel) comp;
                // Every nested ServicePanel tab gets the same map instance, so a change made
                // through one tab is seen by all of them.
                servicePanel.setParams(params);
            }
        }
    }
}
