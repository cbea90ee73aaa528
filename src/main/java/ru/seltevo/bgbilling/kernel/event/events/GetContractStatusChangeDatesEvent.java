package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос дат возможной смены статуса договора.
 */
@XmlRootElement
public class GetContractStatusChangeDatesEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetContractStatusChangeDatesEvent.class );

    private int status;

    private Date date;

    private List<Date> dateList;

    private List<Date> dateToList;

    protected GetContractStatusChangeDatesEvent()
    {
    }

    public GetContractStatusChangeDatesEvent( int userId, int contractId, int status, Date date )
    {
        super( 0, contractId, userId );
        this.status = status;
        this.date = date;
    }

    public int getStatus()
    {
        return status;
    }

    public Date getDate()
    {
        return date;
    }

    public List<Date> getDateList()
    {
        return dateList;
    }

    public void setDateList( List<Date> dateList )
    {
        this.dateList = dateList;
    }

    public List<Date> getDateToList()
    {
        return dateToList;
    }

    public void setDateToList( List<Date> dateToList )
    {
        this.dateToList = dateToList;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; status: " ).append( status );
        sb.append( "; date: " ).append( date );
    }
}
