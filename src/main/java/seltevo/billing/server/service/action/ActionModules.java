/*
 * Lists modules ordered by title as module list items carrying id and title, with the module's
 * name as an extra attribute. An optional name parameter narrows the result to modules with that
 * name.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionModules
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element modules = createElement(rootNode, "modules");

        String name = getParameter("name");

        StringBuffer query = new StringBuffer("SELECT id, title, name FROM module ");

        // The placeholder is added only when a name is given, and the bind below uses the same
        // check, so index 1 exists exactly when it is set.
        if (name != null) {
            query.append(" WHERE name=? ");
        }
        query.append(" ORDER BY title ");

        try(PreparedStatement ps = con.prepareStatement(query.toString())){
            if (name != null) {
                ps.setString(1, name);
            }
            try(ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    Element item = addListItem(modules, "module", rs.getString(1), rs.getString(2));
                    item.setAttribute("name", rs.getString(3));

                }
            }
        }
    }
}
