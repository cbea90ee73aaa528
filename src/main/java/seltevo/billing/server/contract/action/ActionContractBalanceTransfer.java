/*
 * Transfers balance away from contract cid as of the given date. It parses the distribution
 * parameter into one BalanceDistributeData per well-formed contractId:amount pair. It then passes
 * the whole list to BalanceService in a single contractBalanceTransfer call, with the last flag
 * false. Nothing is written to the response.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.common.Utils;

public class ActionContractBalanceTransfer extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        cid = getIntParameter("cid", -1);
        Date date = getDateParameter("date");

        String distribution = getParameter("distribution");

        List<BalanceDistributeData> paymentDistribution = new ArrayList<>();
        if (Utils.notBlankString(distribution))
        {
            for (String pair : Utils.toList(distribution))
            {
                // Each pair is split on a colon, and any pair without exactly two parts is
                // skipped. For example, "12" and "12:5:1" are dropped, while "12:150.50" becomes
                // contract 12 with amount 150.50.
                String[] tokens = pair.split("\\:");
                if (tokens.length == 2)
                {
                    int contractId = Utils.parseInt(tokens[0]);
                    BalanceDistributeData data = new BalanceDistributeData();
                    // BigDecimal.ZERO is passed as the default amount for the parse.
                    data.setAmout(Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO));
                    paymentDistribution.add(data);
                    data.setContractId(contractId);
                }
            }
        }

        BalanceService balanceService = context.getService(BalanceService.class, 0);
        balanceService.contractBalanceTransfer(cid, date, paymentDistribution, false);
    }
}
