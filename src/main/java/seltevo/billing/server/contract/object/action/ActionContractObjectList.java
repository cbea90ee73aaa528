/*
 * Returns the contract's object list, built by buildList from ObjectDao.getSuperObjectList with
 * the showAll flag, which defaults to true. When a currentObjectId is given and that id is not in
 * the list, the object is loaded by id and appended, so the caller's selected object is listed
 * even when the filter leaves it out.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;

public class ActionContractObjectList
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // A contract id of zero or below is rejected before any query runs.
        if( cid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        int currentObjectId = getIntParameter( "currentObjectId", 0 );
        List<ContractObject> superObjectList = new ObjectDao(con).getSuperObjectList( cid, getBooleanParameter( "showAll", true ) );

        boolean exist = false;

        // currentObjectId defaults to 0, which skips the lookup entirely. For example, with list
        // ids 5 and 7 and current id 9, the scan finds no match and the list becomes 5, 7, 9.
        if( currentObjectId > 0 )
        {
            for( ContractObject contractObject : superObjectList )
            {
                if( contractObject.getId() == currentObjectId )
                {
                    exist = true;
                    break;
                }
            }

            if( !exist )
            {
                try (ContractObjectDao contractObjectDao = new ContractObjectDao( con, userId ))
                {
                    superObjectList.add( contractObjectDao.get( currentObjectId ) );
                }
            }
        }

        buildList( rootNode, superObjectList );
    }
}
