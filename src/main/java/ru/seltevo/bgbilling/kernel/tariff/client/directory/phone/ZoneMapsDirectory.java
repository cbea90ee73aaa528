package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.directory.RequestListDirectory;

/**
 * Cправочник карт зон модуля (вкладка модуля "Карты зон").
 */
public class ZoneMapsDirectory
    extends RequestListDirectory
{
    public ZoneMapsDirectory()
    {
        super( "//table/data/row" );
    }

    @Override
    protected Request request( int mid )
    {
        return new Request().setModule( "tariff.voice" ).setModuleId( mid ).setAction( "Map" );
    }
}
