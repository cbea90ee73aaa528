package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Параметры тарификации звонков из узла "Параметры тарификации": строка
 * "useForAuth;freeLimit;roundList;scale;useRound", где roundList - интервалы округления
 * длительности "от:до:шаг" через запятую (до = 0 - без ограничения).
 */
public class VoiceTariffConfig
{
    private boolean useForAuth;
    private long freeLimit;
    private final List<long[]> roundList = new ArrayList<>();
    private int scale = -1;
    private boolean useRound;

    public VoiceTariffConfig( String data )
    {
        String[] parts = data != null ? data.split( ";", -1 ) : new String[0];
        if( parts.length >= 3 )
        {
            useForAuth = "1".equals( parts[0] );
            freeLimit = Utils.parseLong( parts[1].trim(), 0 );

            StringTokenizer st = new StringTokenizer( parts[2], "," );
            while( st.hasMoreTokens() )
            {
                String[] range = st.nextToken().trim().split( ":" );
                if( range.length == 3 )
                {
                    roundList.add( new long[] { Utils.parseLong( range[0], 0 ), Utils.parseLong( range[1], 0 ), Utils.parseLong( range[2], 1 ) } );
                }
            }

            if( parts.length > 3 && Utils.notBlankString( parts[3] ) )
            {
                scale = Utils.parseInt( parts[3].trim(), -1 );
            }
            if( parts.length > 4 )
            {
                useRound = "1".equals( parts[4] );
            }
        }
    }

    /**
     * Учитывать округление при авторизации.
     */
    public boolean isUseForAuth()
    {
        return useForAuth;
    }

    /**
     * Бесплатный порог длительности, с.
     */
    public long getFreeLimit()
    {
        return freeLimit;
    }

    /**
     * Знаков после запятой в стоимости (-1 - не округлять).
     */
    public int getScale()
    {
        return scale;
    }

    /**
     * Заменять длительность на округлённую.
     */
    public boolean isUseRound()
    {
        return useRound;
    }

    /**
     * Длительность, округлённая вверх до шага первого подходящего интервала (без интервала - как
     * есть).
     */
    public long roundDuration( long seconds )
    {
        for( long[] range : roundList )
        {
            if( seconds >= range[0] && ( range[1] == 0 || seconds <= range[1] ) )
            {
                long step = range[2] > 0 ? range[2] : 1;
                return ( ( seconds + step - 1 ) / step ) * step;
            }
        }
        return seconds;
    }
}
