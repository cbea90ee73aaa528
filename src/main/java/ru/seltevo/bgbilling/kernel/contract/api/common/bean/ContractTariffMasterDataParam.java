/*
 * Parameter bean selecting tariff master data for a contract: the contract, one of its tariffs, a
 * ContractTariffMasterDataMode and a filter key, all exposed as XML attributes. Setters return
 * this so a request is built in one chain, e.g. new
 * ContractTariffMasterDataParam().setContractId(5).setMode(m).
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;

public class ContractTariffMasterDataParam
{
    private int contractId;
    private int contractTariffId;
    /**
     * mode and filterKey stay null until their setters run, while the two ids default to 0.
     */
    private ContractTariffMasterDataMode mode;
    private String filterKey;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public int getContractTariffId()
    {
        return contractTariffId;
    }

    @XmlAttribute
    public ContractTariffMasterDataMode getMode()
    {
        return mode;
    }

    @XmlAttribute
    public String getFilterKey()
    {
        return filterKey;
    }

    public ContractTariffMasterDataParam setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public ContractTariffMasterDataParam setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public ContractTariffMasterDataParam setMode( ContractTariffMasterDataMode mode )
    {
        this.mode = mode;
        return this;
    }

    public ContractTariffMasterDataParam setFilterKey( String filterKey )
    {
        this.filterKey = filterKey;
        return this;
    }
}
