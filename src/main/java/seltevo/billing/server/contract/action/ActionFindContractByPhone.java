/*
 * Finds contracts that have a phone item with the searched number under any of the given parameter
 * codes. Each one is returned with its title, comment, group mask and current balance. The
 * parameter codes are checked by a regex and written into the SQL text, while the phone is bound
 * as a value.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;

@ActionConType(2)
public class ActionFindContractByPhone extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String parameters = getParameter( "parameters" );

        Element contracts = createElement( rootNode, "contracts" );

        // A missing or blank parameters list stops the action with an argument error before any
        // query is built.
        if( parameters == null || parameters.trim().length() == 0 )
            throw new BGIllegalArgumentException();

        // список кодов параметров подставляется в запрос, допускаются только числа через запятую
        if( !parameters.matches( "[0-9\\s,\\-]+" ) )
            throw new BGIllegalArgumentException();

        String phone = getParameter( "phone" );
        if( phone != null && phone.length() == 0 )
            phone = null;
        String phoneSearchPrefix = setup.get( "phone.search.prefix", "7" );
        // The searched value is the setup prefix, 7 by default, followed by the raw phone
        // parameter: 9001234567 becomes 79001234567. The match against t2.phone is exact.
        phone = phoneSearchPrefix + getParameter( "phone", "" );

        StringBuilder sb = new StringBuilder();
        // DISTINCT keeps one row per contract when several of its phone items match.
        sb.append( "SELECT DISTINCT contract.id, contract.title, contract.comment, contract.gr " );
        sb.append( "FROM contract LEFT JOIN " );
        sb.append( "contract_parameter_type_phone_item" );
        sb.append( " AS t2 ON contract.id=t2.cid WHERE t2.pid in ( " );
        sb.append( parameters );
        sb.append( ")" );

        if( phone != null )
            sb.append( " AND t2.phone=?" );

        int index = 1;
        PreparedStatement ps = con.prepareStatement( sb.toString() );
        if( phone != null )
            ps.setString( index++, phone );

        // All balances are taken for today's date through one BalanceUtils on the same connection,
        // which is closed after the rows are read.
        LocalDate now = LocalDate.now();
        BalanceUtils bu = new BalanceUtils( con );

        ResultSet rs = ps.executeQuery();
        while ( rs.next() )
        {
            int contractId = rs.getInt( 1 );

            Element element = createElement( contracts, "item" );
            element.setAttribute( "id", String.valueOf( contractId ) );
            element.setAttribute( "title", rs.getString( 2 ) );
            element.setAttribute( "comment", rs.getString( 3 ) );
            element.setAttribute( "group", String.valueOf( rs.getLong( 4 ) ) );
            element.setAttribute( "balance", String.valueOf( bu.getBalance( now, contractId ) ) );

        }
        rs.close();
        ps.close();
        bu.close();
    }
}
