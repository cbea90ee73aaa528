/*
 * Returns the title and text of one NAS configuration of a module. The text is split into lines
 * under a "config" element by stringToLines.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetNasConfig
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int mid = getIntParameter("mid", -1);
        // config_id defaults to 0, so without it the lookup is for id 0. A missing mid (-1)
        // returns before any element is created.
        int config_id = getIntParameter("config_id", 0);

        if((mid < 0) || (config_id < 0))
            return;

        Element config = createElement(rootNode, "config");
        String query = "SELECT title, config FROM nas_config_" + mid + " WHERE id=? LIMIT 1";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, config_id);

            try(ResultSet rs = ps.executeQuery())
            {
                // With LIMIT 1 the loop body runs at most once, and no matching row leaves
                // "config" empty.
                while(rs.next())
                {
                    config.setAttribute("title", rs.getString(1));
                    stringToLines(config, rs.getString(2));
                }
            }
        }
    }
}
