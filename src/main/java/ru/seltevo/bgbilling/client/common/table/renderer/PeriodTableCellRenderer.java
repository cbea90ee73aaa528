package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;

import ru.seltevo.common.model.Period;

/**
 * Отрисовщик периода "дд.мм.гггг - дд.мм.гггг" (открытая граница не выводится).
 */
public class PeriodTableCellRenderer extends HorizontalAlignmentTableCellRenderer
{
    public PeriodTableCellRenderer()
    {
        super( SwingConstants.CENTER );
    }

    @Override
    protected void setValue(final Object value)
    {
        if( value instanceof Period )
        {
            Period period = (Period)value;
            setText( format( period.getDateFrom() ) + " - " + format( period.getDateTo() ) );
        }
        else
        {
            super.setValue( value );
        }
    }

    private static String format(final Date date)
    {
        return date != null ? new SimpleDateFormat( "dd.MM.yyyy" ).format( date ) : "";
    }
}
