/*
 * Searches contracts with their logins in one of three modes chosen by type. "login" matches a
 * login exactly, "contract" applies a regexp to the contract title, and "alias" applies a regexp
 * to a login alias. Each match becomes a row with contract id, contract title, login id, login and
 * aliases. The first two modes take aliases from the map built by getLoginAlias over the whole
 * alias table, while the alias mode reads the matched alias from its join. An unknown type or a
 * blank value yields an empty table.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionFindContractLoginAlias extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        String type = getParameter("type");
        String value = getParameter("value");

        int mid = getIntParameter("mid", -1);

        // The table element is created whenever type, value and a non-negative mid are given, even
        // if no mode then matches.
        if(type != null && value != null && mid >= 0)
        {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            if("login".equals(type) && value != null && value.trim().length() > 0)
            {
                // All aliases of the module are loaded once, so each row's lookup is a map access
                // instead of a query per row.
                Map<String, List<String>> alias = getLoginAlias(mid);
                // The login is bound as a parameter and compared by equality, and results are
                // ordered by login.
                String query = "SELECT t1.id, t1.title, t2.id, t2.login FROM contract as t1, user_login_" +
                               mid + " AS t2 WHERE t2.login=? AND t1.id=t2.cid ORDER BY t2.login";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, value);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    Element row = createElement(data, "row");

                    row.setAttribute("f0", rs.getString(1));
                    row.setAttribute("f1", rs.getString(2));
                    row.setAttribute("f2", rs.getString(3));
                    row.setAttribute("f3", rs.getString(4));

                    StringBuffer buf = new StringBuffer();

                    // The map is keyed by login id as a string, so the id column is read as a
                    // string too; login id 42 looks up key "42".
                    List<String> list = alias.get(rs.getString(3));
                    if(list != null)
                        for(int i = 0; i < list.size(); i++)
                        {
                            // Every alias is followed by a space and the text is not trimmed, so
                            // aliases a and b give "a b ".
                            buf.append(list.get(i));
                            buf.append(' ');
                        }

                    row.setAttribute("f4", buf.toString());
                }
                rs.close();
            }
            else if("contract".equals(type) && value.trim().length() > 0)
            {
                Map<String, List<String>> alias = getLoginAlias(mid);

                // The pattern is matched against the upper-cased contract title, and results are
                // ordered by title.
                String query = "SELECT t1.id, t1.title, t2.id, t2.login FROM contract as t1," +
                               " user_login_" + mid + " as t2 where upper(t1.title) regexp ?" +
                               " and t1.id=t2.cid order by t1.title";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, value);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    Element row = createElement(data, "row");

                    row.setAttribute("f0", rs.getString(1));
                    row.setAttribute("f1", rs.getString(2));
                    row.setAttribute("f2", rs.getString(3));
                    row.setAttribute("f3", rs.getString(4));

                    StringBuffer buf = new StringBuffer();

                    List<String> list = alias.get(rs.getString(3));
                    if(list != null)
                        for(int i = 0; i < list.size(); i++)
                        {
                            buf.append(list.get(i));
                            buf.append(' ');
                        }

                    row.setAttribute("f4", buf.toString());
                }
                rs.close();
            }
            else if("alias".equals(type) && value.trim().length() > 0)
            {
                // Joins contract to login by cid and login to alias by login id. A login with
                // several matching aliases yields one row per alias, with only that alias in f4.
                String query = "SELECT t1.id, t1.title, t2.id, t2.login, t3.login_alias from contract as t1," +
                               " user_login_" + mid + " as t2, user_alias_" + mid + " as t3 where" +
                               " upper(t3.login_alias) regexp ? and t1.id=t2.cid and t2.id=t3.login_id" +
                               " order by t3.login_alias";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, value);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    Element row = createElement(data, "row");

                    row.setAttribute("f0", rs.getString(1));
                    row.setAttribute("f1", rs.getString(2));
                    row.setAttribute("f2", rs.getString(3));
                    row.setAttribute("f3", rs.getString(4));
                    row.setAttribute("f4", rs.getString(5));
                }
                rs.close();
            }
        }
    }

    /**
     * Reads every row of user_alias_<mid> into a map from login id, as a string, to its aliases in
     * the order the database returns them. Logins without aliases have no key.
     */
    private Map<String, List<String>> getLoginAlias(int mid)
            throws SQLException
    {
        Map<String, List<String>> alias = new HashMap<String, List<String>>();
        String query = "SELECT login_id, login_alias FROM user_alias_" + mid;
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            String login_id = rs.getString(1);
            List<String> list = alias.get(login_id);
            if(list == null)
            {
                list = new ArrayList<String>();
                alias.put(login_id, list);
            }
            list.add(rs.getString(2));
        }
        rs.close();
        ps.close();

        return alias;
    }
}
