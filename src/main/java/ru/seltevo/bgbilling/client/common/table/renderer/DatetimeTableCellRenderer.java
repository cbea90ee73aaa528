package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SwingConstants;

/**
 * Отрисовщик даты/времени по шаблону SimpleDateFormat.
 */
public class DatetimeTableCellRenderer extends HorizontalAlignmentTableCellRenderer
{
    private final SimpleDateFormat format;

    public DatetimeTableCellRenderer(final String pattern)
    {
        this( pattern, SwingConstants.CENTER );
    }

    public DatetimeTableCellRenderer(final String pattern, final int horizontalAlignment)
    {
        super( horizontalAlignment );
        this.format = new SimpleDateFormat( pattern );
    }

    public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY()
    {
        return new DatetimeTableCellRenderer( "dd.MM.yyyy" );
    }

    public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS()
    {
        return new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" );
    }

    @Override
    protected void setValue(final Object value)
    {
        Date date = null;
        if( value instanceof Date )
        {
            date = (Date)value;
        }
        else if( value instanceof Calendar )
        {
            date = ((Calendar)value).getTime();
        }
        else if( value instanceof LocalDateTime )
        {
            date = Date.from( ((LocalDateTime)value).atZone( ZoneId.systemDefault() ).toInstant() );
        }
        else if( value instanceof LocalDate )
        {
            date = Date.from( ((LocalDate)value).atStartOfDay( ZoneId.systemDefault() ).toInstant() );
        }
        else if( value instanceof Long )
        {
            date = new Date( (Long)value );
        }

        if( date != null )
        {
            synchronized( format )
            {
                setText( format.format( date ) );
            }
        }
        else
        {
            super.setValue( value );
        }
    }
}
