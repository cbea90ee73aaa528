package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Cправочник типов времени (Справочники договоров → "Типы времени").
 */
public class TimeTypesDirectory
    extends RequestListDirectory
{
    public TimeTypesDirectory()
    {
        super( "//list/item" );
    }

    @Override
    protected Request request( int mid )
    {
        return new Request().setModule( "tariff" ).setAction( "TimeTypeList" );
    }
}
