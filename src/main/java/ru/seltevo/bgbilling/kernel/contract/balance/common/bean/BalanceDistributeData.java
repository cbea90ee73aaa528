package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Сумма переноса (распределения) баланса на договор.
 */
public class BalanceDistributeData
    implements Serializable
{
    private int contractId;

    private BigDecimal amout;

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
    public BigDecimal getAmout()
    {
        return amout;
    }

    public void setAmout( BigDecimal amout )
    {
        this.amout = amout;
    }
}
