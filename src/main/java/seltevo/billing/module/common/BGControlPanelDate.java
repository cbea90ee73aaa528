package seltevo.billing.module.common;

import java.util.Calendar;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;

/**
 * Панель выбора даты в рамке с заголовком " Дата ".
 */
public class BGControlPanelDate
    extends BGControlPanelDateNoB
{
    public BGControlPanelDate()
    {
        super();
        setBorder( new BGTitleBorder( " Дата " ) );
    }

    public BGControlPanelDate( Calendar date )
    {
        super( date );
        setBorder( new BGTitleBorder( " Дата " ) );
    }
}
