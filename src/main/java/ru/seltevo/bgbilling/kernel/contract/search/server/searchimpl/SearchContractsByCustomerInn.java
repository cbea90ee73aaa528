/*
 * Finds contracts whose customer has a value under the INN key that matches the input. check
 * screens the input, and search looks up customers of one or both types by that key. It collects
 * the ids of the contracts linked to each customer as of now, then loads each contract and drops
 * those excluded by the sub-contract and hidden filters. The remaining contracts become JSON rows
 * with status, colour and today's balance, and metadata describes the four columns of those rows.
 * The ids are gathered in a set, so a contract linked to several matching customers appears once,
 * in no fixed order.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl;

import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchableFilters;
import ru.seltevo.bgbilling.kernel.contract.search.server.AbstractContractSearchable;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.model.Page;

/**
 * поиск договоров по ИНН клиента
 *
 */
public class SearchContractsByCustomerInn extends AbstractContractSearchable {

    /**
     * Key path under which customerDao.searchByKey looks up the search value.
     */
    private final String CUSTOMER_INN_KEY = "/customer/inn";
    /**
     * Status field name, shared by the row builder and the column metadata so both use the same
     * key.
     */
    private final String CONTRACT_STATUS = "status";

    /**
     * Accepts an optional sign followed by digits, at most 12 characters including the sign:
     * "7701234567" passes, while "1234567890123" (13 characters) and "77-01" fail. The input must
     * not be null, since matches is called on it directly.
     */
    @Override
    public boolean check(String searchData) {
        if(!searchData.matches("[-+]?\\d+")) {
            return false;
        }
        if(searchData.length() > 12) {
            return false;
        }
        return true;
    }

    /**
     * All contract ids are gathered before the contract and balance helpers are opened, so each
     * contract is loaded and priced once.
     */
    @Override
    public List<JSONObject> search(String searchData, int moduleId, ContractSearchableFilters filters, Holder<Page> pageHolder) throws Exception {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        Connection con = serverContext.getConnection();
        List<JSONObject> result = new ArrayList<>();
        Set<Integer> cidsOfCustomer = new HashSet<>();

        CustomerDao customerDao = new CustomerDao(con);

        // A type filter of -1 searches both JUR_CUSTOMER and FIZ_CUSTOMER, with one query each.
        if(filters.getTypeContract() == -1) {
            JSONArray customers = customerDao.searchByKey(Customer.CustomerType.JUR_CUSTOMER, CUSTOMER_INN_KEY, searchData);
            for (int x=0; x < customers.length(); x++) {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }

            customers = customerDao.searchByKey(Customer.CustomerType.FIZ_CUSTOMER, CUSTOMER_INN_KEY, searchData);
            for (int x=0; x < customers.length(); x++) {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }
        } else {
            // Only 0 selects FIZ_CUSTOMER; any other value, such as 1 or 5, selects JUR_CUSTOMER.
            Customer.CustomerType type = filters.getTypeContract() == 0 ? Customer.CustomerType.FIZ_CUSTOMER : Customer.CustomerType.JUR_CUSTOMER;
            JSONArray customers = customerDao.searchByKey(type, CUSTOMER_INN_KEY, searchData);
            for (int x=0; x < customers.length(); x++) {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }
        }

        // Both helpers are closed when the loop ends, even on an exception.
        try (ContractDao contractDao = new ContractDao(con, serverContext.getUserId()); BalanceUtils balanceUtils = new BalanceUtils(con)) {
            for(Integer cid: cidsOfCustomer) {
                Contract contract = contractDao.get(cid);
                // An id whose contract cannot be loaded is skipped instead of failing the search.
                if(contract != null && checkContractOnFilters(contract, filters)) {
                    result.add(convertJSONFromContract(contract, balanceUtils));
                }
            }
        }
        return result;
    }

    /**
     * A non-positive id, such as the 0 that optInt yields for a missing field, gives an empty set
     * without a query.
     */
    private Set<Integer> getCidsOfCustomer(int customerId, CustomerDao customerDao) throws Exception {
        if(customerId > 0) {
            return new HashSet<>(customerDao.getCustomerContracts(customerId, LocalDateTime.now()).stream().map(CustomerContract::getContractId).toList());
        }
      return Collections.emptySet();
    }

    private boolean checkContractOnFilters(Contract contract, ContractSearchableFilters filters) {

        if(!filters.isShowSubContracts() && contract.isSub()) {
            return false;
        }
        if(!filters.isShowHidden() && contract.isHidden()) {
            return false;
        }
        return true;
    }

    /**
     * Any status above 0 colours the row red, and status 0 gets an empty colour; the balance is
     * read for today's date.
     */
    private JSONObject convertJSONFromContract(Contract contract, BalanceUtils balanceUtils) {
        JSONObject object = new JSONObject();
        object.put("cid", contract.getId());
        object.put("contractTitle", contract.getTitle());
        object.put(CONTRACT_STATUS, contract.getStatus());
        object.put("color", contract.getStatus() > 0 ? "red" : "");
        object.put("balance", balanceUtils.getBalance(LocalDate.now(), contract.getId()));
        return object;
    }

    /**
     * Columns are listed in the same order as the row fields: id, title, status under the shared
     * key, and balance.
     */
    @Override
    public JSONObject metadata() {
        JSONObject metadata = new JSONObject();
        JSONArray titles = new JSONArray();
        titles.put(getTitleContractId("ID договора"));
        titles.put(getTitleContractTitle("Название"));
        titles.put(getTitle(CONTRACT_STATUS, "Статус"));
        titles.put(getTitleContractBalance("Баланс"));

        metadata.put("titles", titles);

        return metadata;
    }

    @Override
    public String getTitle() {
        return "Поиск договоров по ИНН клиента";
    }
}
