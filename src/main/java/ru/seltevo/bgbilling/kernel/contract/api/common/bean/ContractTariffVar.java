/*
 * Bean holding the value a contract tariff gives to one tariff variable: the TariffVar is written
 * as a nested XML element, and the owning contract tariff id and the value as attributes.
 * Instances come either from the chained fluent setters or from a one-shot Builder that fills a
 * single instance.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;

public class ContractTariffVar
{
    private TariffVar tariffVar = null;
    private int contractTariffId = 0;
    private String value = null;

    /**
     * @return the tariffVar
     */
    @XmlElement
    public TariffVar getTariffVar()
    {
        return tariffVar;
    }

    /**
     * @return the contractTariffId
     */
    @XmlAttribute
    public int getContractTariffId()
    {
        return contractTariffId;
    }

    /**
     * @return the value
     */
    @XmlAttribute
    public String getValue()
    {
        return value;
    }

    public ContractTariffVar setTariffVar( TariffVar tariffVar )
    {
        this.tariffVar = tariffVar;
        return this;
    }

    public ContractTariffVar setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public ContractTariffVar setValue( String value )
    {
        this.value = value;
        return this;
    }

    @Override
    public String toString()
    {
        // Starts from Object.toString, which gives the class name and hash code, then appends the
        // contract tariff id and the value after "; " separators; tariffVar is left out, and a
        // null value prints as the text null.
        StringBuilder builder = new StringBuilder( super.toString() );
        builder.append( "; contractTarifffId = " ).append( contractTariffId );
        builder.append( "; value = " ).append( value );
        return builder.toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ContractTariffVar contractTariffVar = new ContractTariffVar();

        private Builder()
        {
        }

        public Builder setTariffVar( TariffVar tariffVar )
        {
            contractTariffVar.tariffVar = tariffVar;
            return this;
        }

        public Builder setContractTariffId( int contractTariffId )
        {
            contractTariffVar.contractTariffId = contractTariffId;
            return this;
        }

        public Builder setValue( String value )
        {
            contractTariffVar.value = value;
            return this;
        }

        /**
         * Hands out the instance the Builder's setters filled and then drops the reference, so a
         * second build returns null and Builder setters called afterwards throw
         * NullPointerException.
         */
        public ContractTariffVar build()
        {
            try
            {
                return contractTariffVar;
            }
            finally
            {
                contractTariffVar = null;
            }
        }
    }
}
