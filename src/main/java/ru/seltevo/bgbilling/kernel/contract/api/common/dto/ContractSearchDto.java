/*
 * Search criteria for contracts: an id, a title, a comment, a free search value and a Period, set
 * through chained setters that each return this.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.dto;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Period;

/**
 * Bean for contract search
 */
public class ContractSearchDto
{
    private int contractId;
    private String contractTitle;
    private String contractComment;
    private Period period;
    private String searchValue;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }

    @XmlAttribute
    public String getContractComment()
    {
        return contractComment;
    }

    @XmlAttribute
    public String getSearchValue()
    {
        return searchValue;
    }

    public Period getPeriod()
    {
        return period;
    }

    /**
     * Each setter returns this, e.g. new ContractSearchDto().setContractTitle(t).setPeriod(p)
     * builds a request in one expression.
     */
    public ContractSearchDto setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public ContractSearchDto setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public ContractSearchDto setContractComment( String contractComment )
    {
        this.contractComment = contractComment;
        return this;
    }

    public ContractSearchDto setSearchValue( String searchValue )
    {
        this.searchValue = searchValue;
        return this;
    }

    public ContractSearchDto setPeriod( Period period )
    {
        this.period = period;
        return this;
    }
}
