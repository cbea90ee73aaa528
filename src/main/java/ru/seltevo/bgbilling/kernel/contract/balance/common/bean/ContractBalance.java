package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Баланс договора за месяц: входящий остаток, приход, наработка, расход и резерв.
 */
public class ContractBalance
    implements Serializable
{
    private int contractId;

    private int year;

    private int month;

    private BigDecimal incomingSaldo = BigDecimal.ZERO;

    private BigDecimal payments = BigDecimal.ZERO;

    private BigDecimal accounts = BigDecimal.ZERO;

    private BigDecimal charges = BigDecimal.ZERO;

    private BigDecimal reserve = BigDecimal.ZERO;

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
    public int getYear()
    {
        return year;
    }

    public void setYear( int year )
    {
        this.year = year;
    }

    /**
     * Месяц, 1-12.
     */
    @XmlAttribute
    public int getMonth()
    {
        return month;
    }

    public void setMonth( int month )
    {
        this.month = month;
    }

    @XmlAttribute
    public BigDecimal getIncomingSaldo()
    {
        return incomingSaldo;
    }

    public void setIncomingSaldo( BigDecimal incomingSaldo )
    {
        this.incomingSaldo = nvl( incomingSaldo );
    }

    @XmlAttribute
    public BigDecimal getPayments()
    {
        return payments;
    }

    public void setPayments( BigDecimal payments )
    {
        this.payments = nvl( payments );
    }

    @XmlAttribute
    public BigDecimal getAccounts()
    {
        return accounts;
    }

    public void setAccounts( BigDecimal accounts )
    {
        this.accounts = nvl( accounts );
    }

    @XmlAttribute
    public BigDecimal getCharges()
    {
        return charges;
    }

    public void setCharges( BigDecimal charges )
    {
        this.charges = nvl( charges );
    }

    @XmlAttribute
    public BigDecimal getReserve()
    {
        return reserve;
    }

    public void setReserve( BigDecimal reserve )
    {
        this.reserve = nvl( reserve );
    }

    /**
     * Оборот за месяц: приход - наработка - расход.
     */
    public BigDecimal toSaldo()
    {
        return payments.subtract( accounts ).subtract( charges );
    }

    /**
     * Исходящий остаток без учёта резерва.
     */
    public BigDecimal toBalanceWithoutReserves()
    {
        return incomingSaldo.add( toSaldo() );
    }

    /**
     * Исходящий остаток за вычетом резерва.
     */
    public BigDecimal toBalance()
    {
        return toBalanceWithoutReserves().subtract( reserve );
    }

    private static BigDecimal nvl( BigDecimal value )
    {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public String toString()
    {
        return "ContractBalance: cid=" + contractId + "; " + month + "." + year + "; in=" + incomingSaldo + "; payments=" + payments
               + "; accounts=" + accounts + "; charges=" + charges + "; reserve=" + reserve;
    }
}
