package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Тип счётчика тарифа.
 */
public enum TariffCounterType
{
    CONTRACT( "Договор" ),
    ACCOUNT( "Аккаунт" ),
    COUNTER( "Счётчик" );

    private final String title;

    private TariffCounterType( String title )
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
