/*
 * Payment record. The inherited AbstractBalanceBean holds the id, contract, type, date, sum,
 * comment, user and change time. This class adds free-form data, a module id and a transaction id.
 * Its own setters return this so calls can be chained. The Builder fills one Payment, setting
 * inherited fields through setters and its own fields directly.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Данные по платежу.
 */
public class Payment
    extends AbstractBalanceBean
    implements Serializable, Cloneable
{
    /**
     * Starts as an empty string rather than null, though setData and the builder can still store
     * null.
     */
    private String data = "";

    /**
     * Stays null unless a setter or the builder assigns a value.
     */
    private Integer moduleId = null;

    //идентификатор транзакции, поле может быть NULL
    private String transactionId = null;

    /**
     * Дополнительная информация.
     */
    public String getData()
    {
        return data;
    }

    public Payment setData( String data )
    {
        this.data = data;
        return this;
    }

    /**
     * The module and transaction ids are marked as XML attributes; getData has no annotation here.
     */
    @XmlAttribute
    public Integer getModuleId()
    {
        return moduleId;
    }

    @XmlAttribute
    public String getTransactionId()
    {
        return transactionId;
    }

    public Payment setModuleId( Integer moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public Payment setTransactionId( String transactionId )
    {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public Payment clone()
        throws CloneNotSupportedException
    {
        // Narrows the result of super.clone() to Payment so callers need no cast; the added fields
        // are String and Integer values.
        return (Payment)super.clone();
    }

    @Override
    public String toString()
    {
        // Adds a prefix to the parent's text, so the output names the subclass.
        return "Payment: " + super.toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Created once in the constructor; build() returns this same instance every time, so
         * setters called after build change the object already handed out.
         */
        private Payment payment = null;

        private Builder()
        {
            payment = new Payment();
        }

        public Builder setId( int value )
        {
            payment.setId( value );
            return this;
        }

        public Builder setContractId( int value )
        {
            payment.setContractId( value );
            return this;
        }

        public Builder setTypeId( int value )
        {
            payment.setTypeId( value );
            return this;
        }

        public Builder setDate( Date date )
        {
            payment.setDate( date );
            return this;
        }

        public Builder setSum( BigDecimal sum )
        {
            payment.setSum( sum );
            return this;
        }

        public Builder setComment( String comment )
        {
            payment.setComment( comment );
            return this;
        }

        public Builder setUserId( int value )
        {
            payment.setUserId( value );
            return this;
        }

        public Builder setModuleId( Integer moduleId )
        {
            // Own fields are written directly, while inherited ones go through the Payment
            // setters.
            payment.moduleId = moduleId;
            return this;
        }

        public Builder setTransactionId( String transactionId )
        {
            payment.transactionId = transactionId;
            return this;
        }

        public Builder setTimeChange( Date timeChange )
        {
            payment.setTimeChange( timeChange );
            return this;
        }

        public Builder setData( String data )
        {
            payment.data = data;
            return this;
        }

        public Payment build()
        {
            return payment;
        }
    }
}
