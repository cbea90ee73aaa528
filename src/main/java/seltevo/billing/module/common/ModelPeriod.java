package seltevo.billing.module.common;

import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Режим навигации по периоду: 0 - произвольный период (сдвиг на его длину в днях),
 * 1 - неделя, 2 - месяц, 3 - год. Подрежим задает быстрый выбор периода: 1-3 - прошлая,
 * текущая, следующая неделя; 4-6 - то же для месяца; 7-9 - для года.
 */
public class ModelPeriod
{
    public static final int MODE_DAYS = 0;
    public static final int MODE_WEEK = 1;
    public static final int MODE_MONTH = 2;
    public static final int MODE_YEAR = 3;

    private int mode = MODE_DAYS;
    private int subMode = 0;

    public int getMode()
    {
        return mode;
    }

    public void setMode( int mode )
    {
        this.mode = mode;
    }

    public int getSubMode()
    {
        return subMode;
    }

    public void setSubMode( int subMode )
    {
        this.subMode = subMode;
    }

    /**
     * Граница периода, выбранного подрежимом, относительно даты calendar.
     *
     * @param calendar текущая дата (изменяется)
     * @param start true - начало периода, false - окончание
     */
    public Calendar getDateSubMode( Calendar calendar, boolean start )
        throws BGException
    {
        if( subMode < 1 || subMode > 9 )
        {
            throw new BGException( "Неизвестный вариант периода: " + subMode );
        }
        int periodMode = (subMode - 1) / 3 + 1;
        int offset = (subMode - 1) % 3 - 1;
        return align( calendar, periodMode, offset, start );
    }

    /**
     * Сдвиг даты на delta дней вперед или назад.
     */
    public Calendar daysOperation( Calendar date, boolean forward, int delta )
        throws BGException
    {
        if( date == null )
        {
            throw new BGException( "Не задана дата периода" );
        }
        Calendar result = (Calendar)date.clone();
        result.add( Calendar.DAY_OF_MONTH, forward ? delta : -delta );
        return result;
    }

    /**
     * Граница соседнего (следующего или предыдущего) периода текущего режима.
     *
     * @param date граница текущего периода
     * @param forward true - следующий период, false - предыдущий
     * @param start true - начало периода, false - окончание
     */
    public Calendar getDateToMode( Calendar date, boolean forward, boolean start )
        throws BGException
    {
        if( date == null )
        {
            throw new BGException( "Не задана дата периода" );
        }
        if( mode < MODE_WEEK || mode > MODE_YEAR )
        {
            throw new BGException( "Неизвестный режим периода: " + mode );
        }
        return align( (Calendar)date.clone(), mode, forward ? 1 : -1, start );
    }

    // граница недели/месяца/года, сдвинутого на offset от даты calendar
    private static Calendar align( Calendar calendar, int periodMode, int offset, boolean start )
    {
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        switch( periodMode )
        {
            case MODE_WEEK:
                // неделя начинается с понедельника
                int shift = (calendar.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
                calendar.add( Calendar.DAY_OF_MONTH, -shift + 7 * offset );
                if( !start )
                {
                    calendar.add( Calendar.DAY_OF_MONTH, 6 );
                }
                break;

            case MODE_MONTH:
                calendar.set( Calendar.DAY_OF_MONTH, 1 );
                calendar.add( Calendar.MONTH, offset );
                if( !start )
                {
                    calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
                }
                break;

            default:
                calendar.set( Calendar.DAY_OF_YEAR, 1 );
                calendar.add( Calendar.YEAR, offset );
                if( !start )
                {
                    calendar.set( Calendar.MONTH, Calendar.DECEMBER );
                    calendar.set( Calendar.DAY_OF_MONTH, 31 );
                }
                break;
        }
        return calendar;
    }
}
