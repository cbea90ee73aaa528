package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Пользователь договора временно понизил лимит (обещанный платёж).
 */
@XmlRootElement
public class ContractLimitUserLow
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractLimitUserLow.class );

    @XmlAttribute
    private BigDecimal amount;

    @XmlAttribute
    private int days;

    protected ContractLimitUserLow()
    {
    }

    public ContractLimitUserLow( int userId, int contractId, BigDecimal amount, int days )
    {
        super( 0, contractId, userId );
        this.amount = amount;
        this.days = days;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public int getDays()
    {
        return days;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; amount: " ).append( amount );
        sb.append( "; days: " ).append( days );
    }
}
