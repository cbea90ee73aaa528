package ru.seltevo.bgbilling.kernel.integration.client;

/**
 * Загрузка реестров платежей.
 */
public class PaymentLoad
    extends RegistryLoad
{
    public PaymentLoad()
    {
        super( PAYMENT, "Платежи" );
        init();
    }
}
