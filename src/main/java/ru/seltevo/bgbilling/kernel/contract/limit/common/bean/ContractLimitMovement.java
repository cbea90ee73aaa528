/*
 * Describes one limit movement for a contract: an amount, a from/to date range and an integer
 * status, all serialised by JAXB as XML attributes. It is filled through setters or through a
 * chained single-use Builder whose build hands over the instance it has been filling.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

public class ContractLimitMovement
    extends Id
{
    private BigDecimal amount;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Kept as a raw int; no values for it are defined here.
     */
    private int status;

    /**
     * Конструктор.
     */
    public ContractLimitMovement()
    {
    }

    @XmlAttribute
    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ContractLimitMovement contractLimitMovement = new ContractLimitMovement();

        private Builder()
        {
        }

        /**
         * Sets the id inherited from Id, which has no setter on this class.
         */
        public Builder setId(int value)
        {
            contractLimitMovement.id = value;
            return this;
        }

        public Builder setAmount(BigDecimal amount)
        {
            contractLimitMovement.amount = amount;
            return this;
        }

        public Builder setDateFrom(Date dateFrom)
        {
            contractLimitMovement.dateFrom = dateFrom;
            return this;
        }

        public Builder setDateTo(Date dateTo)
        {
            contractLimitMovement.dateTo = dateTo;
            return this;
        }

        public Builder setStatus(int status)
        {
            contractLimitMovement.status = status;
            return this;
        }

        /**
         * The finally block clears the builder's reference after returning. Calling build twice
         * yields null, and any setter used after build throws NullPointerException.
         */
        public ContractLimitMovement build()
        {
            try
            {
                return contractLimitMovement;
            }
            finally
            {
                contractLimitMovement = null;
            }
        }
    }
}
