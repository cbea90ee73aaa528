package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации тарифной опции: период доступности режима, период действия подключаемой опции
 * (строка activatePeriod, либо устаревшие числовые periodMode/periodCol), режимы деактивации,
 * реактивации и удаления, тип и сумма расхода за активацию.
 */
public class TariffOptionActivateMode
    extends IdTitle
{
    private int optionId;
    private Date dateFrom;
    private Date dateTo;
    private int periodMode;
    private int periodCol;
    private String activatePeriod;
    private int deactivationMode;
    private int reactivationMode;
    private int deleteMode;
    private int deleteChargeMode;
    private int chargeTypeId;
    private String chargeTypeTitle;
    private BigDecimal chargeSumma = BigDecimal.ZERO;

    /**
     * Разбирает устаревший числовой режим периода на три части: [единица (1 - минута, 2 - час,
     * 3 - день, 4 - неделя, 5 - месяц, 6 - год), правило начала, правило окончания]. Режим
     * хранится как единица * 100 + начало * 10 + окончание.
     */
    public static int[] mode( int periodMode )
    {
        return new int[] { periodMode / 100, ( periodMode / 10 ) % 10, periodMode % 10 };
    }

    @XmlAttribute
    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getPeriodMode()
    {
        return periodMode;
    }

    public void setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
    }

    @XmlAttribute
    public int getPeriodCol()
    {
        return periodCol;
    }

    public void setPeriodCol( int periodCol )
    {
        this.periodCol = periodCol;
    }

    @XmlAttribute
    public String getActivatePeriod()
    {
        return activatePeriod;
    }

    public void setActivatePeriod( String activatePeriod )
    {
        this.activatePeriod = activatePeriod;
    }

    @XmlAttribute
    public int getDeactivationMode()
    {
        return deactivationMode;
    }

    public void setDeactivationMode( int deactivationMode )
    {
        this.deactivationMode = deactivationMode;
    }

    @XmlAttribute
    public int getReactivationMode()
    {
        return reactivationMode;
    }

    public void setReactivationMode( int reactivationMode )
    {
        this.reactivationMode = reactivationMode;
    }

    @XmlAttribute
    public int getDeleteMode()
    {
        return deleteMode;
    }

    public void setDeleteMode( int deleteMode )
    {
        this.deleteMode = deleteMode;
    }

    @XmlAttribute
    public int getDeleteChargeMode()
    {
        return deleteChargeMode;
    }

    public void setDeleteChargeMode( int deleteChargeMode )
    {
        this.deleteChargeMode = deleteChargeMode;
    }

    @XmlAttribute
    public int getChargeTypeId()
    {
        return chargeTypeId;
    }

    public void setChargeTypeId( int chargeTypeId )
    {
        this.chargeTypeId = chargeTypeId;
    }

    @XmlAttribute
    public String getChargeTypeTitle()
    {
        return chargeTypeTitle;
    }

    public void setChargeTypeTitle( String chargeTypeTitle )
    {
        this.chargeTypeTitle = chargeTypeTitle;
    }

    @XmlAttribute
    public BigDecimal getChargeSumma()
    {
        return chargeSumma;
    }

    public void setChargeSumma( BigDecimal chargeSumma )
    {
        this.chargeSumma = chargeSumma == null ? BigDecimal.ZERO : chargeSumma;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }
}
