/*
 * Builds the accrual table for the requested period under the response root, using the shared
 * balanceAccount routine and a ContractDao that is closed once the table is built.
 */
package seltevo.billing.server.contract.action;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

/**
 *     История начислений по договору
 */
public class ActionContractAccounts extends ActionContractBalanceBase
{

    public void doAction() throws Exception
    {
        ContractDao contractDao = new ContractDao(con, 0);

        balanceAccount(getPeriod(), contractDao);
        
        contractDao.close();
    }  
    
      
}
