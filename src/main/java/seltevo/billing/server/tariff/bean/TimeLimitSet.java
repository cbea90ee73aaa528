package seltevo.billing.server.tariff.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Разобранное описание типа времени. Формат (как его пишет редактор типов времени):
 * периоды через "#"; период - "дата1-дата2>ограничение%ограничение..." (даты дд.мм.гггг или
 * "any"); ограничение - пары "ключ_маска" через "_" с ключами minute, hour, month, dayOfMonth,
 * dayOfWeek. Маска - биты значений (бит value - min; минуты и часы от 0, остальные от 1, день
 * недели 1 - понедельник); маска 0 - любое значение.
 */
public class TimeLimitSet
{
    private final List<Period> periods = new ArrayList<>();

    public TimeLimitSet( String data )
    {
        if( data == null )
        {
            return;
        }

        StringTokenizer st = new StringTokenizer( data, "#" );
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken().trim();
            if( token.length() > 0 )
            {
                periods.add( new Period( token ) );
            }
        }
    }

    /**
     * Попадает ли время в тип: хотя бы в один период, действующий на эту дату, и хотя бы в одно из
     * его ограничений.
     */
    public boolean checkTime( Calendar time )
    {
        for( Period period : periods )
        {
            if( period.check( time ) )
            {
                return true;
            }
        }
        return false;
    }

    private static class Period
    {
        private Date date1;
        private Date date2;
        private final List<Limit> limits = new ArrayList<>();

        Period( String data )
        {
            String limitsData = data;
            int pos = data.indexOf( '>' );
            if( pos >= 0 )
            {
                String[] dates = data.substring( 0, pos ).split( "-" );
                date1 = parse( dates.length > 0 ? dates[0] : null );
                date2 = parse( dates.length > 1 ? dates[1] : null );
                limitsData = data.substring( pos + 1 );
            }

            StringTokenizer st = new StringTokenizer( limitsData, "%" );
            while( st.hasMoreTokens() )
            {
                limits.add( new Limit( st.nextToken() ) );
            }
        }

        private static Date parse( String value )
        {
            if( Utils.isBlankString( value ) || "any".equals( value.trim() ) )
            {
                return null;
            }
            return TimeUtils.parseDate( value.trim(), "dd.MM.yyyy" );
        }

        boolean check( Calendar time )
        {
            Date day = TimeUtils.convertCalendarToDate( time );
            if( date1 != null && day.before( date1 ) )
            {
                return false;
            }
            if( date2 != null && !day.before( new Date( date2.getTime() + 24L * 3600 * 1000 ) ) )
            {
                return false;
            }

            for( Limit limit : limits )
            {
                if( limit.check( time ) )
                {
                    return true;
                }
            }
            return limits.isEmpty();
        }
    }

    private static class Limit
    {
        private long minute, hour, month, dayOfMonth, dayOfWeek;

        Limit( String data )
        {
            StringTokenizer st = new StringTokenizer( data, "_" );
            while( st.hasMoreTokens() )
            {
                String key = st.nextToken();
                if( !st.hasMoreTokens() )
                {
                    break;
                }
                long value = Utils.parseLong( st.nextToken(), 0 );
                switch( key )
                {
                    case "minute":
                        minute = value;
                        break;
                    case "hour":
                        hour = value;
                        break;
                    case "month":
                        month = value;
                        break;
                    case "dayOfMonth":
                        dayOfMonth = value;
                        break;
                    case "dayOfWeek":
                        dayOfWeek = value;
                        break;
                    default:
                        break;
                }
            }
        }

        private static boolean match( long mask, int bit )
        {
            return mask == 0 || ( mask & ( 1L << bit ) ) != 0;
        }

        boolean check( Calendar time )
        {
            // понедельник - 1, ..., воскресенье - 7
            int dow = time.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY ? 7 : time.get( Calendar.DAY_OF_WEEK ) - 1;

            return match( minute, time.get( Calendar.MINUTE ) )
                && match( hour, time.get( Calendar.HOUR_OF_DAY ) )
                && match( month, time.get( Calendar.MONTH ) )
                && match( dayOfMonth, time.get( Calendar.DAY_OF_MONTH ) - 1 )
                && match( dayOfWeek, dow - 1 );
        }
    }
}
