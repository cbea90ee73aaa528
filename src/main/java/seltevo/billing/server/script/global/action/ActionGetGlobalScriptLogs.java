/*
 * Returns a page of global script execution logs for the start to end period from the request. The
 * logs are fetched through GlobalScriptService and written as a table element with paging
 * attributes and one data row per log entry.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Возвращает логи выполнения скриптов.
 */
@Deprecated
public class ActionGetGlobalScriptLogs extends ActionBase {

    /**
     * Matches each single line feed character, so log text made of the lines a and b is sent as
     * the one line au000Ab.
     */
    private Pattern line = Pattern.compile("\n", Pattern.MULTILINE);

    public void doAction() throws Exception {
        Date end = getDateParameter("end");
        Date start = getDateParameter("start");
        Page page = getPage();

        // The filter argument is null and the page is wrapped in a Holder; the paging attributes
        // below are read from that same page object after this call returns.
        List<GlobalScriptLog> scriptLogList = context.getService(GlobalScriptService.class, 0).getGlobalScriptLogList(new Period(start, end), null, new Holder(page));
        Element table = createElement(rootNode, "table");
        table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
        table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));

        Element data = createElement(table, "data");
        for (GlobalScriptLog scriptLog : scriptLogList) {
            Element row = createElement(data, "row");
            row.setAttribute("time", TimeUtils.format(scriptLog.getDate(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("title", scriptLog.getTitle());

            //Переводы строк заменяются маркером u000A.
            row.setAttribute("data", line.matcher(scriptLog.getData()).replaceAll("u000A"));
        }
    }

}
