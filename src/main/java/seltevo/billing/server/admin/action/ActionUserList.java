/*
 * Lists every user row, sorted by name, as user elements under a users node of the response
 * document, copying each column into an attribute.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionUserList extends ActionBase
{

	@Override
	public void doAction() throws Exception
	{
		Element users = createElement( rootNode, "users" );

        String query = "SELECT id, login, name, descr, status FROM user ORDER BY name";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( query );
        while( rs.next() )
        {
            Element user = createElement( users, "user" );
            user.setAttribute( "id",      rs.getString( 1 ) );
            user.setAttribute( "login",   rs.getString( 2 ) );
            user.setAttribute( "name",    rs.getString( 3 ) );
            user.setAttribute( "descr",   rs.getString( 4 ) );
            // The title attribute repeats the name column, so a user has the same value in both
            // name and title.
            user.setAttribute( "title", rs.getString( 3 ) );
            user.setAttribute( "status", rs.getString( 5 ) );
        }
        rs.close();
        st.close();

	}
}
