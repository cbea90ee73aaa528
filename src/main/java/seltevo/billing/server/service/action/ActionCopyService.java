/*
 * Duplicates one row of the service table. The mid and title of the row with the given id are read
 * and inserted as a new row. The generated key is returned as the id attribute of a service
 * element under rootNode.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionCopyService
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter("id", -1);

        // A missing or negative id ends the action with no insert and no output.
        if (id < 0) return;

        String title = "";
        String mid = "0";

        String query = "SELECT mid, title FROM service WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement(query)) 
        {
            ps.setInt(1, id);
            try( ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) {
                    mid = rs.getString(1);
                    title = rs.getString(2);
               }
            }
        }       

       query = "INSERT INTO service ( title, mid ) VALUES ( ?, ? )";
       // Generated keys are requested so that ServerUtils.lastInsertId, given this same statement,
       // can report the new row's id.
       try( PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
       {
            ps.setString(1, title);
            ps.setString(2, mid);
            ps.executeUpdate();
            
            Element element = createElement(rootNode, "service");
            element.setAttribute("id", String.valueOf(ServerUtils.lastInsertId(ps)));
        }
    }
}
