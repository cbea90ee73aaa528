/*
 * Builds the XML balance report of contract cid for one month. Month and year come from the
 * request and default to the current ones. The data is loaded once through
 * ContractBalanceUtils.getWebBalanceData. The root node then gets the date, a balance element with
 * accounts, payments and charges, the totals, the limit, a subcontract flag and any event
 * messages.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractBalanceUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@ActionConType( 2 )
public class ActionShowBalance extends ActionBase
{
   public void doAction() throws Exception
   {
      Calendar nowDate = new GregorianCalendar();

      // Calendar.MONTH is zero-based, so 1 is added to make January 1, matching the "month"
      // request parameter.
      int mm = getIntParameter("month", nowDate.get(Calendar.MONTH) + 1);
      int yy = getIntParameter("year", nowDate.get(Calendar.YEAR));

      ContractBalanceUtils.WebBalanceData webBalanceData = ContractBalanceUtils.getWebBalanceData( con, cid, mm, yy );

      rootNode.setAttribute("status", "");

      Element dateElement = createElement(rootNode, "date");
      dateElement.setAttribute("month", String.valueOf(mm));
      dateElement.setAttribute("year", String.valueOf(yy));

      Element balance = createElement(rootNode, "balance");
      Element accounts = createElement(balance, "accounts");
      Element payments = createElement(balance, "payments");
      Element charges = createElement(balance, "charges");

      Element element;
      for( Payment payment : webBalanceData.getPaymentList() )
      {
         element = createElement(payments, "payment");
         // The title is "dd.MM.yyyy TypeTitle" with "( comment )" appended directly when the
         // comment is not empty, e.g. "dd.MM.yyyy Cash( note )"; the type title is looked up by
         // the payment's type id.
         element.setAttribute("title", TimeUtils.format(payment.getDate(), "dd.MM.yyyy") + " " + webBalanceData.getPaymentTypeMap().get(payment.getTypeId()).getTitle() +
               (Utils.notEmptyString(payment.getComment()) ? "( ".concat( payment.getComment() ).concat( " )" ) : ""));
         // toPlainString keeps the sum out of exponent notation, e.g. 1E+3 is written as "1000".
         element.setAttribute("value", payment.getSum().toPlainString());
      }
      for( Charge charge : webBalanceData.getChargeList() )
      {
         element = createElement(charges, "charge");
         element.setAttribute("title", TimeUtils.format(charge.getDate(), "dd.MM.yyyy") + " " + webBalanceData.getChargeTypeMap().get(charge.getTypeId()).getTitle() +
               (Utils.notEmptyString(charge.getComment()) ? "( ".concat( charge.getComment() ).concat( " )" ) : ""));
         element.setAttribute("value", charge.getSum().toPlainString());
      }
      Element account;
      // Each account row is a two-element array: index 0 is the title, index 1 the value.
      for( String[] accountData : webBalanceData.getAccountList() )
      {
         account = createElement(accounts, "account");
         account.setAttribute("title", accountData[0]);
         account.setAttribute("value", accountData[1]);
      }

      balance.setAttribute("summa1", Utils.formatBigDecimalSumm(webBalanceData.getSumma1()));
      balance.setAttribute("summa2", Utils.formatBigDecimalSumm(webBalanceData.getSumma2()));
      balance.setAttribute("summa3", Utils.formatBigDecimalSumm(webBalanceData.getSumma3()));
      balance.setAttribute("summa4", Utils.formatBigDecimalSumm(webBalanceData.getSumma4()));
      // summa5 is computed here as summa1 + summa2 - summa3 - summa4, e.g. 100 + 50 - 30 - 20 =
      // 100.
      balance.setAttribute("summa5", Utils.formatBigDecimalSumm(webBalanceData.getSumma1().add( webBalanceData.getSumma2() ).subtract( webBalanceData.getSumma3() ).subtract( webBalanceData.getSumma4() )));
      balance.setAttribute("limit", Utils.formatBigDecimalSumm(webBalanceData.getContract().getBalanceLimit()));

      // has_independent_subs is written only when getSubContracts(cid, 1) returns entries;
      // otherwise the attribute is absent.
      if( webBalanceData.getContractManager().getSubContracts( cid, 1 ).size() > 0 )
      {
         rootNode.setAttribute("has_independent_subs", "1");
      }
      List<String> messages = webBalanceData.getEvent().getMessages();
      // The messages element is created only when there is at least one message.
      if( messages.size() > 0 )
      {
         Element messagesEl = createElement(rootNode, "messages");
         for( String message : messages )
         {
            Element messageEl = createElement(messagesEl, "message");
            messageEl.setAttribute("text", message);
         }
      }
   }
}
