package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.common.TimeUtils;

/**
 * Контекст расчёта абонентской платы за один день (текущий день расчёта).
 */
public class NPayTariffContext
    extends TariffContext
{
    private final Calendar currentDay;

    public NPayTariffContext( final Calendar currentDay, final int moduleId )
        throws BGException
    {
        super( currentDay.getTime(), moduleId );
        this.currentDay = TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)currentDay.clone() );
    }

    /**
     * День, за который выполняется расчёт.
     */
    public Calendar getCurrentDay()
    {
        return currentDay;
    }
}
