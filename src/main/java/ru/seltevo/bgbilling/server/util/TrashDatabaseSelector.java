package ru.seltevo.bgbilling.server.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Выбор trash базы по имени таблицы. Для каждой trash базы db.trash.&lt;name&gt;.* настройка
 * db.trash.&lt;name&gt;.tables задаёт через запятую префиксы имён таблиц, хранимых в этой базе
 * (например, "global_script_log_,inet_session_log_"). Побеждает первая подошедшая база.
 */
public class TrashDatabaseSelector
{
    private final List<String[]> rules = new ArrayList<String[]>();

    public TrashDatabaseSelector( DefaultServerSetup setup )
    {
        for( Map.Entry<String, ParameterMap> e : setup.subKeyed( "db.trash." ).entrySet() )
        {
            for( String prefix : Utils.toList( e.getValue().get( "tables", "" ) ) )
            {
                if( Utils.notBlankString( prefix ) )
                {
                    rules.add( new String[] { prefix.trim(), e.getKey() } );
                }
            }
        }
    }

    /**
     * Имя trash базы, в которой хранится таблица, или null - таблица хранится в основной базе.
     */
    public String getDatabaseName( String tableName )
    {
        if( tableName == null )
        {
            return null;
        }
        for( String[] rule : rules )
        {
            if( tableName.startsWith( rule[0] ) )
            {
                return rule[1];
            }
        }
        return null;
    }
}
