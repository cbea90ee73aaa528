/*
 * Lists one row with id, title, comment and a debt amount for a contract and each of its
 * subcontracts. doAction checks the contract id and loads the contract. It then calls addContract
 * for that contract, unless withsuper is false, and for each subcontract. All calls share one
 * BalanceUtils, which the try block closes.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.time.LocalDate;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionGetContractDebtSums extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        boolean withSuper = getBooleanParameter( "withsuper", true );

        // cid must be positive; otherwise an argument error is raised before anything is read.
        if( cid <= 0 ) throw new BGIllegalArgumentException();

        try( BalanceUtils bu = new BalanceUtils( con ) )
        {
            ContractManager contractManager = new ContractManager( con );
            Contract contract = contractManager.getContractById( cid );

            if( contract == null ) throw new BGMessageException( "Договор с кодом " + cid + " не найден!" );

            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );

            // withsuper defaults to true, so the parent contract's row comes first unless the
            // client turns it off.
            if( withSuper )
            {
                addContract( bu, contract, data );
            }

            for( Contract subContract : contractManager.getSubContracts( cid, 1 ) )
            {
                addContract( bu, subContract, data );
            }
        }

    }

    /**
     * Adds one row under data. The setup flag is read on each call; when it is true, even balance
     * mode 0 contracts show the balance rather than the saldo.
     */
    private void addContract( BalanceUtils bu, Contract contract, Element data ) throws Exception
    {
        Element row = createElement( data, "row" );
        row.setAttribute( "cid", String.valueOf( contract.getId() ) );
        row.setAttribute( "title", contract.getTitle() );
        row.setAttribute( "comment", contract.getComment() );

        // Для режима баланса 0 показываем в долгах сальдо, для остальных - баланс.

        boolean balanceForCredit = setup.getBoolean( "payment.show.balance.for.credit.contract", false );

        if( contract.getBalanceMode() == 0 && !balanceForCredit )
        {
            row.setAttribute( "debt", Utils.formatBigDecimalSumm( bu.getSaldo( new Date(), contract.getId() ) ) );
        }
        else
        {
            row.setAttribute( "debt", Utils.formatBigDecimalSumm( bu.getBalance( LocalDate.now(), contract.getId() ) ) );
        }
    }
}
