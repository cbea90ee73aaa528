package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Названия модулей и плагинов по коду, как в справочнике действий: "0" - ядро,
 * "pN" - плагин с кодом N, иначе код модуля.
 */
public class ModulePluginMap
{
    private final Map<String, String> titles = new HashMap<String, String>();

    private ModulePluginMap()
    {
    }

    /**
     * Загружает названия по соединению, после чего закрывает его.
     */
    public static ModulePluginMap getInstance( Connection con )
    {
        ModulePluginMap result = new ModulePluginMap();
        result.titles.put( "0", "Ядро" );
        if( con == null )
        {
            return result;
        }
        try
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM module" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.titles.put( String.valueOf( rs.getInt( 1 ) ), rs.getString( 2 ) );
                }
            }
            try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM installed_modules WHERE type='plugin'" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.titles.put( "p" + rs.getInt( 1 ), rs.getString( 2 ) );
                }
            }
        }
        catch( Exception ex )
        {
            BGLogger.error( ex );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
        return result;
    }

    /**
     * Название модуля (плагина); неизвестный код возвращается как есть.
     */
    public String get( String moduleId )
    {
        String title = titles.get( moduleId );
        return title != null ? title : moduleId;
    }
}
