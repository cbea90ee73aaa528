/*
 * Works on the current contract cid to report and adjust its web request limit and last logon. It
 * may clear the request block, then, depending on "mode", writes a per-contract value through
 * WebRequestCounter. It then reports the configured limit, the contract limit, the current count
 * and an allowed flag in a web_limit element. Finally it may delete the last-logon record and
 * reports whatever record remains as a lastLogon element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.LogonManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

public class ActionWebRequestLimit extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        // This action needs a positive contract id.
        if( cid <= 0){
            throw new BGIllegalArgumentException();
        }
        WebRequestCounter counter = new WebRequestCounter(setup);

        // сброс блокировки запросов
        if( "1".equals( getParameter("reset"))){
            counter.unblock( cid);
        }
        // при mode > 0 обновляется значение для договора: 2 - значение 0, 3 - значение из параметра limit, иначе -1
        int mode = getIntParameter( "mode", 0);
        if( mode > 0){
            switch( mode){
                case 2: counter.updateRequestCount( cid, 0); break;
                // When mode is 3 and "limit" is absent, -1 is written, the same value as the
                // default branch.
                case 3: counter.updateRequestCount( cid, getIntParameter( "limit", -1)); break;
                default: counter.updateRequestCount( cid, -1);
            }
        }
        // сбор данных для выдачи
        int configLimit = counter.getRequestLimit();
        int limit = counter.getRequestLimit(cid);
        int count = counter.getRequestCount(cid);
        // A negative contract limit falls back to the configured one; for example, limit -1,
        // configLimit 100 and count 100 give lim 100 and status false.
        int lim = limit < 0 ? configLimit : limit;
        boolean status;
        if (lim == 0) {
            status = true; // неограниченное количество
        } else {
            status = count < lim;
        }
        Element limitEl = createElement(rootNode, "web_limit");
        limitEl.setAttribute("configLimit", String.valueOf(configLimit));
        limitEl.setAttribute("limit", String.valueOf(limit));
        limitEl.setAttribute("count", String.valueOf(count));
        // The flag is inverted in the output: "0" means more requests are allowed, and "1" means
        // the limit is reached.
        limitEl.setAttribute("status", status ? "0" : "1");

        LogonManager logonManager = new LogonManager( con);

        // разблокировать авторизацию
        if( "1".equals( getParameter("unlock"))){
            // The unlock runs before the read below, so after a successful deletion the reply
            // reflects the state without the removed record.
            logonManager.deleteContractLogonLast(cid);
        }
        ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(cid);
        if( contractLogonLast != null){
            Element lastLogonEl = createElement(rootNode, "lastLogon");
            lastLogonEl.setAttribute("ip", contractLogonLast.getRemoteIP());
            lastLogonEl.setAttribute("counter", String.valueOf(contractLogonLast.getCounter()));
            // The logon time is formatted with day first and a 24-hour clock, as in 05.03.2024
            // 14:07:09.
            lastLogonEl.setAttribute("datetime", TimeUtils.format(contractLogonLast.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
        }
    }
}
