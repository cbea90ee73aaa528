package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос дат возможного перехода на другой тариф: непустой список обработчика заменяет расчёт.
 */
@XmlRootElement
public class GetChangeTariffDatesEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetChangeTariffDatesEvent.class );

    private TariffGroup tariffGroup;

    private Date date;

    private int fromTariffPlanId;

    private int toTariffPlanId;

    private List<Date> dateList;

    private String error;

    protected GetChangeTariffDatesEvent()
    {
    }

    public GetChangeTariffDatesEvent( int userId, int contractId, TariffGroup tariffGroup, Date date, int fromTariffPlanId, int toTariffPlanId )
    {
        super( 0, contractId, userId );
        this.tariffGroup = tariffGroup;
        this.date = date;
        this.fromTariffPlanId = fromTariffPlanId;
        this.toTariffPlanId = toTariffPlanId;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public Date getDate()
    {
        return date;
    }

    public int getFromTariffPlanId()
    {
        return fromTariffPlanId;
    }

    public int getToTariffPlanId()
    {
        return toTariffPlanId;
    }

    public List<Date> getDateList()
    {
        return dateList;
    }

    public void setDateList( List<Date> dateList )
    {
        this.dateList = dateList;
    }

    /**
     * Ошибка обработчика: без списка дат переход на другой тариф недоступен.
     */
    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; date: " ).append( date );
        sb.append( "; fromTariffPlanId: " ).append( fromTariffPlanId );
        sb.append( "; toTariffPlanId: " ).append( toTariffPlanId );
    }
}
