package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Date;

import javax.persistence.Column;

import ru.seltevo.common.model.Period;

/**
 * Value of a tariff variable over a time period; the dates are stored inside the period object.
 */
public class TariffVarValue
{
    private int tariffVarId;
    /**
     * Starts with an empty Period so setDateFrom and setDateTo work without setPeriod first.
     */
    private Period period = new Period();
    private String value;

    /**
     * Идентификатор тарифной переменной
     * @return идентифкатор тарифной переменной
     */
    @XmlAttribute
    @Column(name = "tariff_var_id")
    public int getTariffVarId()
    {
        return tariffVarId;
    }

    /**
     * Период действия значения тарифной переменной
     * @return период действия
     */
    @XmlElement
    public Period getPeriod()
    {
        return this.period;
    }

    @Column(name = "date_from")
    public Date getDateFrom()
    {
        return period.getDateFrom();
    }

    @Column(name = "date_to")
    public Date getDateTo()
    {
        return period.getDateTo();
    }

    /**
     * Возвращает значение тарифной переменной
     * @return значение тарифной переменной
     */
    @XmlAttribute
    @Column(name = "value")
    public String getValue()
    {
        return value;
    }

    /**
     * Устанавливает идентификатор тарифной переменной
     * @param tariffVarId идентификатор тарифной переменной
     */
    @Column(name = "tariff_var_id")
    public TariffVarValue setTariffVarId(int tariffVarId)
    {
        this.tariffVarId = tariffVarId;
        return this;
    }

    /**
     * Устанавливает период значения тарифной переменной
     * @param period период значения тарифной переменной
     */
    public TariffVarValue setPeriod(Period period)
    {
        // A null period here makes getDateFrom, getDateTo and both date setters throw
        // NullPointerException.
        this.period = period;
        return this;
    }

    @Column(name = "date_from")
    public TariffVarValue setDateFrom(Date date)
    {
        // Changes the shared Period in place, so any other holder of the object passed to
        // setPeriod sees the change too.
        this.period.setDateFrom(date);
        return this;
    }

    @Column(name = "date_to")
    public TariffVarValue setDateTo(Date date)
    {
        this.period.setDateTo(date);
        return this;
    }

    /**
     * Устанавливает значение тарифной переменой
     * @param value значение тарифной переменной
     */
    @Column(name = "value")
    public TariffVarValue setValue(String value)
    {
        this.value = value;
        return this;
    }
}
