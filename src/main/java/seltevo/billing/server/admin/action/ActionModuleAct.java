/*
 * Lists module actions from user_module_action as item elements under an actions element, ordered
 * by description. The optional mod parameter limits the list to one module.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionModuleAct
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String mod = getParameter( "mod" );
        Element actions = createElement( rootNode, "actions" );

        String query;

        // Without mod every action is listed; with mod, its value is bound to the single
        // placeholder.
        if( mod == null )
        {
            query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
        }
        else
        {
            query = "SELECT id, description, module, action FROM user_module_action WHERE module=? ORDER BY description";
        }

        PreparedStatement ps = con.prepareStatement( query );
        if( mod != null )
            ps.setString( 1, mod );

        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            Element element = createElement( actions, "item" );
            element.setAttribute( "id", rs.getString( 1 ) );
            // The title joins module and action; for example, module "contract" and action "view"
            // give "contract + view".
            element.setAttribute( "title", rs.getString( 3 ) + " + " + rs.getString( 4 ) );
            element.setAttribute( "mod", rs.getString( 3 ) );
            element.setAttribute( "act", rs.getString( 4 ) );
            element.setAttribute( "des", rs.getString( 2 ) );
        }
        rs.close();
        ps.close();
    }
}
