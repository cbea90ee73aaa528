/*
 * For a user group gid, lists the other groups that may be offered as its children and marks its
 * current direct children as selected. Direct children are read from user_group_entry. gid and its
 * chain of ancestors are collected by getParents and left out of the list. Nothing is written when
 * gid is not positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class ActionGetChildGroups
        extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int gid = getIntParameter("gid", -1);

        if(gid > 0)
        {
            //get childs of
            String query = "SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt(1, gid);

            // Only direct children are read here: rows whose parent_gr_code equals gid.
            Set<Integer> childs = new HashSet<Integer>();

            ResultSet rs = ps.executeQuery();

            while( rs.next() )
                childs.add(rs.getInt(1));

            rs.close();
            ps.close();

            // get parents
            Set<Integer> inadmChilds = new HashSet<Integer>();
            // The set is seeded with gid so that the group itself is also left out of the list.
            inadmChilds.add(gid);
            inadmChilds = getParents(inadmChilds, gid);

            Element groups = createElement(rootNode, "groups");

            query = "SELECT gr_code, gr_name FROM user_group";
            ps = con.prepareStatement(query);

            rs = ps.executeQuery();
            while(rs.next())
            {
                int code = rs.getInt(1);
                Integer icode = Integer.valueOf(code);
                String title = rs.getString(2);

                // An excluded group is not listed even if it is also a child.
                if(!inadmChilds.contains(icode))
                {
                    Element item = createElement(groups, "item");
                    item.setAttribute("id", String.valueOf(code));
                    item.setAttribute("title", title);

                    if(childs.contains(icode))
                        item.setAttribute("selected", "1");
                }
            }

            rs.close();
            ps.close();
        }
    }

    /**
     * Walks up the parent links from gid recursively and adds each positive parent to the set. The
     * walk stops at a parent of 0 or at a parent already in the set, so a loop in the links ends.
     * For 5→3→1→0 started with {5}, the result is {5, 3, 1}. The set passed in is changed in place
     * and also returned.
     */
    protected Set<Integer> getParents(Set<Integer> parents, int gid) throws SQLException
    {
        // LIMIT 1 takes at most one parent for each group in the walk.
        String query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=? LIMIT 1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, gid);

        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            int parent_code = rs.getInt(1);
            if(parent_code > 0)
            {
                Integer pcode = parent_code;

                if(!parents.contains(pcode))
                {
                    parents.add(pcode);
                    parents = getParents(parents, parent_code);
                }
            }
        }

        rs.close();
        ps.close();
        return parents;
    }
}
