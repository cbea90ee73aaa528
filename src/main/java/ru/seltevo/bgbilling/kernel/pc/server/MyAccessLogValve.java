package ru.seltevo.bgbilling.kernel.pc.server;

import org.apache.catalina.valves.AccessLogValve;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Журнал HTTP запросов контекста name: файлы log/access_&lt;name&gt;.&lt;дата&gt;.log.
 * Настройки: &lt;name&gt;.access.log (1 - вести журнал, по умолчанию 1),
 * &lt;name&gt;.access.log.pattern (формат записи), access.log.maxDays (срок хранения файлов, дней).
 */
public class MyAccessLogValve
    extends AccessLogValve
{
    public MyAccessLogValve( String name )
    {
        super();
        Setup setup = Setup.getSetup();
        setDirectory( "log" );
        setPrefix( "access_" + name + "." );
        setSuffix( ".log" );
        setEncoding( "UTF-8" );
        setPattern( setup != null ? setup.get( name + ".access.log.pattern", "%h %l %u %t \"%r\" %s %b %D" ) : "common" );
        setEnabled( setup == null || setup.getBoolean( name + ".access.log", true ) );
        setMaxDays( setup != null ? setup.getInt( "access.log.maxDays", 30 ) : 30 );
        setRequestAttributesEnabled( true );
    }
}
