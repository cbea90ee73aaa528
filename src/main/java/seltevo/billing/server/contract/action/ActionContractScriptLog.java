/*
 * Builds a paged table of script log entries for the current contract between the start and end
 * date parameters. The Page from getPage is handed to ContractScriptLogManager together with the
 * dates, and its page count, record count and page index are written on the table only after that
 * call. Each log entry becomes a row with contract id, timestamp, title and data.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptLogManager;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

@Deprecated
public class ActionContractScriptLog
    extends ActionBase
{
    /**
     * Matches a single line-feed character; it is compiled once per action instance and reused for
     * every row.
     */
    private Pattern line;
    
    public ActionContractScriptLog()
    {
        line = Pattern.compile( "\n", Pattern.MULTILINE );
    }
    
    @Override
    public void doAction()
        throws Exception
    {
        Date end = getDateParameter( "end" );
        Date start = getDateParameter( "start" );
        
        Page page = getPage();
        
        ContractScriptLogManager man = new ContractScriptLogManager( setup );
        List<ContractScriptLog> scriptLogList = man.getScriptLogList( cid, start, end, page );
        
        Element table = createElement( rootNode, "table" );
        table.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
        table.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
        table.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        
        Element data = createElement( table, "data" );
        for( ContractScriptLog scriptLog : scriptLogList ) {
            Element row = createElement( data, "row" );
            row.setAttribute( "cid", String.valueOf( scriptLog.getContractId() ) );
            // Timestamps carry seconds, for example 05.03.2021 14:07:09, unlike the date-only
            // fields used elsewhere.
            row.setAttribute( "time", TimeUtils.format( scriptLog.getDate(), "dd.MM.yyyy HH:mm:ss" ) );
            row.setAttribute( "title", scriptLog.getTitle() );
            // Every line feed in the log data is replaced by the literal text u000A, so a two-line
            // entry "a\nb" is written as "au000Ab".
            row.setAttribute( "data", line.matcher( scriptLog.getData() ).replaceAll( "u000A" ) );
        }
    }
}
