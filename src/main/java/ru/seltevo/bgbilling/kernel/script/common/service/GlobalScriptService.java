/*
 * Web service contract for global scripts. It stores, reads, lists and deletes script links by id.
 * It runs a linked script by id, with or without a ParameterMap of arguments, and returns a
 * String. It also reads script log titles and log entries for a Period. Every method except the
 * two name getters declares throws Exception.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService
public interface GlobalScriptService {
    @WebMethod
    void updateGlobalScriptLink( GlobalScriptLink globalScript )
            throws Exception;
    
    @WebMethod
    GlobalScriptLink getGlobalScriptLink( int scriptLinkId )
            throws Exception;
    
    @WebMethod
    List<GlobalScriptLink> getGlobalScriptLinkList()
            throws Exception;
    
    @WebMethod
    void deleteGlobalScriptLink( int id )
            throws Exception;

    @WebMethod
    String executeGlobalScript( int id )
            throws Exception;
    
    @WebMethod
    String executeGlobalScriptParams( int id, ParameterMap params )
            throws Exception;

    @WebMethod
    String getInterfaceName();

    @WebMethod
    String getSuperclassName();
    
    List<String> getScriptLogTitleList( 
			@WebParam( name = "period" ) Period period )
            throws Exception;
    
    /**
     * pageHolder is INOUT under JAX-WS: the client puts the requested Page in Holder.value and,
     * after the call, the same holder carries the Page returned by the service.
     */
    @WebMethod
    List<GlobalScriptLog> getGlobalScriptLogList(
    		@WebParam( name = "period" ) Period period,
			@WebParam( name = "title" ) String title,
			 @WebParam( name = "pageHolder", mode = WebParam.Mode.INOUT ) Holder<Page> pageHolder )
            throws Exception;
}
