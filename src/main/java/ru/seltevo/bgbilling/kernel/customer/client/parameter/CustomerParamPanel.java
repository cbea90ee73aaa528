/*
 * Hosts the parameter editor for the current contract's customer. On refresh it picks a
 * legal-entity or individual sub-panel from the customer's personType, adds it once and loads its
 * fields. Field components call back into this panel to push a changed value, the contacts or the
 * bank details to the customer service. Each successful call replaces the "customer" entry of the
 * context's customer JSON with the server's answer, and later setData calls read that entry. A
 * CustomerPanelReinitEvent for the same contract clears and rebuilds the panel on the Swing event
 * thread.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.AbstractBGUPanel;

public class CustomerParamPanel
        extends BGUPanel
        implements EventSubscriber<CustomerPanelReinitEvent> {
    /**
     * Each refresh sets this again, and it is null when the context has no customer.
     */
    private Customer.CustomerType customerType = Customer.CustomerType.FIZ_CUSTOMER;
    // Панель обычного клиента
    private CustomerParamFPanel customerFParamPanel = null;
    // Панель юридического лица
    private CustomerParamUPanel customerUParamPanel = null;
    /**
     * Created by getCustomerService on first use and reused afterwards.
     */
    private CustomerService customerService = null;

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        // EventBus Subscribe
        EventBus.subscribe(CustomerPanelReinitEvent.class, this);
    }

    @Override
    public void onEvent(CustomerPanelReinitEvent event) {
        if (event.getContractId() == getContext().getContractId()) {
            // The rebuild is deferred to the event thread because removing and adding Swing
            // components belongs there.
            SwingUtilities.invokeLater(this::reinit);
        }
    }

    private void reinit() {
        // Emptying the panel first makes the refresh action build a new sub-panel, because it only
        // adds one while the component count is 0.
        removeAll();
        refresh();
        revalidate();
        repaint();
    }

    CustomerService getCustomerService() {
        if (customerService == null) {
            customerService = getContext().getPort(CustomerService.class);
        }
        return customerService;
    }

    /**
     * Returns true once the server has accepted the value and the context holds the returned
     * customer. Any exception, from the call or from parsing the response, shows an error dialog
     * and returns false.
     */
    public boolean updateCustomerValue(String key, String value) {
        try {
            JSONObject requestData = getContext().getCustomer();
            JSONObject response = new JSONObject(getCustomerService().customerParameterUpdate(getContext().getCustomerId(), key, value));
            // Writes the server's updated customer into the shared context object, so fields that
            // read it see the new state.
            requestData.put("customer", response.getJSONObject("customer"));

            //событие на обновление дерева контрактов
            EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));

            return true;
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
            return false;
        }
    }

    /**
     * Sends the whole contact list of one type as a JSON string. After the context is updated,
     * every contact field on the sub-panel that matches the current customer type reloads from it.
     */
    public void updateCustomerContact(CustomerContactType type, JSONArray array) {
        try {
            JSONObject requestData = getContext().getCustomer();
            JSONObject response = new JSONObject(getCustomerService().customerContactUpdate(getContext().getCustomerId(), type, array.toString()));
            requestData.put("customer", response.getJSONObject("customer"));

            switch (customerType) {
                case FIZ_CUSTOMER:
                    customerFParamPanel.contacts.forEach(CustomerParamCommonPanel.CustomerContactField::setData);
                    break;
                case JUR_CUSTOMER:
                    customerUParamPanel.contacts.forEach(CustomerParamCommonPanel.CustomerContactField::setData);
                    break;
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Sends the bank list and updates the context only; no fields are reloaded and no tree event
     * is published.
     */
    public void updateCustomerBank(JSONArray array) {
        try {
            JSONObject requestData = getContext().getCustomer();
            JSONObject response = new JSONObject(getCustomerService().customerBankUpdate(getContext().getCustomerId(), array.toString()));
            requestData.put("customer", response.getJSONObject("customer"));
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private void refresh() {
        performAction("refresh");
    }

    @Override
    protected void initActions() {
        // Обновить данные
        new AbstractBGUPanel.BGActionRefresh(e -> {
            try {
                JSONObject customer = getContext().getCustomer();
                // A null customer gives a null type, and that case is handled by the
                // individual-panel branches below.
                customerType = (customer != null) ? Customer.CustomerType.defineType(customer.optString("personType")) : null;

                // A sub-panel is built only when none is present and a customer exists. Later
                // refreshes reuse it, so a change of type takes effect only after a reinit has
                // emptied the panel.
                if (getComponentCount() == 0 && getContext().getCustomerId() > 0) {
                    if (customerType == Customer.CustomerType.JUR_CUSTOMER) {
                        add(customerUParamPanel = new CustomerParamUPanel(this), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    } else {
                        add(customerFParamPanel = new CustomerParamFPanel(this), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    }
                }

            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            // Data loading runs even if building failed above. The legal-entity panel is used only
            // when the type is JUR_CUSTOMER and that panel exists; otherwise the individual panel
            // is used if it exists.
            if (getContext().getCustomerId() > 0) {
                if (customerType == Customer.CustomerType.JUR_CUSTOMER && customerUParamPanel != null) {
                    customerUParamPanel.setData();
                } else if (customerFParamPanel != null) {
                    customerFParamPanel.setData();
                }
            }

        });
    }
}
