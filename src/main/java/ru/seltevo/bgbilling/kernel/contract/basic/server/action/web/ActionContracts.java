/*
 * Web actions for the client's contract pages: the main page, the customer's details, the contract
 * and subcontract lists, and a popup for switching contracts. customer() reads the Contract stored
 * in the HTTP session under "contract_general" and finds the customer linked to it at the current
 * moment. It then sets result parameters that depend on whether that customer is a FIZ or JUR
 * type, and finally dispatches to the "customer" view. contactToString flattens contact arrays
 * from the customer's JSON data into one line. changeContract builds its message from the Contract
 * stored in the session under "contract_current".
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;

import jakarta.servlet.http.HttpSession;

import java.time.LocalDateTime;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerF;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerU;

public class ActionContracts extends AbstractAction {

    public ActionContracts() {
        super("contract");
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute() throws BGException {

        setResultParam("pageTitle", "Клиент. Договоры");

        // When getBody is true, the request is dispatched straight to the contracts view.
        // Otherwise, including when the parameter is absent (it defaults to false), only the
        // jspPage parameter is set.
        if (req.getBoolean("getBody", false)) {
            requestDispatcher(this.moduleName, "../contract/contracts");
        } else {
            setResultParam("jspPage", "contract/contracts.jsp");
        }
    }

    @WebOperation(title = "Данные клиента")
    public void customer() throws Exception {

        HttpSession httpSession = context.getRequest().getSession();

        CustomerDao customerDao = new CustomerDao(con);
        // Requires the session to hold a Contract under "contract_general"; if it does not,
        // generalContract is null and the getId call below fails.
        Contract generalContract = (Contract) httpSession.getAttribute("contract_general");
        // Looks up the customer link that is valid at this moment. When there is none, no customer
        // parameters are set and only the final dispatch runs.
        Optional<CustomerLink> optional = customerDao.getCustomerLink(generalContract.getId(), LocalDateTime.now());
        if (optional.isPresent()) {
            Customer customer = customerDao.getCustomer(optional.get().getCustomerId());
            // The customer's raw data is parsed as JSON. The optQuery lookups below return null
            // for a missing path, and contactToString turns null into an empty string.
            JSONObject customerJSON = new JSONObject(customer.getData());

            // A customer type other than FIZ or JUR gets no type-specific parameters, but still
            // receives the customer and customerJson parameters below.
            if (customer.getCustomerType().equals(Customer.CustomerType.FIZ_CUSTOMER)) {
                CustomerF customerF = customer.toCustomerF();
                setResultParam("customerFioLast", customerF.getNameLast());
                setResultParam("customerFioFirst", customerF.getNameFirst());
                setResultParam("customerFioMiddle", customerF.getNameMiddle());
                setResultParam("customerPhone", contactToString(customerJSON.optQuery("/customer/contact/phone")));
                setResultParam("customerEmail", contactToString(customerJSON.optQuery("/customer/contact/email")));
                setResultParam("customerMobile", contactToString(customerJSON.optQuery("/customer/contact/mobile")));
            } else if (customer.getCustomerType().equals(Customer.CustomerType.JUR_CUSTOMER)) {
                CustomerU customerU = customer.toCustomerU();

                setResultParam("customerName", customerU.getName());
                setResultParam("customerOgrn", customerU.getOgrn());
                // The director's post and FIO are joined with a space, and INN and KPP with " / ".
                // For example, INN 123 and KPP 456 give "123 / 456".
                setResultParam("customerDirector", customerU.getDirector().getPost() + " " + customerU.getDirector().getFio());
                setResultParam("customerInn", customerU.getInn() + " / " + customerU.getKpp());
                setResultParam("customerPhone", contactToString(customerJSON.optQuery("/customer/contact/phone")));
                setResultParam("customerEmail", contactToString(customerJSON.optQuery("/customer/contact/email")));
                setResultParam("customerAddress", customerU.getAddress());
                setResultParam("customerPostAddress", customerU.getPostAddress());
            }

            setResultParam("customer", customer);
            setResultParam("customerJson", customerJSON.toString());
        }
        requestDispatcher(this.moduleName, "customer");
    }

    /**
     * Only a JSONArray produces output; null or any other value yields "". Each element must be a
     * JSON object that has a "value" key, or org.json throws. Values are joined with "; ", so two
     * entries with values a and b give "a; b".
     */
    private String contactToString(Object object) {

        StringBuilder str = new StringBuilder();
        if (object instanceof JSONArray array) {
            int len = array.length();
            for (int index = 0; index < len; ++index) {
                JSONObject json = array.getJSONObject(index);
                str.append(str.length() > 0 ? "; " : "").append(json.get("value"));
            }
        }

        return str.toString();
    }

    @WebOperation(title = "Список договоров")
    public void contracts() throws BGException {
        requestDispatcher(this.moduleName, "contract_list");
    }

    @WebOperation(title = "Субдоговора")
    public void subcontracts() throws BGException {
        requestDispatcher(this.moduleName, "contract_sublist");
    }

    @WebOperation(title = "Переключиться на другой договор")
    public void changeContract() throws BGException {
        // Requires a Contract in the session under "contract_current". Its title is upper-cased,
        // so "ab-12" becomes "AB-12".
        String contractTitle = ((Contract) context.getRequest().getSession().getAttribute("contract_current")).getTitle().toUpperCase();
        // The template is read from moduleSetup when it exists and from setup otherwise, with a
        // built-in default. Every ${contractTitle} placeholder in it is replaced with the
        // upper-cased title.
        ActionMessage message = new ActionMessage("", "", "?", (moduleSetup != null ? moduleSetup : setup).get("web.message.switch.to.contract", "Переключение на договор ${contractTitle}").replaceAll("\\$\\{contractTitle\\}", contractTitle));
        message.setOnClose("reload");
        setResultParam("message", message);
        // The popup is dispatched to the "include" module's popup_message view, not to this
        // module.
        requestDispatcher("include", "popup_message");
    }
}
