package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план в тарифной группе: id и название плана, период действия в группе и комментарий.
 */
public class TariffGroupTariff
    extends IdTitle
{
    private Date date1;
    private Date date2;
    private String comment;

    public TariffGroupTariff()
    {
    }

    public TariffGroupTariff( int id, String title, Date date1, Date date2, String comment )
    {
        super( id, title );
        this.date1 = date1;
        this.date2 = date2;
        this.comment = comment;
    }

    @XmlAttribute
    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    @XmlAttribute
    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public String toString()
    {
        return "TariffGroupTariff [id=" + getId() + ", title=" + getTitle() + ", date1=" + date1 + ", date2=" + date2 + ", comment=" + comment + "]";
    }
}
