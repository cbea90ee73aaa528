package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта диапазонов номеров.
 */
public class RangeMap
    extends IdTitle
{
    public RangeMap()
    {
    }

    public RangeMap( int id, String title )
    {
        super( id, title );
    }
}
