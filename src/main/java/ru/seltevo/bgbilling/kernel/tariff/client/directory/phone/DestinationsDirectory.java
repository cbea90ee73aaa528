package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import ru.seltevo.bgbilling.kernel.tariff.client.directory.PairsFromTableDirectory;

/**
 * Cправочник направлений модуля (таблица dest_&lt;mid&gt;).
 */
public class DestinationsDirectory
    extends PairsFromTableDirectory
{
    public DestinationsDirectory()
    {
        super( "dest" );
    }
}
