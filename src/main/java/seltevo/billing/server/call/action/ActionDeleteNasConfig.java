/*
 * Deletes one NAS configuration row by id from the module table nas_config_<mid>.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;

public class ActionDeleteNasConfig
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int config_id = getIntParameter("config_id", 0);
        int mid = getIntParameter("mid", -1);

        // config_id defaults to 0, so without it the delete still runs for id 0. A missing mid
        // (-1) returns first.
        if((config_id < 0) || (mid < 0))
            return;

        String query = "DELETE FROM nas_config_" + mid + " WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, config_id);
            ps.executeUpdate();
        }
    }
}
