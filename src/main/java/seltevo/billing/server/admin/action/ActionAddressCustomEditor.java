/*
 * Lists the custom address values of one parameter, selected by the pid request parameter, for
 * either contracts or objects, as paged rows under a table element. The whoseParam parameter
 * decides which manager fills the SearchResult. Both branches use the request's Page, and the
 * paging attributes are attached to the table afterwards.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ParamValueManager;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Редактор адреса
 *
 */
public class ActionAddressCustomEditor extends ActionBase
{

    @Override
    public void doAction()
            throws Exception
    {
        // A missing pid defaults to -1, and then the action writes nothing to the response.
        int pid = getIntParameter( "pid", -1 );
        Page page = getPage();

        if( pid > -1 )
        {
            String whoseParam = getParameter( "whoseParam" );
            Element table = createElement( rootNode, "table" );
            // Any value other than contract or object produces a table with no data element, but
            // it still gets the page attributes.
            if( whoseParam.equals( "contract" ) )
            {
                SearchResult<String[]> searchResult = new SearchResult();
                searchResult.setPage( page );
                new ContractParameterManager( con ).searchCustomAddress( searchResult, pid );
                // The two branches differ only in which manager fills the result and in the first
                // attribute name, contractId here and objectId for objects.
                XMLUtils.createListElement( table, "data", "row", searchResult.getList(), String[].class, new String[] { "contractId", "address", "comment", "parameterId", "title" } );
            }
            else if( whoseParam.equals( "object" ) )
            {
                SearchResult<String[]> searchResult = new SearchResult();
                searchResult.setPage( page );
                new ParamValueManager( con ).searchCustomAddressParams( searchResult, pid );
                XMLUtils.createListElement( table, "data", "row", searchResult.getList(), String[].class, new String[] { "objectId", "address", "comment", "parameterId", "title" } );
            }
            // This runs after the search, which received the same Page object, so any paging data
            // the search set on it is written out.
            setPageAttribute( table, page );
        }

    }
}
