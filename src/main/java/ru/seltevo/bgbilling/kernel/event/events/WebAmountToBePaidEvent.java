package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

/**
 * Событие запроса суммы оплаты.<br>
 * Параметр остаётся неизменным, если ни один обработчик не установил значение.<br>
 * Допускается изменение значения параметра, например, для округления.
 */
@XmlRootElement
public class WebAmountToBePaidEvent
    extends LocalEvent
{
    /**
     * Запрашиваемое значение суммы оплаты.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    protected WebAmountToBePaidEvent()
    {}

    /**
     * @param defaultAmount начальное значение
     */
    public WebAmountToBePaidEvent( int contractId, BigDecimal defaultAmount )
    {
        // A null defaultAmount overrides the ZERO default, so getAmount can then return null.
        super( 0, contractId, -1 );
        this.amount = defaultAmount;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    /**
     * Listeners may replace the value, for example to round it; the last one to set it wins.
     */
    public void setAmount( BigDecimal amount )
    {
        this.amount = amount;
    }
}
