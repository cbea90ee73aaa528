/*
 * Serves a simple id/title reference table named by the request, with "_" and the module id
 * appended when that id is positive. If the table exists, the command is run against it. Otherwise
 * tariffDetail answers table names that start with the cost-type prefix from module settings.
 * Every path ends by preparing rootNode for serialization.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Универсальный справочник, состоящий из текстового поля.
 * <p/>
 * Команды (параметр command): list (по умолчанию), add (возвращает id вставленной записи), delete, rename.
 */
public class ActionPairsFromTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String table = getParameter( "table" );
        // For example, table "city" with mid 3 becomes "city_3".
        if (mid > 0) {
            table = table + "_" + mid;
        }
        String title = getParameter( "title" );
        String command = getParameter( "command", "list" );
        // название поля в таблице, в котором хранятся данные
        String titleColumn = getParameter( "title_column", "title" );
        // имя поля подставляется в запрос, допускаются только символы идентификатора
        if( titleColumn != null && !titleColumn.matches( "\\w+" ) )
        {
            titleColumn = "title";
        }
        // The table is checked before any SQL is built, so a name that does not match a table
        // never enters a query and falls through to tariffDetail instead.
        if( table != null && ServerUtils.tableExists( con, table ) )
        {
            if( command.equals( "list" ) )
            {
                Element list = createElement( rootNode, "list" );
                // Each row becomes an item with the id and the chosen column as value.
                String query = "SELECT id, " + titleColumn + " FROM " + table + " ORDER BY " + titleColumn;
                ResultSet rs = con.prepareStatement( query ).executeQuery();
                while( rs.next() )
                {
                    Element item = createElement( list, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "value", rs.getString( 2 ) );
                }
            }
            else if( command.equals( "add" ) )
            {
                // Add and rename always write the column named title; title_column affects only
                // the listing.
                String query = "INSERT INTO " + table + " ( title ) VALUES (?) ";
                PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
                ps.setString( 1, title );
                ps.executeUpdate();
                //получаем ключ вставленной записи
                int id = ServerUtils.lastInsertId( ps );
                // The generated key is returned as the root's id attribute.
                rootNode.setAttribute( "id", String.valueOf( id ) );
            }
            else if( command.equals( "delete" ) )
            {
                int id = getIntParameter( "id", -1 );
                // A missing or non-positive id makes delete do nothing, without an error.
                if( id > 0 )
                {
                    String query = "DELETE FROM " + table + " WHERE id=?";
                    PreparedStatement ps = con.prepareStatement( query );
                    ps.setInt( 1, id );
                    ps.executeUpdate();
                }
            }
            else if( command.equals( "rename" ) )
            {
                int id = getIntParameter( "id", -1 );
                // Rename is skipped, without an error, unless both a positive id and a title are
                // given.
                if( id > 0 && title != null )
                {
                    String query = "UPDATE " + table + " SET title=? WHERE id=?";
                    PreparedStatement ps = con.prepareStatement( query );
                    ps.setString( 1, title );
                    ps.setInt( 2, id );
                    ps.executeUpdate();
                }
            }
        }
        else
        {
            tariffDetail( table, command, title );
        }
        // Runs for every command and branch, including unknown commands, which produce no output.
        ServerUtils.prepareElementToSerialize( rootNode );
    }

    /**
     * Handles only names starting with "tariff_detail_cost_type" and lists the
     * "tariff_detail.cost_type." settings whose key parses to a positive number. For example, key
     * "2" with value "Traffic" gives item id=2, value "Traffic", while key "x" parses to 0 and is
     * skipped. Returns true when it handled the name; for any other name it adds nothing.
     */
    private boolean tariffDetail( String table, String command, String title )
    {
        if( table != null && table.startsWith( "tariff_detail_cost_type" ) )
        {
            // list
            Element list = createElement( rootNode, "list" );
            for( Map.Entry<String, String> e : moduleSetup.sub( "tariff_detail.cost_type." ).entrySet() )
            {
                int id = Utils.parseInt( e.getKey(), 0 );
                if( id > 0 )
                {
                    Element item = createElement( list, "item" );
                    item.setAttribute( "id", String.valueOf( id ) );
                    item.setAttribute( "value", e.getValue() );
                }
            }
            return true;
        }
        return false;
    }

}
