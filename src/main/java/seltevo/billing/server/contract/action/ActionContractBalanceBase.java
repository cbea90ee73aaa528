/*
 * Shared report builders for the contract balance pages. Each routine adds a table element with
 * data rows and total attributes under a given parent, and a one-argument overload aims it at the
 * response root. balance reads monthly balance records, balanceAccount gets accruals from the
 * balance service, balanceCharges queries the charge tables directly and balancePayments uses
 * PaymentDao. The accrual, charge and payment routines can add a sub_table for dependent
 * sub-contracts, and its sum goes into the same total. All of them read the inherited connection,
 * contract id cid and context.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * базовый класс для классов-обработчиков:
 * ActionContractBalanceAll, ActionContractBalance, ActionContractAccounts
 */
public abstract class ActionContractBalanceBase extends ActionBase
{    
    /**
     * выборка баланса с разбивкой по месяцам за период
     *
     * @param period
     * @throws SQLException
     */
    protected void balance(Period period) throws SQLException
    {
        balance(rootNode, period);
    }

    /**
     * The rootNode parameter hides the inherited field, so everything here goes under the caller's
     * element. Each monthly record produces five rows (incoming balance, payments, accruals,
     * charges, outgoing balance), and all five carry the same month label in f0.
     */
    protected void balance(Element rootNode, Period period) throws SQLException
    {
        final Element table = createElement(rootNode, "table");
        final Element data = createElement(table, "data");

        // The order of this list matters, because the totals below are taken from its last record.
        final java.util.List<ContractBalance> list = new BalanceDao(con).getContractBalanceList(cid, period);

        for (ContractBalance balance : list)
        {
            // getMonth is 1-based, so month 1 maps to index 0 of the name array. Any value outside
            // the array shows "-" instead of throwing.
            final int mm = balance.getMonth() - 1;
            final String date = (mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")
                    + " " + balance.getYear();

            Element row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Входящий остаток на начало месяца");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getIncomingSaldo()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Приход за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getPayments()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Наработка за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getAccounts()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Расход за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getCharges()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Исходящий остаток на конец месяца");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.toBalance()));
        }

        // The table totals are copied from the last record, not summed over the period, and an
        // empty list gives zero in all five. summa2 holds charges and summa4 holds payments, which
        // is a different order from the rows.
        table.setAttribute("summa1", Utils.formatBigDecimalSumm(list.size() > 0
                ? list.get(list.size() - 1).getIncomingSaldo() : BigDecimal.ZERO));
        table.setAttribute("summa2", Utils.formatBigDecimalSumm(list.size() > 0
                ? list.get(list.size() - 1).getCharges() : BigDecimal.ZERO));
        table.setAttribute("summa3", Utils.formatBigDecimalSumm(list.size() > 0
                ? list.get(list.size() - 1).getAccounts() : BigDecimal.ZERO));
        table.setAttribute("summa4", Utils.formatBigDecimalSumm(list.size() > 0
                ? list.get(list.size() - 1).getPayments() : BigDecimal.ZERO));
        table.setAttribute("summa5", Utils.formatBigDecimalSumm(list.size() > 0
                ? list.get(list.size() - 1).toBalance() : BigDecimal.ZERO));
    }

    /**
     * Расчитывает таблицу «Информация о начислениях»
     * @param period
     * @param contractDao
     * @throws Exception
     */
    protected void balanceAccount(Period period, ContractDao contractDao) throws Exception
    {
        balanceAccount(rootNode, period, contractDao);
    }

    /**
     * The rootNode parameter hides the inherited field. The total is built from SearchResult sums
     * rather than from the row amounts: the contract's own list always counts, and the
     * sub-contract list counts only when the contract has a non-blank dependent list.
     */
    protected void balanceAccount(Element rootNode, Period period, ContractDao contractDao) throws Exception
    {
        // The service directory and the balance service both come from context with id 0, and one
        // Calendar is reused for every row.
        Directory<Service> serviceDirectory = context.getDirectory(Service.class, 0);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        BigDecimal summa = BigDecimal.ZERO;

        Calendar cal = Calendar.getInstance();

        BalanceService service = context.getService(BalanceService.class, 0);

        // The third argument is 1 here and 3 for the sub_table below; each SearchResult also
        // carries the sum added to summa.
        SearchResult<ContractAccount> contractAccountList = service.contractAccountList(cid, period, 1);

        for (ContractAccount account : contractAccountList.getList())
        {
            final int sid = account.getServiceId();
            // A service id missing from the directory gives an empty title instead of an error.
            String title = serviceDirectory.get(sid) != null
                    ? serviceDirectory.get(sid).getTitle() : "";
            cal.setTime(account.getDate());
            // The label is year then month name, the reverse of the month-then-year order used in
            // balance and ActionContractBalanceAll.
            String date = cal.get(Calendar.YEAR) + " " + TimeUtils.monthNames[cal.get(Calendar.MONTH)];

            Element row = createElement(data, "row");
            // Each row holds its values twice, under positional f0–f2 and under named attributes,
            // with sid added on the named side.
            row.setAttribute("f0", date);
            row.setAttribute("f1", title);
            row.setAttribute("f2", Utils.formatBigDecimalSumm(account.getSum()));
            
            row.setAttribute("date", date);
			row.setAttribute("title", title);
			row.setAttribute("sid", String.valueOf(sid));
			row.setAttribute("summa", Utils.formatBigDecimalSumm(account.getSum()));
    	}
        summa = summa.add(contractAccountList.getSum());
        Contract contract = contractDao.get(cid);

        ContractUtils contractUtils = new ContractUtils(con);
        // The contract is fetched only to read its dependent sub-contract list; a blank list skips
        // the sub_table entirely.
        if (Utils.notBlankString(contract.getDependSubList()))
        {
            Element subTable = createElement(rootNode, "sub_table");
            data = createElement(subTable, "data");
        	
            contractAccountList = service.contractAccountList(cid, period, 3);
            for (ContractAccount account : contractAccountList.getList())
            {
            	String title = serviceDirectory.get(account.getServiceId()) != null
        				? serviceDirectory.get(account.getServiceId()).getTitle() : "";
            	cal.setTime(account.getDate());
            	String date = cal.get(Calendar.YEAR) + " " + TimeUtils.monthNames[cal.get(Calendar.MONTH)];
            	
            	Element row = createElement(data, "row");
            	// Sub rows record the account's own contract id and title, which can differ from
            	// cid.
            	row.setAttribute("contract", contractUtils.getContractTitle(account.getContractId(), false));
            	row.setAttribute("date", date);
            	row.setAttribute("service", title);
            	row.setAttribute("summa", Utils.formatBigDecimalSumm(account.getSum()));
            	row.setAttribute("sid", String.valueOf(account.getServiceId()));
            	row.setAttribute("cid", String.valueOf(account.getContractId()));
            	
            }

            summa = summa.add(contractAccountList.getSum());
        }

        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
    }

    /**
     * Расчитывает таблицу «Информация о списании платежей»
     * @param period
     * @param contractDao
     * @throws Exception
     */
    protected void balanceCharges(Period period, ContractDao contractDao) throws Exception
    {
        balanceCharges(rootNode, period, contractDao);
    }

    /**
     * The rootNode parameter hides the inherited field. Charges for cid are selected with dates
     * from the start to the end of the period, both inclusive, and each row's amount is added to
     * summa. After that, charges of the dependent sub-contracts, if any, go into a sub_table and
     * count toward the same total.
     */
    protected void balanceCharges(Element rootNode, Period period, ContractDao contractDao) throws Exception
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        BigDecimal summa = BigDecimal.ZERO;

        // Charges with no matching type get the title '<пусто>' through the LEFT JOIN. The columns
        // are 1 id, 2 type title, 3 comment, 4 date, 5 amount, 6 type flag, 7 user id and 8
        // last-modified time.
        String query = "SELECT t1.id, IF(t2.title IS NULL, '<пусто>', t2.title), comment, dt, summa, t2.flag, t1.uid, t1.lm FROM contract_charge AS t1 "
                + "LEFT JOIN contract_charge_types as t2 ON t1.pt=t2.id "
                + "WHERE cid=? AND dt>=? AND dt<=? ORDER BY dt, pt";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, this.cid);
        ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
        ps.setDate(3, TimeUtils.convertDateToSqlDate(period.getDateTo()));

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            summa = summa.add(rs.getBigDecimal(5));

            // The row layout is f0 id, f1 type flag, f2 date, f3 amount, f4 type title, f5
            // comment, f6 last-modified time and f7 user name.
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(6));
            row.setAttribute("f2", TimeUtils.formatDate(rs.getDate(4)));
            row.setAttribute("f3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
            row.setAttribute("f4", rs.getString(2));
            row.setAttribute("f5", rs.getString(3));
            row.setAttribute("f6", TimeUtils.formatFullDate(rs.getTimestamp(8)));
            // f7 is left out when UserMap doesn't know the user id.
            final User user = UserMap.getUser(rs.getInt(7));
            if (user != null)
                row.setAttribute("f7", user.getName());
        }

        rs.close();
        ps.close();

        Contract contract;
        try
        {
            // A BGException from the DAO is rethrown as an SQLException with the original as its
            // cause.
            contract = contractDao.get(this.cid);
        }
        catch (BGException e)
        {
            throw new SQLException(e);
        }

        if (Utils.notBlankString(contract.getDependSubList()))
        {
            Element subTable = createElement(rootNode, "sub_table");
            data = createElement(subTable, "data");

            // Sub-contract charges are ordered by contract, then date, then type, so each
            // sub-contract's rows stay together.
            query = "SELECT contract.title, dt, type.title, summa FROM contract_charge "
                    + "LEFT JOIN contract ON contract_charge.cid=contract.id "
                    + "LEFT JOIN contract_charge_types AS type ON contract_charge.pt=type.id "
                    + "WHERE cid IN ( " + contract.getDependSubList() + " ) AND dt>=? AND dt<=? ORDER BY cid, dt, pt";

            ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateTo()));

            rs = ps.executeQuery();
            while (rs.next())
            {
                // These amounts go into the same summa as the contract's own charges, so the table
                // total covers both tables.
                summa = summa.add(rs.getBigDecimal(4));

                Element row = createElement(data, "row");
                row.setAttribute("contract", rs.getString(1));
                row.setAttribute("date", TimeUtils.formatDate(rs.getDate(2)));
                row.setAttribute("type", rs.getString(3));
                row.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
            }

            rs.close();
            ps.close();
        }

        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
    }

    /**
     * Расчитывает таблицу «Информация о поступлениях»
     * @param period
     * @throws Exception
     */
    protected void balancePayments(Period period) throws Exception
    {
        balancePayments(rootNode, period);
    }

    /**
     * The rootNode parameter hides the inherited field. Payments from getPaymentList with mode 1
     * fill the main rows, and the mode 3 list fills a sub_table only when it is non-empty. summa
     * adds the sums reported by both SearchResults.
     */
    protected void balancePayments(Element rootNode, Period period) throws Exception
    {

        final Element table = createElement(rootNode, "table");
        final Element data = createElement(table, "data");

        BigDecimal summa = BigDecimal.ZERO;

        try
        {
            PaymentDao paymentDao = new PaymentDao(con);
            SearchResult<Payment> paymentList = paymentDao.getPaymentList(cid, period, 1);
            
            // Payment types are looked up by this action's mid, users by id 0.
            Directory<PaymentType> paymentDirectory = context.getDirectory(PaymentType.class, this.mid);
            Directory<UserInfo> userDirectory = context.getDirectory(UserInfo.class, 0);

            for (Payment p : paymentList.getList())
            {
            	final Element row = createElement(data, "row");
            	row.setAttribute("f0", Integer.toString(p.getId()));
            	// f1 is "0" for an editable payment type and "1" otherwise.
            	row.setAttribute("f1", paymentDirectory.get(p.getTypeId()).getEditable() ? "0" : "1");
            	row.setAttribute("f2", TimeUtils.formatDate(p.getDate()));
            	row.setAttribute("f3", Utils.formatBigDecimalSumm(p.getSum()));
            	// A blank type title is shown as '<пусто>', the same placeholder used for charges.
            	row.setAttribute("f4", Utils.isBlankString(paymentDirectory.get(p.getTypeId()).getTitle()) ? "<пусто>" : paymentDirectory.get(p.getTypeId()).getTitle());
            	row.setAttribute("f5", p.getComment());
            	row.setAttribute("f6", TimeUtils.formatFullDate(p.getTimeChange()));
            	final UserInfo user = userDirectory.get(p.getUserId());
            	if (user != null)
            		row.setAttribute("f7", user.getName());
            }
            summa = summa.add(paymentList.getSum());

            ContractUtils contractUtils = new ContractUtils(con);
            // The sub_table rows name the payment's own contract, so payments of different
            // contracts can appear together.
            final SearchResult<Payment> subPaymentList = paymentDao.getPaymentList(cid, period, 3);
            if (subPaymentList.getList().size() > 0)
            {
            	Element subTable = createElement(rootNode, "sub_table");
            	Element sub_data = createElement(subTable, "data");

            	for (Payment p : subPaymentList.getList())
            	{
	            	final Element row = createElement(sub_data, "row");
	            	row.setAttribute("contract", contractUtils.getContractTitle(p.getContractId(), false));
	            	row.setAttribute("date", TimeUtils.formatDate(p.getDate()));
	            	row.setAttribute("type", paymentDirectory.get(p.getTypeId()).getTitle());
	            	row.setAttribute("summa", Utils.formatBigDecimalSumm(p.getSum()));
            	}

            	summa = summa.add(subPaymentList.getSum());
			}
        }
        catch (DOMException | BGException e)
        {
        	e.printStackTrace();
        	throw e;
		}

        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
        // This runs last, after all rows and the total are attached, on the element passed in and
        // not on the inherited root.
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
