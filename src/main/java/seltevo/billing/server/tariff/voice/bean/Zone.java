package seltevo.billing.server.tariff.voice.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Зона тарификации звонков.
 */
public class Zone extends IdTitle
{
    public Zone()
    {
    }

    public Zone(int id, String title)
    {
        super(id, title);
    }
}
