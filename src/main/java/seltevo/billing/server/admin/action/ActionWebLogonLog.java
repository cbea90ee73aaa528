/*
 * Builds a paged table of web logon records for the requested contracts, showing either successful
 * logons or failed attempts. A SearchResult created with the request's period and page is filled
 * by LogonManager. Each entry then becomes a row under table/data, with attributes that depend on
 * the log type. The page state held by the result is written onto the table afterwards.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

public class ActionWebLogonLog extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // Any logType other than "ok", including a missing or misspelled one that is not null,
        // selects the error log.
        String logType = getParameter("logType", "ok");
        String contracts = getParameter("contracts", null);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        LogonManager logonManager = new LogonManager(con);

        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>(getPeriod(), getPage());

        if ("ok".equals(logType))
        {
             logonManager.searchLogonOk(contracts, searchResult);
             // Each item is cast to ContractLogonOk, so the list filled by searchLogonOk must hold
             // that type.
             for (Object item: searchResult.getList())
             {
                 ContractLogonOk contractLogonOk = (ContractLogonOk) item;

                 Element row = createElement(data, "row");

                 row.setAttribute("ip", contractLogonOk.getRemoteIP());
                 row.setAttribute("date", TimeUtils.format(contractLogonOk.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                 row.setAttribute("sessionId", contractLogonOk.getSessionId());
                 row.setAttribute("contract", contractLogonOk.getContractTitle());
                 row.setAttribute("passwordType", contractLogonOk.getPasswordType());
             }
        }
        else
        {
               logonManager.searchLogonError(contracts, searchResult);
               for (Object item: searchResult.getList())
               {
                   // Each item here is cast to ContractLogonError, matching what searchLogonError
                   // puts in the list.
                   ContractLogonError contractLogonError = (ContractLogonError) item;

                   // Joins code and request data, so code 5 with data "login=x" gives "[5]
                   // login=x".
                   StringBuilder builder = new StringBuilder();
                   builder.append("[").append(contractLogonError.getErrorCode()).append("] ");
                   builder.append(contractLogonError.getRequestData());

                   Element row = createElement(data, "row");

                   row.setAttribute("ip", contractLogonError.getRemoteIP());
                   row.setAttribute("date", TimeUtils.format(contractLogonError.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                   row.setAttribute("login", contractLogonError.getLogin());
                   row.setAttribute("errorCode", builder.toString());
                   row.setAttribute("contract", contractLogonError.getContractTitle());
               }

        }

        // The page is read from the search result after the search has run, so it carries whatever
        // the search stored there.
        setPageAttribute(table, searchResult.getPage());

    }
}
