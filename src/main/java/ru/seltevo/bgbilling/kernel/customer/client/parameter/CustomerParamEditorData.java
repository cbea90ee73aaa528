/*
 * Carries what a contact editor dialog needs: the owning panel, the contact type, a title, the
 * client context and the contact JSON array. Setters return this, so callers fill it in one
 * chained expression, as initActions does. Nothing is validated, and any field whose setter is not
 * called stays null.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import org.json.JSONArray;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

public class CustomerParamEditorData {
    protected CustomerParamPanel customerParamPanel;
    protected CustomerContactType contactType;
    protected String parameterTitle;
    protected ClientContext clientContext;
    /**
     * Stored as the reference passed to setData; initActions passes the array read from the
     * customer JSON for contactType.
     */
    protected JSONArray data;

    public CustomerParamPanel getCustomerParamPanel() {
        return customerParamPanel;
    }

    public CustomerContactType getContactType() {
        return contactType;
    }

    public String getParameterTitle() {
        return parameterTitle;
    }

    public ClientContext getClientContext() {
        return clientContext;
    }

    public JSONArray getData() {
        return data;
    }

    public CustomerParamEditorData setParameterTitle(String parameterTitle) {
        this.parameterTitle = parameterTitle;
        return this;
    }


    public CustomerParamEditorData setClientContext(ClientContext clientContext) {
        this.clientContext = clientContext;
        return this;
    }

    public CustomerParamEditorData setData(JSONArray data) {
        this.data = data;
        return this;
    }

    public CustomerParamEditorData setCustomerParamPanel(CustomerParamPanel customerParamPanel) {
        this.customerParamPanel = customerParamPanel;
        return this;
    }

    public CustomerParamEditorData setContactType(CustomerContactType contactType) {
        this.contactType = contactType;
        return this;
    }
}
