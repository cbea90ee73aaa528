package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.directory.RequestListDirectory;

/**
 * Cправочник карт цен модуля (вкладка модуля "Карты цен").
 */
public class CostMapsDirectory
    extends RequestListDirectory
{
    public CostMapsDirectory()
    {
        super( "//costMap" );
    }

    @Override
    protected Request request( int mid )
    {
        return new Request().setModule( "base.phone" ).setModuleId( mid ).setAction( "CostMap" ).setAttribute( "operation", "list" );
    }
}
