/*
 * Returns one amount for a contract, formatted by Utils.formatBigDecimalSumm. It is the saldo at
 * the current moment when the balance mode is 0, and the balance for today otherwise.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.time.LocalDate;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.Utils;

public class ActionGetContractFreeSumma extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // A missing or non-positive cid raises an argument error; an unknown cid raises a message
        // naming the code.
        if( cid <= 0 ) throw new BGIllegalArgumentException();

        ContractDao contractDao = new ContractDao( con, userId );
        Contract contract = contractDao.get( cid );
        // The DAO is only needed to load the contract, so it is closed before the balance work
        // starts.
        contractDao.close();
        if( contract == null ) throw new BGMessageException( "Договор с кодом " + cid + " не найден!" );

        BalanceUtils bu = new BalanceUtils( con );

        Element row = createElement( rootNode, "free" );

        if( contract.getBalanceMode() == 0 )
        {
            row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getSaldo( new Date(), contract.getId() ) ) );
        }
        else
        {
            row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getBalance( LocalDate.now(), contract.getId() ) ) );
        }

        bu.close();
    }
}
