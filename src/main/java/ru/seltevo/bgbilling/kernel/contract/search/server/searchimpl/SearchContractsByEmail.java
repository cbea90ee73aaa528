/*
 * Finds contracts through the email column of the contract parameter table. check accepts any
 * non-blank input that contains "@". search gathers at most 21 distinct contract ids from the rows
 * whose email contains the input. It then loads each contract, skips those excluded by the
 * sub-contract or hidden filters, and returns JSON rows with status, colour and today's balance.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl;

import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchableFilters;
import ru.seltevo.bgbilling.kernel.contract.search.server.AbstractContractSearchable;
import ru.seltevo.common.model.Page;

/**
 * SearchContractsByEmail - ищем по значению параметра типа 3.
 */
public class SearchContractsByEmail extends AbstractContractSearchable {

    /**
     * Name of the status field in each result row.
     */
    private final String CONTRACT_STATUS = "status";

    @Override
    public boolean check(String searchData) {
        return searchData != null && !searchData.trim().isEmpty()
                && searchData.contains("@");
    }

    @Override
    public List<JSONObject> search(String searchData, int moduleId, ContractSearchableFilters filters, Holder<Page> pageHolder) throws Exception {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        Connection con = serverContext.getConnection();
        Set<Integer> cids = new HashSet<>();
        // INSTR returns the position of the input inside the email, or 0 when it is absent, so any
        // email that contains the input as a substring matches.
        try (PreparedStatement psSelect = con.prepareStatement("SELECT * FROM contract_parameter_type_3 WHERE INSTR(email,?)")) {
            psSelect.setString(1, searchData);
            try (ResultSet resultSet = psSelect.executeQuery()) {
                while (resultSet.next()) {
                    cids.add(resultSet.getInt("cid"));
                    // The size is checked after adding, so reading stops once the set holds 21
                    // distinct ids. Repeated rows for the same contract do not count toward that
                    // limit.
                    if (cids.size() > 20) {
                        break;
                    }
                }
            }
        }
        List<JSONObject> result = new ArrayList<>();
        try (ContractDao contractDao = new ContractDao(con, serverContext.getUserId()); BalanceUtils balanceUtils = new BalanceUtils(con)) {
            for (Integer cid : cids) {
                Contract contract = contractDao.get(cid);
                // Missing contracts and contracts excluded by either filter are skipped without
                // error.
                if (contract == null || (!filters.isShowSubContracts() && contract.isSub()) || (!filters.isShowHidden() && contract.isHidden())) {
                    continue;
                }
                result.add(convertJSONFromContract(contract, balanceUtils));
            }
        }
        return result;
    }

    @Override
    public String getTitle() {
        return "Поиск договоров по Email из параметров договора (полное совпадение адреса)";
    }

    /**
     * Any status above 0 colours the row red; the balance is read for today's date on each call.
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
}
