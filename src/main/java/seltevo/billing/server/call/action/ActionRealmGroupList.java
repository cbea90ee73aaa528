/*
 * Lists the realm groups of a module for selection. A default entry with an empty id comes first,
 * followed by each key of the module settings under realmgr. except default, which is skipped so
 * it does not appear twice.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.ParameterMap;

public class ActionRealmGroupList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        if( mid <= 0 ) {
            throw new BGIllegalArgumentException();
        }

        Element list = createElement( rootNode, "realmgrs" );
        addListItem( list, "", "default" );

        ParameterMap groups = moduleSetup.sub( "realmgr." );
        for( Map.Entry<String, String> e : groups.entrySet() ){
            String key = e.getKey();
            if( !"default".equals( key ) ){
                addListItem( list, key, key );
            }
        }
    }
}
