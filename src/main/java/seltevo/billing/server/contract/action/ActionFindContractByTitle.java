/*
 * Looks up one contract by its exact title. When it exists and a password parameter was sent,
 * returns its id, title, comment, groups, today's balance and whether the sent password equals the
 * contract's. Both the DAO and BalanceUtils are closed by the try block.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.time.LocalDate;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;

public class ActionFindContractByTitle extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String title = getParameter( "title" );
        String password = getParameter( "password" );

        try( ContractDao contractDao = new ContractDao( con, userId ); BalanceUtils bu = new BalanceUtils( con ) )
        {
            Contract contract = contractDao.getByTitle( title );

            // Without a password parameter, or with no contract of that title, the response has no
            // contract element.
            if( contract != null && password != null )
            {
                Element contractElement = createElement( rootNode, "contract" );
                contractElement.setAttribute( "id", String.valueOf( contract.getId() ) );
                contractElement.setAttribute( "title", contract.getTitle() );
                contractElement.setAttribute( "comment", contract.getComment() );
                contractElement.setAttribute( "group", String.valueOf( contract.getGroups() ) );
                contractElement.setAttribute( "balance", String.valueOf( bu.getBalance( LocalDate.now(), contract.getId() ) ) );
                // Only the outcome of the comparison, true or false, is sent back; the stored
                // password is not written to the response.
                contractElement.setAttribute( "password", String.valueOf( contract.getPassword().equals( password ) ) );
            }
        }
    }
}
