/*
 * Lists the realms of a module for selection. A default entry comes first, here with the id
 * default rather than an empty one, followed by each key of the settings under realm. other than
 * default, which is skipped so it is not duplicated.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.ParameterMap;

public class ActionRealmList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        if( mid <= 0 ) {
            throw new BGIllegalArgumentException();
        }

        Element list = createElement( rootNode, "realms" );
        addListItem( list, "default", "default" );

        ParameterMap groups	= moduleSetup.sub( "realm." );
        for( Map.Entry<String, String> e : groups.entrySet() ){
            String key = e.getKey();
            if( !"default".equals( key ) ){
                addListItem( list, key, key );
            }
        }
    }
}
