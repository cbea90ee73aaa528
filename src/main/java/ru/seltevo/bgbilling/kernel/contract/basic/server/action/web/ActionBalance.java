/*
 * Serves the balance pages of the current contract: a summary, payments, charges, monthly
 * accruals, reserves, and a transfer of funds from a super-contract to its subcontracts. Each
 * operation puts its data into result parameters and then forwards to a named view. Payments,
 * charges, accruals and reserves build their date range the same way: periodMonth months back from
 * today, or from the contract start date when periodMonth is zero or less. That start date comes
 * from the contract stored in the session as contract_current. Private helpers read accrual rows
 * by month, create the receipt-link object from a plugin extension and show error popups.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractBalanceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebAction(title = "Баланс")
public class ActionBalance
        extends AbstractAction
{
    public ActionBalance()
    {
        super( "contract" );
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
            throws Exception
    {
        setResultParam("pageTitle", getPageTitle(3, moduleName));
        setResultParam("jspPage", "contract/balance_body.jsp");
    }

    @WebOperation(title = "Сводная информация")
    public void balanceInfo()
            throws Exception
    {
        LocalDate currentLocalDate = LocalDate.now();

        // The list has one element because addAccountData takes a list of ids for its IN clause.
        List<Integer> contractIds = Arrays.asList( contractId );

        ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();
        ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(con, contractId);
        ConvergenceBalance convergenceBalance = convergenceBalanceManager.getBalance(context.getConnectionSet(), contractId, System.currentTimeMillis());

        Map<Integer, String> statusMap = new HashMap<>();
        // The status names come from a setup key, with a built-in default. Pairs are split on ";"
        // and each pair on ":", so "2:Отключен" maps 2 to "Отключен".
        Utils.stringToPairs(Setup.getSetup().get( "contract.status.list",
                "0:Активен;1:В отключении;2:Отключен;3:Закрыт;4:Приостановлен;5:В подключении"),";", ":").forEach(pair -> {
            statusMap.put(Utils.parseInt(pair[0]), pair[1]);
        });

        setResultParam("balanceDatetime", new Date() );
        setResultParam("balanceSum", convergenceBalance.getBalance() );
        setResultParam("contractRuntime", contractRuntime );
        setResultParam("contractStatusMap", statusMap);

        //	баланс
        Period balanceCommonPeriod = new Period( currentLocalDate.withDayOfMonth( 1 ).minusMonths( 1 ), currentLocalDate );

        // The summary period runs from the first day of the previous month to today. For example,
        // if today is the 15th, it starts on the 1st of the month before.
        ContractBalanceUtils.WebBalanceData webBalanceData = ContractBalanceUtils.getWebBalanceData( con, contractId, balanceCommonPeriod, 3 );

        List<Object[]> balanceAccounts = new ArrayList<>();
        // Accruals for the current month are added first, then those for the previous month, in
        // one list.
        addAccountData(currentLocalDate, contractIds, balanceAccounts);
        addAccountData(currentLocalDate.minusMonths( 1 ), contractIds, balanceAccounts);
        setResultParam("balanceAccounts", balanceAccounts);

        setResultParam("webBalanceData", webBalanceData);

        // The has_independent_subs flag is set only when getSubContracts with mode 1 returns at
        // least one contract.
        int subCount = webBalanceData.getContractManager().getSubContracts(contractId, 1).size();
        if (subCount > 0)
        {
            setResultParam("has_independent_subs", "1");
        }

        List<String> messages = webBalanceData.getEvent().getMessages();
        if (messages.size() > 0)
        {
            setResultParam("messages", messages);
        }

        // The receipt link is attached to the summary, payments and charges views, but not to
        // accruals, reserves or transfer.
        setResultParamReceiptLink();

        requestDispatcher(moduleName, "balance_data");
    }

    @WebOperation(title = "Платежи")
    public void payments()
            throws Exception
    {
        // Six months is the default depth. A value of zero or less makes the range start at the
        // contract's start date.
        int periodMonth = req.getInt("periodMonth", 6);
        try (PaymentTypeDao paymentTypeDao = new PaymentTypeDao(con))
        {
            LocalDate currentLocalDate = LocalDate.now();

            // Requires the session to hold the current contract under contract_current, because
            // its start date is read for the open-ended range.
            Contract currentContract = (Contract) context.getRequest().getSession().getAttribute("contract_current");
            Date currentContractDateFrom = currentContract.getDateFrom();

            Period period = new Period(
                    periodMonth > 0 ? currentLocalDate.minusMonths(periodMonth) : TimeUtils.convertDateToLocalDate(currentContractDateFrom),
                    currentLocalDate);

            SearchResult<Payment> paymentSearchResult = new SearchResult<>(period, null);

            new PaymentDao(con).searchPaymentList(paymentSearchResult, Arrays.asList(contractId) );

            List<Payment> paymentList = paymentSearchResult.getList();

            // Distinct type ids are collected in order of first appearance, so the type map is
            // loaded once for just the types present in the list.
            List<Integer> typeIdList = new ArrayList<>();
            for (Payment payment : paymentList)
            {
                int typeId = payment.getTypeId();
                if (!typeIdList.contains(typeId))
                {
                    typeIdList.add(typeId);
                }
            }

            setResultParam("balancePeriod", period);
            setResultParam("balancePayments", paymentList);
            setResultParam("balancePaymentTypes", paymentTypeDao.getTypeMapByIds(typeIdList));
        }

        setResultParamReceiptLink();

        requestDispatcher(moduleName, "balance_payments");
    }

    @WebOperation(title = "Списания")
    public void charges()
            throws Exception
    {
        // Same period and distinct-type logic as payments, applied to charges and their types.
        int periodMonth = req.getInt("periodMonth", 6);
        try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao(con))
        {
            LocalDate currentLocalDate = LocalDate.now();

            Contract currentContract = (Contract) context.getRequest().getSession().getAttribute("contract_current");
            Date currentContractDateFrom = currentContract.getDateFrom();

            Period period = new Period(
                    periodMonth > 0 ? currentLocalDate.minusMonths(periodMonth) : TimeUtils.convertDateToLocalDate(currentContractDateFrom),
                    currentLocalDate);

            SearchResult<Charge> chargeSearchResult = new SearchResult<>(period, null);

            new ChargeDao(con).searchChargeList(chargeSearchResult, Arrays.asList(contractId));

            List<Charge> chargeList = chargeSearchResult.getList();

            List<Integer> typeIdList = new ArrayList<>();
            for (Charge charge : chargeList) {
                int typeId = charge.getTypeId();
                if (!typeIdList.contains(typeId))
                {
                    typeIdList.add(typeId);
                }
            }

            setResultParam("balancePeriod", period);
            setResultParam("balanceCharges", chargeList);
            setResultParam("balanceChargeTypes", chargeTypeDao.getTypeMapByIds(typeIdList));

        }

        setResultParamReceiptLink();

        requestDispatcher(moduleName, "balance_charges");
    }

    @WebOperation(title = "Наработка")
    public void accounts()
            throws Exception
    {
        List<Object[]> accountList = new ArrayList<>();
        List<Integer> contractIds = Arrays.asList( contractId );
        int periodMonth = req.getInt("periodMonth", 6);
        LocalDate currentLocalDate = LocalDate.now();

        Contract currentContract = (Contract) context.getRequest().getSession().getAttribute("contract_current");
        Date currentContractDateFrom = currentContract.getDateFrom();

        Period period = new Period(
        periodMonth > 0 ? currentLocalDate.minusMonths( periodMonth ) : TimeUtils.convertDateToLocalDate(currentContractDateFrom),
        currentLocalDate);

        LocalDate fistLocalDate = currentLocalDate;
        // Works out where the month loop stops. With periodMonth 6 the stop date is today minus
        // six months. The cursor goes today, minus 1, ..., minus 5, and minus 6 equals the stop
        // date, so six months are listed. With 0 the stop date is the last day of the month before
        // the contract's start month, so the start month itself is still included.
        LocalDate periodStartLocalDate = (periodMonth == 0) ? period.getLocalDateFrom().withDayOfMonth( 1 ).minusDays(1) : period.getLocalDateFrom();
        while (fistLocalDate.isAfter( periodStartLocalDate ))
        {
            // Only the month and year of the date passed in are used by addAccountData, so each
            // pass adds one calendar month of rows.
            addAccountData(currentLocalDate, contractIds, accountList);

            currentLocalDate = currentLocalDate.minusMonths( 1 );
            fistLocalDate = currentLocalDate;
        }

        setResultParam("balancePeriod", period);
        setResultParam("balanceAccounts", accountList);
        requestDispatcher(moduleName, "balance_accounts");
    }

    @WebOperation(title = "Резервы")
    public void reserves()
            throws Exception
    {
        // Same period and distinct-type logic as payments, applied to the reserve list.
        int periodMonth = req.getInt("periodMonth", 6);
        try (ReserveTypeDao reserveTypeDao = new ReserveTypeDao(con))
        {
            final ReserveDao reserveDao = new ReserveDao(con);
            LocalDate currentLocalDate = LocalDate.now();

            Contract currentContract = (Contract) context.getRequest().getSession().getAttribute( "contract_current" );
            Date currentContractDateFrom = currentContract.getDateFrom();

            Period period = new Period(
                   periodMonth > 0 ? currentLocalDate.minusMonths( periodMonth ) : TimeUtils.convertDateToLocalDate(currentContractDateFrom),
            currentLocalDate);

            final List<Reserve> reserveList = reserveDao.getReserveList(contractId, period, 2);

            List<Integer> typeIdList = new ArrayList<>();
            for (Reserve reserve : reserveList) {
                int typeId = reserve.getTypeId();
                if (!typeIdList.contains(typeId))
                {
                    typeIdList.add(typeId);
                }
            }

            setResultParam("balancePeriod", period);
            setResultParam("balanceReserves", reserveList);
            setResultParam("balanceReserveTypes", reserveTypeDao.getTypeMapByIds(typeIdList));
        }

        requestDispatcher(moduleName, "balance_reserves");
    }

    @WebOperation(title = "Перенос средств")
    public void distributeBalance()
            throws Exception
    {
        // Both DAOs are closed by try-with-resources, even on the early returns below.
        try (ContractDao contractDao = new ContractDao(con, userId);
        BalanceUtils balanceUtils = new BalanceUtils(con))
        {
            ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract = contractDao.get(contractId);
            if (contract == null)
            {
                setWebErrorMessage(new ActionMessage("balanceRoot", "close", "balanceQuery", "ОШИБКА: Договор с кодом " + contractId + " не найден!"));
                return;
            }

            BigDecimal freeAmount;
            // The free amount depends on the contract's balance mode. Mode 0 uses getSaldo at the
            // current moment, and any other mode uses getBalance for today.
            boolean creditMode = contract.getBalanceMode() == 0;
            if (creditMode)
            {
                freeAmount = balanceUtils.getSaldo(new java.util.Date(), contractId);
            }
            else
            {
                freeAmount = balanceUtils.getBalance(LocalDate.now(), contractId);
            }
            //  Свободные средства
            setResultParam("freeAmount", freeAmount);

            // Without commit greater than 0 the page only shows the free amount and the
            // subcontracts; nothing is written.
            int commit = req.getInt("commit", 0);
            if (commit > 0)
            {
                java.util.Date currentDate = new java.util.Date();
                BigDecimal sum = BigDecimal.ZERO;

                List<Payment> paymentList = new ArrayList<>();
                List<Charge> chargeList = new ArrayList<>();

                int paymentType = setup.getInt("transfer.payment.type", 0);
                int chargeType = setup.getInt("transfer.charge.type", 0);

                //  Проверка настроек переноса средств
                if (paymentType == 0 || chargeType == 0)
                {
                    setWebErrorMessage(new ActionMessage("balanceRoot", "close", "balanceQuery", "ОШИБКА: Не заданы настройки переноса средств. Обратитесь к администрации." ));
                    return;
                }

                for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract subContract : contractDao.getSubContracts(contractId, 1))
                {
                    // The amount for each subcontract is read from the request parameter named by
                    // its id. A missing parameter counts as zero and creates no records.
                    BigDecimal value = req.getBigDecimal(Integer.toString(subContract.getId()), BigDecimal.ZERO );
                    sum = sum.add(value);

                    // The running total is checked after each addition. For example, with 100 free
                    // and inputs of 60 and 50, the second subcontract fails. Nothing has been
                    // written at that point, because all writes happen after this loop.
                    if (sum.compareTo(freeAmount) > 0)
                    {
                        setWebErrorMessage(new ActionMessage("balanceRoot", "close", "balanceQuery", "ОШИБКА: Введенные суммы превышают свободные средства супердоговора!"));
                        return;
                    }

                    // A zero amount is skipped. A negative amount stops the whole transfer, also
                    // before any write.
                    if (value.compareTo(BigDecimal.ZERO) >= 0)
                    {
                        if (value.compareTo(BigDecimal.ZERO) > 0)
                        {
                            // Each positive amount becomes a pair with the same date and sum: a
                            // payment on the subcontract and a charge on the super-contract.
                            paymentList.add(Payment.builder()
                                    .setTypeId(paymentType)
                                    .setContractId(subContract.getId())
                                    .setDate(currentDate)
                                    .setSum(value)
                                    .setComment("Перенос средств с супердоговора")
                                    .build());
                            chargeList.add(Charge.builder()
                                    .setTypeId(chargeType)
                                    .setContractId(contractId)
                                    .setDate(currentDate)
                                    .setSum(value)
                                    .setComment("Перенос средств на субдоговор " + subContract.getTitle() + " ( " + subContract.getComment() + " )")
                                    .build());
                        }
                    }
                    else
                    {
                        setWebErrorMessage(new ActionMessage("balanceRoot", "close", "balanceQuery", "ОШИБКА: Введенная сумма меньше нуля!"));
                        return;
                    }
                }

                ChargeDao chargeDao = new ChargeDao(con);
                for (Charge charge : chargeList)
                {
                    // Charges are written first. The super-contract balance is recalculated after
                    // each one, and its events are queued to be published only after commit.
                    chargeDao.update(charge);
                    balanceUtils.updateBalance(currentDate, contractId);
                    context.publishAfterCommit(new ChargeEvent(0, charge));
                    context.publishAfterCommit(new ContractBalanceChangedEvent(charge.getContractId(), 4, charge.getSum()));
                }

                // The charges are committed here, before any payment is written.
                ServerUtils.commitConnection(con);

                PaymentDao paymentDao = new PaymentDao(con);
                for (Payment payment : paymentList)
                {
                    // Each payment is written, the receiving subcontract's balance is
                    // recalculated, and payment events are queued for after commit.
                    paymentDao.update(payment);
                    balanceUtils.updateBalance(currentDate, payment.getContractId());
                    context.publishAfterCommit(new PaymentEvent(0, payment));
                    context.publishAfterCommit(new ContractBalanceChangedEvent(payment.getContractId(), 3, payment.getSum()));
                }

                // A final recalculation of the super-contract balance follows all the writes.
                balanceUtils.updateBalance(currentDate, contractId);

                // The shown free amount is reduced by the entered total instead of being read
                // again. For example, 100 free with transfers of 30 and 20 shows 50.
                freeAmount = freeAmount.subtract(sum);
            }
            setResultParam("freeAmount", freeAmount);

            List<Object[]> list = new ArrayList<>();
            // The subcontract rows are built after any transfer, so they show the updated amounts.
            // Each row holds the id, title, comment, and saldo or balance chosen by that
            // subcontract's own mode.
            for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract subContract : contractDao.getSubContracts(contractId, 1))
            {
                boolean subCreditMode = subContract.getBalanceMode() == 0;

                list.add(new Object[]{
                        subContract.getId(),
                        subContract.getTitle(),
                        subContract.getComment(),
                        subCreditMode ?
                                balanceUtils.getSaldo(new java.util.Date(), subContract.getId()) :
                                balanceUtils.getBalance( new java.util.Date(), subContract.getId())
                });
            }
            setResultParam("subContracts", list);
        }
        requestDispatcher(moduleName, "balance_distribute");
    }

    /**
     * Forwards to the shared popup view with the given message. Callers return right after, so the
     * normal view is not dispatched.
     */
    private void setWebErrorMessage(ActionMessage actionMessage)
    {
        setResultParam("message", actionMessage);
        requestDispatcher("include", "popup_message");
    }

    /**
     * Adds one row per contract_account record for the given contracts, month and year. The
     * service title comes from a left join and becomes "?" when absent. Each row holds the month's
     * date as a Date, the title and the sum as a string. The contract ids are written into the SQL
     * text, while month and year are bound as parameters.
     */
    private void addAccountData(LocalDate currentLocalDate, List<Integer> contractIds, List<Object[]> accountList)
            throws Exception
    {
        String sql = "SELECT t2.title, t1.summa FROM contract_account AS t1 LEFT JOIN service AS t2 ON t1.sid=t2.id WHERE cid IN ( " + Utils.toString( contractIds ) + " ) AND mm=? AND yy=?";

        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            ps.setInt(1, currentLocalDate.getMonthValue());
            ps.setInt(2, currentLocalDate.getYear());
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    BigDecimal summa = rs.getBigDecimal(2);
                    String title = rs.getString(1);
                    accountList.add(new Object[] {TimeUtils.convertLocalDateToDate(currentLocalDate), title != null ? title : "?", String.valueOf(summa)});
                }
            }
        }
    }

    private void setResultParamReceiptLink()
    {
        // Each extension registered under this key is tried in turn. Its class is named by
        // instance/@class and built with the current connection. Every success overwrites
        // receipt_link, so the last extension that loads wins. An extension that fails to load or
        // construct is skipped.
        for (BGPlugInElement plugInElement : BGPluginManagerServer.getManager().getExtensions( "ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionBalance.receipt_link", true ))
        {
            try
            {
                String className = XMLUtils.selectText(plugInElement.getElement(), "//extension/instance/@class");
                Object cashcheckReceiptLinkSearch = Class.forName(className).getConstructor(Connection.class).newInstance(con);
                setResultParam("receipt_link", cashcheckReceiptLinkSearch);
            }
            catch (Exception e)
            {
                continue;
            }
        }
    }
}
