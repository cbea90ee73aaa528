package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта стоимостей (цен) по префиксам номеров.
 */
public class CostMap
    extends IdTitle
{
    public CostMap()
    {
    }

    public CostMap( int id, String title )
    {
        super( id, title );
    }
}
