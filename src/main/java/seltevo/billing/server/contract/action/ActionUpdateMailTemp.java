/*
 * Saves a mail message's subject and text in mail_list_message and links it in mail_temp to each
 * id in the comma-separated "eid" parameter. For id "new", it takes the next id as the maximum
 * plus one, inserts the message, and adds one mail_temp row per eid. For any other id, it updates
 * the message, deletes all its mail_temp rows, and reinserts them with the current time in dt, a
 * column the "new" branch leaves unset.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

public class ActionUpdateMailTemp
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String subject = getParameter("subject","");
        String text = getParameter("text","");
        String eid = getParameter("eid","");
        String query;
        String id = getParameter("id","");

        // Tokens are split on commas only, so an empty eid yields no tokens and therefore no
        // mail_temp rows.
        StringTokenizer buf = new StringTokenizer(eid,",");

        if("new".equals(id)) {
            // The query yields 1 on an empty table and otherwise the maximum plus one, so a
            // maximum id of 41 gives 42.
            query = "SELECT if( isnull( max(id) ), 1, max(id) + 1 ) FROM mail_list_message";
            int num = 1;
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) num = rs.getInt(1);

            query = "INSERT INTO mail_list_message ( subject, text, id ) VALUES ( ?, ?, ? )";
            ps = con.prepareStatement(query);
            ps.setString(1, subject);
            ps.setString(2, text);
            ps.setInt(3, num);
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO mail_temp ( id, eid ) VALUES ( ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, num);
            while(buf.hasMoreTokens()) {
                // Each token is parsed on its own, so a non-numeric token such as " x" is printed
                // and skipped while the remaining eids are still inserted.
                try {
                    ps.setInt(2,Integer.parseInt(buf.nextToken().trim()));
                    ps.executeUpdate();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            rs.close();
            ps.close();
        } else {//update
            query = "UPDATE  mail_list_message SET subject=?, text=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, subject);
            ps.setString(2, text);
            ps.setString(3, id);
            ps.executeUpdate();
            ps.close();

            // Deleting before reinserting makes the stored links match the new eid list; without
            // this step, links from the old list would remain alongside the new ones.
            ps = con.prepareStatement("DELETE  FROM mail_temp WHERE id=?");
            ps.setString(1, id);
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO mail_temp ( id, eid, dt ) VALUES ( ?, ?, NOW() )";
            ps = con.prepareStatement(query);
            ps.setString(1,id);
            while(buf.hasMoreTokens()){
                try {
                    ps.setInt(2, Integer.parseInt(buf.nextToken().trim()));
                    ps.executeUpdate();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            ps.close();

        }
    }
}
