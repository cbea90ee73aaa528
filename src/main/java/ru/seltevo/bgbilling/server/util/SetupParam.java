/*
 * Static helpers that read the application name, the application id and a module id from
 * configuration, defaulting to the Setup singleton when no source is given.
 */
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.ParameterMap;

public class SetupParam
{
    /**
     * Get application name.
     */
    public final static String getApplicationName()
    {
        return getApplicationName( Setup.getSetup() );
    }

    /**
     * Get application name.
     */
    public final static String getApplicationName( Setup setup )
    {
        // The app.name system property wins. Otherwise the setup value is used, and "UNDEF" is
        // returned when setup is null or the key is missing.
        return System.getProperty( "app.name", setup != null ? setup.get( "app.name", "UNDEF" ) : "UNDEF" );
    }

    public final static int getApplicationId()
    {
        return getApplicationId( Setup.getSetup() );
    }

    public final static int getApplicationId( ParameterMap setup )
    {
        // Returns 0 when app.id is absent.
        return setup.getInt( "app.id", 0 );
    }

    public final static int getModuleId( ParameterMap setup )
    {
        return setup.getInt( "moduleId", 0 );
    }
}
