/*
 * Keeps one static cache of users keyed by id, filled from UserManager, and serves lookups, login
 * searches and name maps from it. Lookups for unknown ids get a placeholder User instead of null
 * once the cache exists.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;

public class UserMap
{
    private Map<Integer, User> map = new HashMap<Integer, User>();

    private static UserMap userMap = null;

    private UserMap()
    {
        // do nothing
    }

    public static void initUserMap()
    {
        if(userMap == null)
        {
            userMap = new UserMap();
        }

        // Borrows from the Setup singleton's pool, so setSetup must have been called first.
        Connection con = Setup.getSetup().getDBConnectionFromPool();

        try
        {
            initUserMap( con );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    public static void initUserMap( final Connection con )
    {
        if(userMap == null)
        {
            userMap = new UserMap();
        }

        try
        {
            // The whole map is replaced at once. If loading fails, the error is logged and the
            // previous map stays.
            userMap.map = new UserManager( con ).getUsersMap();
        }
        catch( Exception ex )
        {
            BGLogger.error( ex );
        }
    }

    public static User getUser( final Integer id )
    {
        User result = null;
        // Null is returned only before any initUserMap call.
        if( userMap != null )
        {
            result = userMap.map.get( id );
            if( result == null )
            {
                // Unknown ids get a placeholder that is not cached. For example, id 42 gives the
                // name "??? (42)" and the title "???".
                result = new User();
                if( id != null )
                    result.setId( id );

                result.setName( "??? (" + id + ")" );
                result.setTitle( "???" );
            }
        }
        return result;
    }

    public static User getUserByLogin( final String login )
    {
        for( User user : getMap().values() )
        {
            // Users with id 0 or below are skipped. The first match in the map's iteration order
            // is returned, compared without regard to case.
            if( user.getId() > 0 && user.getLogin().equalsIgnoreCase( login ) )
                return user;
        }
        return null;
    }

    public static Map<Integer, User> getMap()
    {
        // The view wraps the map present at call time, so a later initUserMap leaves an earlier
        // view pointing at the old map.
        return userMap != null ? Collections.unmodifiableMap( userMap.map ) : Collections. <Integer, User> emptyMap();
    }

    public static Map<Integer, String> getNameMap()
    {
        Map<Integer, String> nameMap = new HashMap<Integer, String>();
        if(userMap != null)
        {
            for(Map.Entry<Integer, User> entry : userMap.map.entrySet())
            {
                nameMap.put( entry.getKey(), entry.getValue().getName() );
            }
        }

        return nameMap;
    }
}
