/*
 * Returns the list of closed-date types. It starts with a fixed entry with id 1, followed by
 * entries read from the closed.date.types setting.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionClosedDateTypeList
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element list = createElement( rootNode, "list" );
        addListItem( list, 1, "Основной" );

        // The setting is a list of id:title pairs separated by commas or semicolons, e.g.
        // 2:Quarter;3:Year gives items 2 and 3. An unset value yields only the fixed entry.
        StringTokenizer st = new StringTokenizer( setup.get( "closed.date.types", "" ), ",;" );
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken();
            // A token with no colon, or with more than one, such as 2:a:b, is logged and skipped.
            String[] pair = token.split( ":" );
            if( pair.length != 2 )
            {
                getLogger().error( "Incorrect closed date type token: " + token );
                continue;
            }
            int id = Utils.parseInt( pair[0] );
            // Id 1 belongs to the fixed entry, so ids of 1 or less are logged and skipped.
            if( id <= 1 )
            {
                getLogger().error( "Closed date type id must be more when 1, skip: " + pair[0] );
                continue;
            }

            addListItem( list, id, pair[1] );
        }
    }
}
