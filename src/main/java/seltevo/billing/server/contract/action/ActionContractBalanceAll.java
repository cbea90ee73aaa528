/*
 * Builds a month-by-month balance report between two dd.MM.yyyy dates. Contract details and the
 * chosen stylesheet go onto the root node first, then one month element is added per calendar
 * month, in order. Each month element holds balance, account, charge and payment sections filled
 * by the base-class routines. Months that start after the last computed balance month get fixed
 * tables instead: they carry the last outgoing balance and zero turnover, and no queries run for
 * them. Any failure is printed and rethrown as a RuntimeException.
 */
package seltevo.billing.server.contract.action;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * агрегация данных всей истории баланса
 */
public class ActionContractBalanceAll  extends ActionContractBalanceBase
{
    public void doAction() throws Exception
    {       
        String date1 = getParameter( "date1" );
        String date2 = getParameter( "date2" );
        balance(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"), TimeUtils.parseCalendar(date2, "dd.MM.yyyy"));              
    }

    public void balance(Calendar d1, Calendar d2)
    {
        try
        {
            try (BalanceUtils bu = new BalanceUtils(con))
            {
                // A missing contract id or a null date is only logged, and the response is left
                // empty rather than failing the request.
                if (cid < 0 || d1 == null || d2 == null)
                {
                    getLogger().error("Error in params ActionContractBalanceAll::balance()");
                    return;
                }

                String xslUrl = setup.getPathProperty("contract.xslt", null);
                final String output = getParameter("output", "html");
                // csv output switches to a separate stylesheet setting that has a default file
                // name, so the xslt attribute is always set for csv. For html it is set only when
                // contract.xslt is configured.
                if ("csv".equals(output)){
                    xslUrl = setup.getPathProperty("contract.csv.xslt", "contract_balance_print_csv.xsl");
                }
                if (xslUrl != null)
                {
                    rootNode.setAttribute("xslt", xslUrl);
                }

                ContractDao contractDao = new ContractDao(con, 0);

                final Contract contract = contractDao.get(cid);
                // Without a contract record, the title and comment attributes are left out.
                if (contract != null)
                {
                    rootNode.setAttribute("contractTitle", contract.getTitle());
                    rootNode.setAttribute("comment", contract.getComment());
                }

                rootNode.setAttribute("date1", TimeUtils.format(d1, "dd.MM.yyyy"));
                rootNode.setAttribute("date2", TimeUtils.format(d2, "dd.MM.yyyy"));

                Date lastMonth = bu.getLastBalanceMonth(contract);
                // This is the outgoing balance of the last computed month. It is reused as both
                // the incoming and the outgoing sum of every later month.
                String lastOutBalance = Utils.formatBigDecimalSumm(bu.getBalance(lastMonth, cid));

                // The loop runs until d1 passes d2, and each pass moves d1 forward one month, so
                // the months holding both end dates are included.
                while (d1.before(d2) || d1.equals(d2))
                {
                    Element month = createElement(rootNode, "month");

                    String mmyy = TimeUtils.monthNames[d1.get(Calendar.MONTH)] + "  " + d1.get(Calendar.YEAR);
                    month.setAttribute("title", mmyy);

                    // date1 and date2 span the whole calendar month that d1 falls in. For example,
                    // d1 on the 15th of a 30-day month gives the 1st to the 30th.
                    Calendar date1 = new GregorianCalendar(d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), 1);
                    // d1 is moved back to the 1st before it is advanced. This keeps later months
                    // from drifting off the 31st, and it means a partly covered last month still
                    // passes the loop test.
                    d1.set(Calendar.DATE, 1);
                    Calendar date2 = (Calendar) d1.clone();
                    date2.add(Calendar.MONTH, 1);
                    date2.set(Calendar.DATE, 1);
                    // The last day of the month is found as the first day of the next month minus
                    // one day.
                    date2.add(Calendar.DAY_OF_YEAR, - 1);

                    d1.add(Calendar.MONTH, 1);

                    Period period = new Period();
                    period.setDateFrom(date1.getTime());
                    period.setDateTo(date2.getTime());

                    // Only months whose first day is after lastMonth take this branch; months up
                    // to and including the last computed one are queried.
                    if (lastMonth != null && lastMonth.compareTo(date1.getTime()) < 0)
                    {
                        Element balance = createElement(month, "balance");
                        Element table = createElement(balance, "table");

                        table.setAttribute("summa1", lastOutBalance);
                        table.setAttribute("summa2", "0.00");
                        table.setAttribute("summa3", "0.00");
                        table.setAttribute("summa4", "0.00");
                        table.setAttribute("summa5", lastOutBalance);

                        Element account = createElement(month, "account");
                        Element table1 = createElement(account, "table");

                        table1.setAttribute("summa", "0.00");

                        Element charge = createElement(month, "charge");
                        Element table2 = createElement(charge, "table");

                        table2.setAttribute("summa", "0.00");

                        Element payment = createElement(month, "payment");
                        Element table3 = createElement(payment, "table");

                        table3.setAttribute("summa", "0.00");
                    }
                    else
                    {
                        // Each section routine receives its own parent element, so the tables it
                        // creates go under this month and not under the root.
                        Element balance = createElement(month, "balance");
                        balance(balance, period);

                        Element account = createElement(month, "account");
                        balanceAccount(account, period, contractDao);

                        Element charge = createElement(month, "charge");
                        balanceCharges(charge, period, contractDao);

                        Element payment = createElement(month, "payment");
                        balancePayments(payment, period);
                    }
                }
            }
        }
        catch ( Exception ex)
        {
            // Checked and unchecked failures alike are printed, then wrapped, so doAction always
            // fails with a RuntimeException.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
}
