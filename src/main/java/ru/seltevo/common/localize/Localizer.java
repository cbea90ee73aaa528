/*
 * Applies optional default time zone, locale and decimal separator settings from Preferences, and
 * hands out DecimalFormatSymbols that use the chosen separator. initLocales should run before
 * getDecimalFormatSymbols, because it sets both the default locale and the static separator that
 * the getter reads.
 */
package ru.seltevo.common.localize;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.jmx.MBeanUtils;

public class Localizer extends BGLogger
{
    /**
     * Separator used by getDecimalFormatSymbols; it stays '.' unless configuration supplies a
     * non-zero character.
     */
    private static char decimalformatsymbolsDecimalseparator = '.';
    
    public static void initLocales( Preferences config )
    {
        BGLogger logger = new BGLogger( MBeanUtils.class );
        logger.getLogger().info( "Init locales" );
        
        try
        {
            String defaulttz = config.get( "locale.default.tz", null );
            if(defaulttz!=null)
            {
                logger.getLogger().info( "overwrite tz: " + defaulttz );
                TimeZone.setDefault( TimeZone.getTimeZone( defaulttz ) );
            }
            
            String defaultlocale = config.get( "locale.default.locale", null );
            if(defaultlocale!=null)
            {
                logger.getLogger().info( "overwrite locale: " + defaultlocale );  
                // The value is taken as a language code only; for example, ru gives a locale with
                // no country.
                Locale.setDefault( new Locale( defaultlocale ) );
            }
            
            // The char 0 default marks the setting as absent, so 0 itself cannot be configured.
            char defaultDecimalformatsymbolsDecimalseparator = config.getChar( "locale.default.decimalformatsymbols.decimalseparator", (char)0 );
            if(defaultDecimalformatsymbolsDecimalseparator!=(char)0)
            {
                logger.getLogger().info( "overwrite decimalformatsymbols.decimalseparator: " + defaultDecimalformatsymbolsDecimalseparator );  
                
                decimalformatsymbolsDecimalseparator = defaultDecimalformatsymbolsDecimalseparator;
            }
        }
        catch( Exception ex )
        {
            // A failure stops the remaining steps, but any setting applied before it stays in
            // effect.
            BGLogger.error( "error init locales", ex );
        }
    }
    
    public static DecimalFormatSymbols getDecimalFormatSymbols()
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The separator is always overwritten, so even without configuration a locale whose
        // separator is a comma gets '.' here.
        dfs.setDecimalSeparator( decimalformatsymbolsDecimalseparator );
        return dfs;
    }
}
