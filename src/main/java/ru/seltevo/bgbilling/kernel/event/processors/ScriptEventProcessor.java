package ru.seltevo.bgbilling.kernel.event.processors;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Выполняет скрипты событий: по привязкам из таблицы event_script_link подписывается на события
 * и при наступлении события вызывает привязанный класс динамического кода ({@link EventScript}).
 * Привязки перечитываются при их изменении из клиента.
 */
public class ScriptEventProcessor
    extends BGLogger
    implements EventListener<Event>
{
    private final Setup setup;

    /**
     * Не подписываться на события очередей (их обрабатывает сервер биллинга, а не прочие приложения).
     */
    private final boolean skipQueueEvents;

    /**
     * Привязки по классу события.
     */
    private final Map<Class<? extends Event>, List<Link>> links = new ConcurrentHashMap<>();

    /**
     * Привязки по коду; классы событий, на которые процессор уже подписан.
     */
    private final Map<Integer, EventScriptLink> linkById = new ConcurrentHashMap<>();
    private final Set<Class<? extends Event>> subscribed = ConcurrentHashMap.newKeySet();

    private static class Link
    {
        final EventScriptLink link;
        final int moduleId;

        Link( EventScriptLink link, int moduleId )
        {
            this.link = link;
            this.moduleId = moduleId;
        }
    }

    public ScriptEventProcessor( Setup setup )
    {
        this( setup, true );
    }

    public ScriptEventProcessor( Setup setup, boolean skipQueueEvents )
    {
        this.setup = setup;
        this.skipQueueEvents = skipQueueEvents;
    }

    /**
     * Загружает привязки и подписывается на их изменения.
     */
    public void start()
        throws BGException
    {
        final EventProcessor ep = EventProcessor.getInstance();

        ep.addListener( new EventListener<EventScriptLinkModifiedEvent>()
        {
            @Override
            public void notify( EventScriptLinkModifiedEvent e, EventListenerContext ctx )
                throws Exception
            {
                // привязка берётся из события: транзакция сохранившего её сервиса может быть ещё не закрыта
                linkById.put( e.getLink().getId(), e.getLink() );
                rebuild();
            }
        }, EventScriptLinkModifiedEvent.class );

        ep.addListener( new EventListener<EventScriptLinkDeletedEvent>()
        {
            @Override
            public void notify( EventScriptLinkDeletedEvent e, EventListenerContext ctx )
                throws Exception
            {
                linkById.remove( e.getLinkId() );
                rebuild();
            }
        }, EventScriptLinkDeletedEvent.class );

        reload();
    }

    /**
     * Перечитывает привязки из БД и обновляет подписки.
     */
    public synchronized void reload()
        throws BGException
    {
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            linkById.clear();
            for( EventScriptLink link : new EventScriptLinkDao( con ).getScriptLinkList() )
            {
                linkById.put( link.getId(), link );
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        rebuild();
    }

    /**
     * Раскладывает привязки по классам событий и подписывается на новые классы.
     */
    private synchronized void rebuild()
        throws BGException
    {
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            final Map<Class<? extends Event>, List<Link>> newLinks = new ConcurrentHashMap<>();
            for( EventScriptLink link : linkById.values() )
            {
                final String key = link.getEventKey();
                if( Utils.isBlankString( key ) || Utils.isBlankString( link.getClassName() ) )
                    continue;

                int pos = key.indexOf( '_' );
                String mid = pos > 0 ? key.substring( 0, pos ) : "0";
                String eventId = pos > 0 ? key.substring( pos + 1 ) : key;

                Class<? extends Event> clazz = getEventClass( con, mid, eventId );
                if( clazz == null )
                {
                    getLogger().warn( "Event class not found for script link " + link.getId() + ": " + key );
                    continue;
                }

                if( skipQueueEvents && QueueEvent.class.isAssignableFrom( clazz ) && !LocalEvent.class.isAssignableFrom( clazz ) )
                    continue;

                newLinks.computeIfAbsent( clazz, c -> new CopyOnWriteArrayList<>() )
                    .add( new Link( link, mid.startsWith( "p" ) ? -1 : Utils.parseInt( mid, 0 ) ) );
            }

            final EventProcessor ep = EventProcessor.getInstance();
            for( Class<? extends Event> clazz : newLinks.keySet() )
            {
                if( subscribed.add( clazz ) )
                {
                    addListener( ep, clazz );
                }
            }

            links.keySet().retainAll( newLinks.keySet() );
            links.putAll( newLinks );
        }
        catch( BGException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends Event> void addListener( EventProcessor ep, Class<E> clazz )
        throws BGException
    {
        ep.addListener( (EventListener<? super E>)this, clazz );
    }

    /**
     * Класс события по коду: из справочника типов событий script_event_type, иначе код события
     * считается именем класса.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends Event> getEventClass( Connection con, String mid, String eventId )
    {
        String className = eventId;
        try( PreparedStatement ps = con.prepareStatement( "SELECT class_name FROM script_event_type WHERE mid=? AND event_id=?" ) )
        {
            ps.setString( 1, mid );
            ps.setString( 2, eventId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() && Utils.notBlankString( rs.getString( 1 ) ) )
                    className = rs.getString( 1 );
            }
        }
        catch( Exception e )
        {
            getLogger().debug( e.getMessage() );
        }

        try
        {
            Class<?> clazz = Class.forName( className );
            if( Event.class.isAssignableFrom( clazz ) )
                return (Class<? extends Event>)clazz;
        }
        catch( ClassNotFoundException e )
        {
            getLogger().debug( "class not found: " + className );
        }
        return null;
    }

    /**
     * Назначен ли договору скрипт поведения на текущую дату (таблица contract_script).
     */
    private boolean hasScript( Connection con, int contractId, int scriptId )
        throws Exception
    {
        if( contractId <= 0 )
            return false;
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM contract_script WHERE cid=? AND script_id=?"
            + " AND (date1 IS NULL OR date1<=CURDATE()) AND (date2 IS NULL OR date2>=CURDATE()) LIMIT 1" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, scriptId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next();
            }
        }
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void notify( Event event, EventListenerContext ctx )
        throws Exception
    {
        final List<Link> list = links.get( event.getClass() );
        if( list == null )
            return;

        for( Link l : list )
        {
            if( l.moduleId > 0 && event.getModuleId() > 0 && l.moduleId != event.getModuleId() )
                continue;
            // скрипт поведения (script_id > 0) - только для договоров, которым он назначен на текущую дату
            if( l.link.getScriptId() > 0 && !hasScript( ctx.getConnection(), event.getContractId(), l.link.getScriptId() ) )
                continue;

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            try
            {
                EventScript script = DynamicClassManager.getInstance().newInstance( EventScript.class, l.link.getClassName() );
                if( script instanceof EventScriptBase )
                {
                    ((EventScriptBase)script).setOutputStream( new PrintStream( out, true, StandardCharsets.UTF_8 ) );
                    ((EventScriptBase)script).setErrorStream( new PrintStream( err, true, StandardCharsets.UTF_8 ) );
                }

                if( event.isLogFunctionProcess() )
                    getLogger().info( "Run event script \"" + l.link.getTitle() + "\" (" + l.link.getClassName() + ") on " + event );

                script.onEvent( event, ctx.getSetup(), ctx.getConnectionSet() );
            }
            catch( Exception ex )
            {
                getLogger().error( "Error in event script \"" + l.link.getTitle() + "\" (" + l.link.getClassName() + ")", ex );
                // ошибка скрипта для событий-запросов возвращается вызывающему
                if( event instanceof LocalEvent )
                    throw ex;
            }
            finally
            {
                if( out.size() > 0 )
                    getLogger().info( out.toString( StandardCharsets.UTF_8 ) );
                if( err.size() > 0 )
                    getLogger().error( err.toString( StandardCharsets.UTF_8 ) );
            }
        }
    }
}
