package seltevo.billing.server.tariff.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип времени: название и описание периодов времени (формат см. {@link TimeLimitSet}).
 */
public class TimeType
    extends IdTitle
{
    private String data = "";

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data == null ? "" : data;
    }
}
