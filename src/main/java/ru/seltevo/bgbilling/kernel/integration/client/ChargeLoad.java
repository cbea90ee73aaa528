package ru.seltevo.bgbilling.kernel.integration.client;

/**
 * Загрузка реестров расходов.
 */
public class ChargeLoad
    extends RegistryLoad
{
    public ChargeLoad()
    {
        super( CHARGE, "Расходы" );
        init();
    }
}
