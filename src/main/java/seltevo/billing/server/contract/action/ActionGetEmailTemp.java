/*
 * Builds one page of mailing messages as table rows with id, subject, text and the lists each
 * message is sent to. It first counts all messages to set the page attributes, then loads every
 * list title into a map. Finally, for each message on the page, it runs a query over mail_temp and
 * looks the list ids up in that map.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * получить постраничный список сообщений почтовых рассылок
 */
public class ActionGetEmailTemp extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Page page = getPage();

        /*
         * формируем ответное пакете данных
         */
        Element table = createElement( rootNode, ("table") );
        Element data = createElement( table, ("data") );

        int records = 0;

        // Считаем колличество записей
        ResultSet rs = null;

        String query = " SELECT count(*) FROM mail_list_message ";
        PreparedStatement ps;
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        while( rs.next() )
        {
            records = rs.getInt( 1 );
        }
        rs.close();
        ps.close();

        // The count covers all messages, so the page attributes describe the full set while only
        // one page of rows is returned.
        page.setRecordCount( records );
        setPageAttribute( table, page );
        table.setAttribute( "allRecord", String.valueOf( records ) );

        Map<Integer, String> mail = new HashMap<Integer, String>();

        query = "SELECT id, title FROM mail_list";
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        // Key 0 gets a fixed label for all lists, so an eid of 0 in mail_temp shows that label
        // instead of a list title.
        mail.put( 0, "Все рассылки" );
        while( rs.next() )
        {
            mail.put( rs.getInt( "id" ), rs.getString( "title" ) );

        }
        rs.close();
        ps.close();

        query = "SELECT eid FROM mail_temp WHERE id=?";
        // Prepared once outside the loop, re-bound for each message id, and closed after the loop.
        PreparedStatement psMail = con.prepareStatement( query );

        // Only this page's messages are read, using the page's limit clause.
        query = "SELECT id, subject, text FROM mail_list_message " + page.sqlLimit();
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        while( rs.next() )
        {
            Element row = createElement( data, ("row") );

            // f0 to f4 are positional columns: id, subject, list titles, text and list ids.
            row.setAttribute( "f0", rs.getString( "id" ) );

            psMail.setInt( 1, rs.getInt( "id" ) );
            ResultSet rs1 = psMail.executeQuery();
            StringBuffer delivery = new StringBuffer();
            StringBuffer delivery_id = new StringBuffer();
            while( rs1.next() )
            {
                // An eid with no mail_list row gives null here and is shown as an empty title.
                delivery.append( Utils.maskNull( mail.get( rs1.getInt( "eid" ) ) ) );
                delivery_id.append( rs1.getString( "eid" ) );
                delivery.append( "," );
                delivery_id.append( "," );

            }
            rs1.close();
            // Both buffers put a comma after each entry, so one trailing comma is cut when
            // anything was added. For eids 3 and 5, f4 becomes "3,5" and f2 holds the two titles
            // joined the same way.
            if( delivery.length() != 0 )
            {
                delivery.setLength( delivery.length() - 1 );
                delivery_id.setLength( delivery_id.length() - 1 );
            }
            row.setAttribute( "f1", rs.getString( "subject" ) );
            row.setAttribute( "f2", delivery.toString() );
            row.setAttribute( "f3", rs.getString( "text" ) );
            row.setAttribute( "f4", delivery_id.toString() );
        }
        psMail.close();

        rs.close();
        ps.close();
    }
}
