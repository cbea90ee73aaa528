/*
 * Bean recording that a contract is linked to a customer and a customer account over a
 * PeriodWithTime; the ids are XML attributes and the period a nested element. Unlike the other
 * builders here, Builder keeps a scratch instance and build copies its fields into a fresh object,
 * so one builder can produce several independent links.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.PeriodWithTime;

public class CustomerLink
{
    /**
     * The ids and the account start at 0 and period at null until set.
     */
    private int contractId = 0;
    private long customerAccount = 0;
    private int customerId = 0;
    private PeriodWithTime period = null;

    public CustomerLink()
    {
    }

    /**
     * Used only by Builder.build; the no-argument constructor stays public so JAXB can create
     * instances when reading XML.
     */
    private CustomerLink( int contractId, long customerAccount, int customerId, PeriodWithTime period )
    {
        this.contractId = contractId;
        this.customerAccount = customerAccount;
        this.customerId = customerId;
        this.period = period;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public long getCustomerAccount()
    {
        return customerAccount;
    }

    @XmlAttribute
    public int getCustomerId()
    {
        return customerId;
    }

    @XmlElement
    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public void setCustomerAccount( long customerAccount )
    {
        this.customerAccount = customerAccount;
    }

    public void setCustomerId( int customerId )
    {
        this.customerId = customerId;
    }

    public void setPeriod( PeriodWithTime period )
    {
        this.period = period;
    }

    public static CustomerLink.Builder builder()
    {
        return new CustomerLink.Builder();
    }

    public static class Builder
    {
        private CustomerLink link = new CustomerLink();

        private Builder()
        {
        }


        public Builder setContractId( int contractId )
        {
            link.contractId = contractId;
            return this;
        }

        public Builder setCustomerAccount( long customerAccount )
        {
            link.customerAccount = customerAccount;
            return this;
        }

        public Builder setCustomerId( int customerId )
        {
            link.customerId = customerId;
            return this;
        }

        public Builder setPeriod( PeriodWithTime period )
        {
            link.period = period;
            return this;
        }

        public CustomerLink build()
        {
            // Creates a new link on every call, so changing the builder afterwards leaves earlier
            // results untouched; the period is passed by reference, so links built one after
            // another share one PeriodWithTime object.
            return new CustomerLink( link.contractId, link.customerAccount, link.customerId, link.period );
        }
    }

}
