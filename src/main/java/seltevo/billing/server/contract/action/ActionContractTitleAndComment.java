/*
 * Loads the current contract for userId and returns its title and comment as attributes of a
 * contract element, throwing BGMessageException when no contract exists for cid.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

public class ActionContractTitleAndComment
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        ContractDao contractDao = new ContractDao( con, userId );
        Contract contract = contractDao.get( cid );
        // The DAO is closed right after the single read; only the loaded bean is used afterwards.
        contractDao.close();

        if( contract != null) {
            Element elem = createElement( rootNode, "contract" );
            elem.setAttribute( "title", contract.getTitle() );
            elem.setAttribute( "comment", contract.getComment() );
        } else {
            throw new BGMessageException( "Contract not found!" );
        }
    }
}
