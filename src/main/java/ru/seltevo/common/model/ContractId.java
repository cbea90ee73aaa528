/*
 * JAXB-mapped holder of a contract id, zero until set, written to XML as an attribute.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;

public class ContractId implements ContractIdable
{
    private int contractId = 0;

    @XmlAttribute
    @Override
    public int getContractId()
    {
        return contractId;
    }
    
    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

}
