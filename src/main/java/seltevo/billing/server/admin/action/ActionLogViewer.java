/*
 * Fills three filter lists under rootNode: users, modules and user actions. Each user and module
 * list starts with a sentinel entry before the database rows. Each query runs and closes in turn
 * on the shared connection.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionLogViewer extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element users = createElement(rootNode, "users");
        // The "-2" entry comes before all real user ids.
        addListItem(users, "-2", "Любой");

        // Labels take the form "login [ name ]", for example "jsmith [ John Smith ]".
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
            addListItem(users, rs.getString(1), rs.getString(2));
        rs.close();
        ps.close();

        /* Render modules */

        Element modules = createElement(rootNode, "modules");
        // The "-" sentinel and four fixed module names come first, followed by the rows from the
        // module table.
        addListItem(modules, "-", "Любой");
        addListItem(modules,"admin", "admin");
        addListItem(modules,"tariff", "tariff");
        addListItem(modules,"service", "service");
        addListItem(modules,"contract", "contract");


        // DISTINCT removes only rows that are equal in both name and title.
        query = "SELECT DISTINCT name, title FROM module ORDER BY title";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        while(rs.next())
            addListItem(modules, rs.getString(1), rs.getString(2));
        rs.close();
        ps.close();

        /* Render user action */
        query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        Element actions = createElement(rootNode, "actions");
        while(rs.next())
        {
            Element item = createElement(actions, "item");
            item.setAttribute("id", rs.getString(1));
            // The title joins the module and action, for example "contract + edit", while des, mod
            // and act keep the separate columns.
            item.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
            item.setAttribute("mod", rs.getString(3));
            item.setAttribute("des", rs.getString(2));
            item.setAttribute("act", rs.getString(4));
        }
        rs.close();
        ps.close();
    }
}
