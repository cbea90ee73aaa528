/*
 * Describes a contract's place in the super/sub hierarchy as XML under rootNode. It writes a
 * contract element whose status attribute is free, super or sub, plus list items naming its
 * sub-contracts or its super-contract. An unknown contract yields an empty contract element.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

@Deprecated
public class ActionContractInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        if( cid <= 0 )
            throw new BGIllegalArgumentException();

        Element contractEl = createElement( rootNode, "contract" );

        ContractDao contractDao = new ContractDao( con, userId );
        Contract contract = contractDao.get( cid );
        if( contract != null )
        {
            // A super ID of 0 is tested before isSuper, so such a contract is reported free
            // whatever isSuper returns.
            if( contract.getSuperCid() == 0 )
            {
                contractEl.setAttribute( "status", "free" );
            }
            else if( contract.isSuper() )
            {
                contractEl.setAttribute( "status", "super" );

                List<Contract> subList = contractDao.getSubContracts( cid, -1 );
                for( Contract sub : subList )
                {
                    int mode = sub.getBalanceSubMode();
                    // Mode 0 gets the prefix "[З] " and any other mode "[Н] ", so an item reads
                    // like "[З] title [comment]".
                    addListItem( contractEl, "sub", "" + sub.getId(), ( mode == 0 ? "[З] " : "[Н] " ) + sub.getTitle() + " [" + sub.getComment() + "]" );
                }
            }
            else
            {
                contractEl.setAttribute( "status", "sub" );
                contractEl.setAttribute( "mode", String.valueOf( contract.getBalanceSubMode() ) );

                // The local variable is reused for the parent contract, whose ID, title and
                // comment fill the single super item.
                contract = contractDao.get( contract.getSuperCid() );
                addListItem( contractEl, "super", String.valueOf( contract.getId() ), contract.getTitle() + " [" + contract.getComment() + "]" );
            }
        }
    }
}
