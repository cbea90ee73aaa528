/*
 * Gathers one contract's balance picture for a period into a WebBalanceData holder.
 * getWebBalanceData resolves the contract and its dependent sub-contracts, then fills the opening
 * balance, payments, charges, reserves and per-service account rows in that order. Each list is
 * paired with a type map built only from the type ids that list contains. Running totals go into
 * summa fields that start at zero, and getSumma5 combines them on demand. Every step uses the one
 * Connection passed in, and any failure surfaces as a BGMessageException.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ContractBalanceUtils {

    /**
     * Month-based entry point: month is 1-based here and is lowered by one before the Period is
     * built, whose other arguments are passed through as given; the fallback size for recent
     * charges is fixed at 3.
     */
    public static WebBalanceData getWebBalanceData(Connection con, int contractId, int month, int year) throws BGMessageException {
        Period period = new Period(year, month - 1, 1, 32);
        return getWebBalanceData(con, contractId, period, 3);
    }

    /**
     * The contract returned by the ContractManager lookup is dereferenced right away without a
     * null check, so callers must pass an id it can resolve; lastItems only sizes the charge
     * fallback search.
     */
    public static WebBalanceData getWebBalanceData(Connection con, int contractId, Period period, int lastItems) throws BGMessageException {
        WebBalanceData webBalanceData = new WebBalanceData();
        // Month and year are taken from the period start and reused later as the mm and yy
        // parameters of the account query.
        webBalanceData.setMonth(period.getMonthFrom());
        webBalanceData.setYear(period.getYearFrom());

        webBalanceData.setContractManager(new ContractManager(con));
        webBalanceData.setContract(webBalanceData.getContractManager().getContractById(contractId));

        // Payments, charges and account rows cover the main contract plus every id parsed from its
        // dependent sub-contract list, e.g. main id 10 with a sub list yielding 11 and 12 queries
        // 10, 11 and 12.
        List<Integer> contractIds = new ArrayList<>();
        contractIds.add(contractId);
        if (Utils.notBlankString(webBalanceData.getContract().getDependSubList()))
            contractIds.addAll(Utils.toIntegerList(webBalanceData.getContract().getDependSubList()));

        try(BalanceUtils balanceUtils = new BalanceUtils(con);) {
            // The opening balance at the period start is read only for a contract that is not
            // itself a dependent sub-contract; otherwise summa1 stays zero.
            if (!webBalanceData.getContract().isDependSub())
                webBalanceData.setSumma1(balanceUtils.getBalanceSumma1(period.getDateFrom(), contractId));

            try(PaymentTypeDao paymentTypeDao = new PaymentTypeDao(con)) {
                PaymentDao paymentDao = new PaymentDao(con);
                SearchResult<Payment> searchResult = new SearchResult();
                searchResult.setList(paymentDao.getPaymentList(contractIds, period, null));
                // When the period holds no payments, the list is replaced by the last 3 payments
                // of the same contracts, so summa2 then totals those rather than in-period
                // payments.
                if (searchResult.getList().isEmpty()) paymentDao.searchLastPaymentList(searchResult, contractIds, 3);
                webBalanceData.setPaymentList(searchResult.getList());
                // Distinct type ids are collected with a linear contains check, so the type map
                // below is fetched only for types that appear in the list.
                List<Integer> typeIds = new ArrayList<>();
                for (Payment payment : webBalanceData.getPaymentList()) {
                    int typeId = payment.getTypeId();
                    if (!typeIds.contains(typeId)) typeIds.add(typeId);
                    webBalanceData.setSumma2(webBalanceData.getSumma2().add(payment.getSum()));
                }
                webBalanceData.setPaymentTypeMap(paymentTypeDao.getTypeMapByIds(typeIds));
            }

            try(ChargeTypeDao chargeTypeDao = new ChargeTypeDao(con)) {
                ChargeDao chargeDao = new ChargeDao(con);
                SearchResult<Charge> searchResult = new SearchResult(period, null);
                chargeDao.searchChargeList(searchResult, contractIds);
                // Same fallback as for payments, but the number of recent charges comes from
                // lastItems; summa4 then totals whichever list is kept.
                if (searchResult.getList().isEmpty()) chargeDao.searchLastChargeList(searchResult, contractIds, lastItems);
                webBalanceData.setChargeList(searchResult.getList());
                List<Integer> typeIds = new ArrayList<>();
                for (Charge charge : webBalanceData.getChargeList()) {
                    int typeId = charge.getTypeId();
                    if (!typeIds.contains(typeId)) typeIds.add(typeId);
                    webBalanceData.setSumma4(webBalanceData.getSumma4().add(charge.getSum()));
                }
                webBalanceData.setChargeTypeMap(chargeTypeDao.getTypeMapByIds(typeIds));
            }

            try (ReserveTypeDao reserveTypeDao = new ReserveTypeDao(con)) {
                ReserveDao reserveDao = new ReserveDao(con);
                // Reserves are read for the main contract only, not its sub-contracts, and their
                // total goes to the separate reserve field, which getSumma5 does not use.
                webBalanceData.setReserveList(reserveDao.getReserveList(contractId, period, 2));
                List<Integer> typeIds = new ArrayList<>();
                BigDecimal reserveSum = BigDecimal.ZERO;
                for (Reserve reserve : webBalanceData.getReserveList()) {
                    reserveSum = reserveSum.add(reserve.getSum());
                    int typeId = reserve.getTypeId();
                    if (!typeIds.contains(typeId)) typeIds.add(typeId);
                }
                webBalanceData.setReserve(reserveSum);
                webBalanceData.setReserveTypeMap(reserveTypeDao.getTypeMapByIds(typeIds));
            }

            // Account rows join on service id; the contract ids are written into the IN list while
            // month and year are bound as parameters, and the database rounds each amount to two
            // decimals.
            String query = "SELECT t2.title, ROUND(t1.summa,2) FROM contract_account AS t1 LEFT JOIN service AS t2 ON t1.sid=t2.id " +
                    "WHERE cid IN ( " + Utils.toString(contractIds) + " ) AND mm=? AND yy=?";
            try(PreparedStatement ps = con.prepareStatement(query)) {
               ps.setInt(1, webBalanceData.getMonth());
               ps.setInt(2, webBalanceData.getYear());

               try(ResultSet rs = ps.executeQuery()) {
                   while (rs.next()) {
                       String[] str = new String[2];

                       BigDecimal value = rs.getBigDecimal(2);
                       String title = rs.getString(1);
                       // The LEFT JOIN leaves the title null when no service matches sid, and such
                       // rows are shown with a question mark.
                       str[0] = title == null ? "?" : title;
                       // Each row is kept as a two-element array of title and amount text, and the
                       // amount is also added to summa3.
                       str[1] = String.valueOf(value);
                       webBalanceData.getAccountList().add(str);
                       webBalanceData.setSumma3(webBalanceData.getSumma3().add(value));
                   }
               }
            }

            // The event is stored on the result before the request, so the caller gets the same
            // instance that was handed to EventProcessor.
            webBalanceData.setEvent(new ContractWebMessagesEvent(contractId));
            EventProcessor.getInstance().request(webBalanceData.getEvent());
        } catch (Exception e) {
            // Any exception, SQL or otherwise, is rethrown as BGMessageException carrying only its
            // localized message; the try-with-resources blocks have already closed their
            // statements and DAOs, and the partly filled holder is discarded.
            throw new BGMessageException(e.getLocalizedMessage());
        }

        return webBalanceData;
    }

    /**
     * Result holder; the summa fields and reserve start at zero so the loops can add to them
     * directly, and month and year stay -1 until set.
     */
    public static class WebBalanceData {
        private int month = -1;
        private int year = -1;
        private BigDecimal summa1 = BigDecimal.ZERO;
        private BigDecimal summa2 = BigDecimal.ZERO;
        private BigDecimal summa3 = BigDecimal.ZERO;
        private BigDecimal summa4 = BigDecimal.ZERO;
        private BigDecimal reserve = BigDecimal.ZERO;
        private ContractManager contractManager = null;
        private Contract contract = null;
        private List<Charge> chargeList = null;
        private List<Payment> paymentList = null;
        private List<Reserve> reserveList = null;
        private Map<Integer, ChargeType> chargeTypeMap = null;
        private Map<Integer, PaymentType> paymentTypeMap = null;
        private Map<Integer, ReserveType> reserveTypeMap = null;
        /**
         * The only list created eagerly, because the account loop appends to it through the getter
         * instead of setting a new list.
         */
        private List<String[]> accountList = new ArrayList<>();

        private ContractWebMessagesEvent event;

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public BigDecimal getSumma1() {
            return summa1;
        }

        public void setSumma1(BigDecimal summa1) {
            this.summa1 = summa1;
        }

        public BigDecimal getSumma2() {
            return summa2;
        }

        public void setSumma2(BigDecimal summa2) {
            this.summa2 = summa2;
        }

        public BigDecimal getSumma3() {
            return summa3;
        }

        public void setSumma3(BigDecimal summa3) {
            this.summa3 = summa3;
        }

        public BigDecimal getSumma4() {
            return summa4;
        }

        public void setSumma4(BigDecimal summa4) {
            this.summa4 = summa4;
        }

        public BigDecimal getReserve() {
            return reserve;
        }

        public void setReserve(BigDecimal reserve) {
            this.reserve = reserve;
        }

        /**
         * Net figure computed on each call as summa1 + summa2 - summa3 - summa4, e.g. 100 + 50 -
         * 30 - 20 = 100; the reserve total is not part of it.
         */
        public BigDecimal getSumma5() {
            return summa1.add(summa2).subtract(summa3).subtract(summa4);
        }

        public ContractManager getContractManager() {
            return contractManager;
        }

        public void setContractManager(ContractManager contractManager) {
            this.contractManager = contractManager;
        }

        public Contract getContract() {
            return contract;
        }

        public void setContract(Contract contract) {
            this.contract = contract;
        }

        public List<Payment> getPaymentList() {
            return paymentList;
        }

        public void setPaymentList(List<Payment> paymentList) {
            this.paymentList = paymentList;
        }

        public Map<Integer, PaymentType> getPaymentTypeMap() {
            return paymentTypeMap;
        }

        public void setPaymentTypeMap(Map<Integer, PaymentType> paymentTypeMap) {
            this.paymentTypeMap = paymentTypeMap;
        }

        public List<Charge> getChargeList() {
            return chargeList;
        }

        public void setChargeList(List<Charge> chargeList) {
            this.chargeList = chargeList;
        }

        public Map<Integer, ChargeType> getChargeTypeMap() {
            return chargeTypeMap;
        }

        public void setChargeTypeMap(Map<Integer, ChargeType> chargeTypeMap) {
            this.chargeTypeMap = chargeTypeMap;
        }

        public List<Reserve> getReserveList() {
            return reserveList;
        }

        public void setReserveList(List<Reserve> reserveList) {
            this.reserveList = reserveList;
        }

        public Map<Integer, ReserveType> getReserveTypeMap() {
            return reserveTypeMap;
        }

        public void setReserveTypeMap(Map<Integer, ReserveType> reserveTypeMap) {
            this.reserveTypeMap = reserveTypeMap;
        }

        public List<String[]> getAccountList() {
            return accountList;
        }

        public void setAccountList(List<String[]> accountList) {
            this.accountList = accountList;
        }

        public ContractWebMessagesEvent getEvent() {
            return event;
        }

        public void setEvent(ContractWebMessagesEvent event) {
            this.event = event;
        }
    }
}
