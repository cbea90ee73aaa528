/*
 * Lists every user group, ordered by name, as rows of a table. Each row carries the code and name
 * twice: as the f0 and f1 columns and as id and title. The statement and result set are closed by
 * try-with-resources.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionGetGroupList
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");        

        // The query takes no parameters, so a plain Statement is used.
        try (Statement st = con.createStatement())
        {
            String query = "SELECT gr_code, gr_name FROM user_group ORDER BY gr_name";
            
            try (ResultSet rs = st.executeQuery(query))
            {                
                while(rs.next())
                {
                    Element element = createElement(data, "row");
                    element.setAttribute("f0", rs.getString(1));
                    element.setAttribute("f1", rs.getString(2));                    
                    element.setAttribute("id", rs.getString(1));
                    element.setAttribute("title", rs.getString(2));                    
                }
            }         
        }
    }
}
