/*
 * Returns the mail list hierarchy as nested item elements, starting from entries whose up is 0 and
 * descending by recursion.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetEmailTree extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        /*
         * формируем ответное пакете данных
         */
        Element tree = createElement( rootNode, ("tree") );

        String table = "mail_list";
        addChilds( 0, tree, table );

    }

    /**
     * Adds one item, sorted by title, for each row whose up equals the given id, and recurses into
     * each item with a non-zero type so its children nest inside it. Each level opens its own
     * statement while the parent's result set is still open. The table name is concatenated into
     * the SQL.
     */
    void addChilds( int up, Element mainNode, String table ) throws SQLException
    {
        String query = "SELECT id, title, flag, type FROM " + table + " WHERE up=? ORDER BY title";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, up );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element item = createElement( mainNode, ("item") );

            item.setAttribute( "id", rs.getString( 1 ) );
            item.setAttribute( "title", rs.getString( 2 ) );
            item.setAttribute( "type", rs.getString( 4 ) );

            // нaдо проверить, каталог это или нет.
            if( rs.getInt( 4 ) != 0 )
            {
                addChilds( rs.getInt( 1 ), item, table );
            }

        }
        rs.close();
        ps.close();

    }

}
