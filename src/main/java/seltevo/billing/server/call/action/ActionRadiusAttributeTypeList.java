/*
 * Lists the RADIUS attribute names offered for selection, taken from the module setting
 * radius.attributes or, when that is unset, from the built-in semicolon-separated list.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionRadiusAttributeTypeList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // Requests without a positive module id are rejected.
        if( mid <= 0 ) {
            throw new BGIllegalArgumentException();
        }

        Element types = createElement( rootNode, "types" );

        String attrs =
            moduleSetup.get("radius.attributes", "Service-Type;Framed-Protocol;Framed-IP-Address;Framed-IP-Netmask;"+
            "Framed-Routing;Filter-Id;Framed-MTU;Framed-Compression;Login-IP-Host;Login-Service;Login-TCP-Port;Old-Password;"+
            "Reply-Message;Callback-Number;Callback-Id;Expiration;Framed-Route;Framed-IPX-Network;State;Class;Session-Timeout;"+
            "Idle-Timeout;Termination-Action;NAS-Identifier;Proxy-State;Framed-Pool");

        // StringTokenizer drops empty tokens, so a doubled or trailing semicolon adds no blank
        // item; each name is trimmed and used as both id and title.
        StringTokenizer st = new StringTokenizer(attrs, ";");
        while(st.hasMoreTokens()){
            String item = st.nextToken().trim();
            addListItem( types, item, item );
        }

    }
}
