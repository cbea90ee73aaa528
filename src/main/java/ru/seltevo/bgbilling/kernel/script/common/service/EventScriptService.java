/*
 * Web service contract for linking scripts to events. It reads, updates and deletes event-script
 * links by link id or by script id. It also deletes functions, lists scripts and event types, and
 * reports interface and superclass names. Every method except the two name getters declares throws
 * Exception.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface EventScriptService {
    @WebMethod
    List<EventScriptLink> getEventLinksByScript( int scriptId )
            throws Exception;
    
    @WebMethod
    void updateEventScriptLink( EventScriptLink eventScript )
            throws Exception;
    
    @WebMethod
    EventScriptLink getEventScriptLink( int id )
            throws Exception;
    
    @WebMethod
    void deleteEventScriptLink( int id )
            throws Exception;

    @WebMethod
    void deleteFunction( int id )
            throws Exception;

    @WebMethod
    List<IdTitle> getScriptList()
            throws Exception;
    
    /**
     * The nested Mode class defines int constants -1, 0 and 1, the same type as mode.
     */
    @WebMethod
    List<EventType> getEventTypeList(int mode, boolean onlyNew)
            throws Exception;
    
    /**
     * One event id can yield several types, because EventType identity also includes the module
     * id, so the same event id in two modules gives two distinct types.
     */
    @WebMethod
    List<EventType> getEventTypesByEventId( String eventId )
    		throws Exception;
    
    @WebMethod
    List<EventScriptLink> getEventLinks()
            throws Exception;

    @WebMethod
    String getInterfaceName();

    @WebMethod
    String getSuperclassName();

    static class Mode {

        public static final int MODE_ALL = -1;
        public static final int MODE_GLOBAL = 0;
        public static final int MODE_CONTRACT = 1;
    }
}
