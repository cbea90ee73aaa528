package seltevo.billing.server.contract.action;

/**
 * история баланса Баланс по договору
 */
public class ActionContractBalance  extends ActionContractBalanceBase
{

    public void doAction() throws Exception
    {
        // Writes the monthly balance table straight under rootNode for the requested period.
        balance(getPeriod());    
    }
        
}
