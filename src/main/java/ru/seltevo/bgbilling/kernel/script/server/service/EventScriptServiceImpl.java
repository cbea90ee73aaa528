/*
 * Web service for managing event scripts. It lists event types, with each title prefixed by its
 * owning module or plugin, and it lists available scripts. It also reads, validates, saves and
 * deletes the links that bind an event to a script class. Saving or deleting a link, and deleting
 * a function, publishes an event through EventProcessor once the storage call returns. Each method
 * builds its DAO or manager on getConnection() at the time it is called.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventTypeManager;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * The endpoint interface ties the published web-service contract to EventScriptService, which this
 * class implements.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService" )
public class EventScriptServiceImpl
    extends AbstractService
    implements EventScriptService
{
    /**
     * mode is passed straight to the manager. When onlyNew is set, the list is narrowed by
     * filterNewEvents before titles are rewritten in place.
     */
    @Override
    public List<EventType> getEventTypeList( int mode, boolean onlyNew ) throws Exception
    {
        EventTypeManager eventTypeManager = new EventTypeManager( getConnection() );
        List<EventType> result = eventTypeManager.getEventTypeList( mode );
        if( onlyNew )
            result = eventTypeManager.filterNewEvents( result );
        fillTitles( result );
        return result;
    }

    @Override
    public List<IdTitle> getScriptList() throws Exception
    {
        // Each script is reduced to an id and title pair. Stream.toList returns an unmodifiable
        // list.
        return new ScriptManager( getConnection() ).getScriptList().stream().map( f -> new IdTitle( f.getId(), f.getTitle() ) ).toList();
    }

    @Override
    public List<EventScriptLink> getEventLinksByScript( int scriptId ) throws Exception
    {
        // Non-negative ids and -1 are accepted; anything below -1 is rejected before the DAO is
        // touched.
        if( scriptId < -1 )
            throw new BGIllegalArgumentException();

        return new EventScriptLinkDao( getConnection() ).getScriptLinkListByScript( scriptId );
    }

    @Override
    public void updateEventScriptLink( EventScriptLink link ) throws Exception
    {
        // The literal " --- " is rejected the same way as a blank class name. All three checks run
        // before any write, so an invalid link never reaches the DAO.
        if( Utils.isBlankString( link.getClassName() ) || " --- ".equals( link.getClassName() ) )
            throw new BGMessageException( "Не указано имя класса." );
        if( Utils.isBlankString( link.getEventKey() ) )
            throw new BGMessageException( "Не указано событие." );
        if( Utils.isBlankString( link.getTitle() ) )
            throw new BGMessageException( "Не указано имя скрипта." );

        // The modification event is published only after update returns without throwing.
        new EventScriptLinkDao( getConnection() ).update( link );
        EventProcessor.getInstance().publish( new EventScriptLinkModifiedEvent( link ) );
    }

    @Override
    public EventScriptLink getEventScriptLink( int id ) throws Exception
    {
        return new EventScriptLinkDao( getConnection() ).get( id );
    }

    @Override
    public void deleteEventScriptLink( int id ) throws Exception
    {
        new EventScriptLinkDao( getConnection() ).delete( id );
        // The deletion event carries only the id, since the link no longer exists to be sent.
        EventProcessor.getInstance().publish( new EventScriptLinkDeletedEvent( id ) );
    }

    /**
     * Rewrites each title in place based on the module id. "0" leaves the title unchanged. "p12"
     * is read as plugin UID 12 and becomes "Плагин <name> => title". A plain number such as "3"
     * becomes "Модуль <title> => title". If the plugin or module cannot be found, the title stays
     * as it was.
     */
    private void fillTitles( List<EventType> types )
    {
        for( EventType eventType : types )
        {
            String title = eventType.getTitle();
            String moduleId = eventType.getModuleId();
            if( !moduleId.equals( "0" ) )
            {
                if( moduleId.startsWith( "p" ) )
                {
                    int pluginUid = Utils.parseInt( moduleId.substring( 1 ) );
                    BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID( pluginUid );
                    if( plugin != null )
                        title = "Плагин " + plugin.getName() + " => " + title;
                }
                else
                {
                    BGModule module = ModuleCache.getInstance().getModule( Utils.parseInt( moduleId ) );
                    if( module != null )
                        title = "Модуль " + module.getTitle() + " => " + title;

                }
            }
            // Written back even when unchanged, so every element ends up with a title that was
            // processed here.
            eventType.setTitle( title );
        }
    }

    @Override
    public List<EventType> getEventTypesByEventId( String eventId ) throws Exception
    {
        return new EventTypeManager( getConnection() ).getEventTypesByEventId( eventId );
    }

    @Override
    public List<EventScriptLink> getEventLinks() throws Exception
    {
        return new EventScriptLinkDao( getConnection() ).getScriptLinkList();
    }

    @Override
    public String getInterfaceName()
    {
        // Tells the client which interface an event script class must implement.
        return EventScript.class.getName();
    }

    @Override
    public String getSuperclassName()
    {
        // Tells the client which base class an event script should extend; that class supplies
        // print, error and doExternalScript.
        return EventScriptBase.class.getName();
    }

    @Override
    public void deleteFunction( int id ) throws Exception
    {
        // The only method here that closes its connection and commits explicitly;
        // try-with-resources closes the connection even if a step throws.
        try( Connection con = getConnection() )
        {
            // Backups are removed using the function id and the type value 1 before the function
            // itself. Both calls use the same connection, so the single commit covers both.
            new ScriptBackupManager( con ).deleteBackups( id, 1 );
            new FunctionManager( con ).deleteFunction( id );
        
            // If commit throws, the event below is never published.
            con.commit();
            
            EventProcessor.getInstance().publish( new ScriptFunctionModifiedEvent( id ) );
        }
    }
}
