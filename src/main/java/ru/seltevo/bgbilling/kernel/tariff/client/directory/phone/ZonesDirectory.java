package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import ru.seltevo.bgbilling.kernel.tariff.client.directory.PairsFromTableDirectory;

/**
 * Cправочник зон модуля (таблица tariff_zone_&lt;mid&gt;, зоны карт зон).
 */
public class ZonesDirectory
    extends PairsFromTableDirectory
{
    public ZonesDirectory()
    {
        super( "tariff_zone" );
    }
}
