/*
 * Lists the rows of an address directory table chosen by the "mode" parameter and stops early when
 * getTable gives no table for the mode. Modes 0, 1 and 10 build a nested tree through recursive
 * addChilds calls, while the other modes produce flat, title-ordered lists in differing shapes.
 * Mode 8 uses a different query when setup has a non-blank "ufanet" value and a register_group
 * table exists.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionListDirectory extends ActionDirectoryBase
{
    /**
     * Kept on the instance so that addChilds, at every depth, can add the payback filter in mode
     * 0.
     */
    int mode;

    @Override
    public void doAction() throws Exception
    {
        Element directory = createElement(rootNode, "directory");

        mode = getIntParameter("mode", -1);

        String table = getTable(mode);
        if(table == null)
            return;

        // Building the tree from up=0 starts at the top-level entries.
        if(mode == 0 || mode == 1 || mode == 10)
        {
            addChilds(0, directory, table);
        }
        else if (mode == 9)
        {
            // Mode 9 lists only rows with type 0, which are the rows that addChilds treats as
            // having no children.
            String query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
        else if(mode == 8 && getParameter("table") != null)
        {
            Element data = createElement(directory, "data");
            if(Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group"))
            {
                String query = "SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title FROM " + table +
                        " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt turns a NULL gid into 0, so quarters without a group report gid "0".
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("group_title", rs.getString(4));
                }
                rs.close();
                ps.close();
            }
            else
            {
                String query = "SELECT id, title FROM " + table + " ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }
                rs.close();
                ps.close();
            }
        }
        else if(mode == 17)
        {
            // The mode 17 output hangs off rootNode, so the "directory" element stays empty in
            // this mode.
            Element etable = createElement(rootNode, "table");
            Element data = createElement(etable, "data");
            // Row fields are named f0, f1 and f2 in column order id, title, pat, and id 0 is
            // excluded.
            String query = "SELECT id, title, pat FROM " + table + " WHERE id!=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Element item = createElement(data, "row");
                item.setAttribute("f0", rs.getString(1));
                item.setAttribute("f1", rs.getString(2));
                item.setAttribute("f2", rs.getString(3));
            }
            rs.close();
            ps.close();
        }
        else
        {
            String query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }

    /**
     * Adds one "item" per row whose up equals the given id, then recurses into each row whose type
     * is non-zero. This walks the tree depth-first. For example, a top-level row with id 5 and
     * type 1 triggers a query for up=5, and its children nest inside its item. Each level opens
     * its own statement while the parent result set is still open.
     */
    void addChilds(int up, Element mainNode, String table) throws SQLException
    {
        String query =  "SELECT id, title, flag, type FROM " + table + " WHERE up=? " + (mode == 0 ? "AND payback=0" : "") + " ORDER BY title";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);

        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            Element item = createElement(mainNode, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            item.setAttribute("edit", rs.getString(3));
            item.setAttribute("type", rs.getString(4));

            if(rs.getInt(4) != 0)
                addChilds(rs.getInt(1), item,table);
        }

        rs.close();
        ps.close();
    }
}
