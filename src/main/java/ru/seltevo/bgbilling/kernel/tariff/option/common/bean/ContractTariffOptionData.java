package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Period;

/**
 * Запрос на активацию тарифной опции договора: договор, опция, режим активации, необязательные
 * период (null - по режиму) и сумма (null - по режиму), комментарий и признак активации из
 * личного кабинета.
 */
public class ContractTariffOptionData
{
    private int contractId;
    private int optionId;
    private int modeId;
    private Period period;
    private BigDecimal chargeSum;
    private String comment;
    private boolean web;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
    }

    public int getModeId()
    {
        return modeId;
    }

    public void setModeId( int modeId )
    {
        this.modeId = modeId;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    public BigDecimal getChargeSum()
    {
        return chargeSum;
    }

    public void setChargeSum( BigDecimal chargeSum )
    {
        this.chargeSum = chargeSum;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public boolean isWeb()
    {
        return web;
    }

    public void setWeb( boolean web )
    {
        this.web = web;
    }
}
