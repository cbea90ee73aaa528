/*
 * Builds the rows of a server-side table of successful logons for one contract. The constructor
 * sets four columns keyed date, ip, passwordType and sessionId, and getRows fills each row under
 * those same keys. getRows asks a LogonManager for the contract's logons within the requested
 * period and page. It then copies the result's page into the inherited page field and turns each
 * successful-logon record into one row.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableWebStatLogOk
    extends BGTableInfoBase
{
    public TableWebStatLogOk()
    {
        columns = new BGUTableColumn[]{
            BGUTableColumn.buildColumnDateTime( "Дата и время", "date" ),
            BGUTableColumn.buildColumnTextCenter( "IP адрес", "ip" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextCenter( "По паролю", "passwordType" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextLeft( "Код сессии", "sessionId" ).setMaxWidth( -1 ),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>( tableParams.getPeriod(), tableParams.getPage() );
        new LogonManager( getContext().getConnection() ).searchLogonOk( tableParams.getContractId(), searchResult );

        // Read after searchLogonOk has run, so the inherited page field gets whatever paging the
        // search left in the result.
        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<>();
        for( Object item : searchResult.getList() )
        {
            // The list is typed with the base logon class, so only ContractLogonOk entries become
            // rows and any other entry is skipped. An empty search result gives an empty list.
            if( item instanceof ContractLogonOk )
            {
                ContractLogonOk contractLogonOk = (ContractLogonOk)item;
                // Each value carries the key of one constructor column; the date goes through the
                // inherited getDateTime helper under the key "date".
                BGUTableRowData rowData = new BGUTableRowData()
                    .addValue( getDateTime( "date", contractLogonOk.getDateTime() ) )
                    .addValue( "ip", contractLogonOk.getRemoteIP() )
                    .addValue( "sessionId", contractLogonOk.getSessionId() )
                    .addValue( "passwordType", contractLogonOk.getPasswordType() );

                rowDatas.add( rowData );
            }
        }

        return rowDatas;
    }
}
