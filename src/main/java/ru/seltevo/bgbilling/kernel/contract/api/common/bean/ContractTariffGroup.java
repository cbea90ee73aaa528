/*
 * Bean tying a contract to a tariff group, with its own id inherited from Id; JAXB writes
 * contractId and tariffGroupId as XML attributes. It can be filled through the plain setters or
 * through Builder, whose setters write straight into one hidden instance that build then hands
 * out.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public class ContractTariffGroup extends Id
{
    private int contractId;
    private int tariffGroupId;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId )
    {
        this.tariffGroupId = tariffGroupId;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ContractTariffGroup group = new ContractTariffGroup();

        private Builder()
        {
        }

        public Builder setId( int id )
        {
            group.id = id;
            return this;
        }

        public Builder setContractId( int contractId )
        {
            group.contractId = contractId;
            return this;
        }

        public Builder setTariffGroupId( int tariffGroupId )
        {
            group.tariffGroupId = tariffGroupId;
            return this;
        }

        /**
         * Returns the very instance the setters filled, then clears the reference in finally, so a
         * second build returns null and any Builder setter called afterwards throws
         * NullPointerException.
         */
        public ContractTariffGroup build()
        {
            try
            {
                return group;
            }
            finally
            {
                group = null;
            }
        }
    }
}
