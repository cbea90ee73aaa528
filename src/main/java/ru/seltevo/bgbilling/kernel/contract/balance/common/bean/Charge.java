package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Данные по расходу (или возврату, если payback).
 */
public class Charge
    extends AbstractBalanceBean
    implements Serializable, Cloneable
{
    /**
     * true - возврат (расход с обратным знаком).
     */
    private boolean payback = false;

    @XmlAttribute
    public boolean isPayback()
    {
        return payback;
    }

    public void setPayback( boolean payback )
    {
        this.payback = payback;
    }

    @Override
    public Charge clone()
        throws CloneNotSupportedException
    {
        return (Charge)super.clone();
    }

    @Override
    public String toString()
    {
        return "Charge: " + super.toString() + "; payback=" + payback;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private Charge charge = new Charge();

        private Builder()
        {
        }

        public Builder setId( int value )
        {
            charge.setId( value );
            return this;
        }

        public Builder setContractId( int value )
        {
            charge.setContractId( value );
            return this;
        }

        public Builder setTypeId( int value )
        {
            charge.setTypeId( value );
            return this;
        }

        public Builder setDate( Date date )
        {
            charge.setDate( date );
            return this;
        }

        public Builder setSum( BigDecimal sum )
        {
            charge.setSum( sum );
            return this;
        }

        public Builder setComment( String comment )
        {
            charge.setComment( comment );
            return this;
        }

        public Builder setUserId( int value )
        {
            charge.setUserId( value );
            return this;
        }

        public Builder setTimeChange( Date timeChange )
        {
            charge.setTimeChange( timeChange );
            return this;
        }

        public Builder setPayback( boolean payback )
        {
            charge.payback = payback;
            return this;
        }

        public Charge build()
        {
            return charge;
        }
    }
}
