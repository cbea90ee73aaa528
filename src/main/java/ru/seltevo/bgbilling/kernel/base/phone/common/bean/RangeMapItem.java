package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Диапазон номеров карты диапазонов: начало и конец диапазона, период действия, название и
 * комментарий (исходная строка импорта).
 */
public class RangeMapItem
    extends Id
{
    private String rangeFrom;
    private String rangeTo;
    private Date dateFrom;
    private Date dateTo;
    private String title;
    private String comment;

    public String getRangeFrom()
    {
        return rangeFrom;
    }

    public void setRangeFrom( String rangeFrom )
    {
        this.rangeFrom = rangeFrom;
    }

    public String getRangeTo()
    {
        return rangeTo;
    }

    public void setRangeTo( String rangeTo )
    {
        this.rangeTo = rangeTo;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * Номер входит в диапазон: той же длины, что границы, и между ними (включительно). Пустая
     * граница диапазон с этой стороны не ограничивает.
     */
    public boolean matches( String number )
    {
        if( number == null )
        {
            return false;
        }
        if( rangeFrom != null && rangeFrom.length() > 0 )
        {
            if( number.length() != rangeFrom.length() || number.compareTo( rangeFrom ) < 0 )
            {
                return false;
            }
        }
        if( rangeTo != null && rangeTo.length() > 0 )
        {
            if( number.length() != rangeTo.length() || number.compareTo( rangeTo ) > 0 )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return rangeFrom + "-" + rangeTo;
    }
}
