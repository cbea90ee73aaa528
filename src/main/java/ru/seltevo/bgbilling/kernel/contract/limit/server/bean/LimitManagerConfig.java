/*
 * Builds contract limit rules from the server setup keys contract.limit.N.*, producing one
 * ContractLimitParameters for each consecutive N from 1 that has a label id list. The constructor
 * loads the list once, so an existing instance keeps the rules read at construction.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class LimitManagerConfig
    extends Config
{
    final List<ContractLimitParameters> contractLimitParameters;
    
    public LimitManagerConfig(int moduleId, ParameterMap moduleSetup, Setup serverSetup)
    {
        super( moduleId, moduleSetup, serverSetup );
        contractLimitParameters = load(serverSetup);
    }

    public static final List<ContractLimitParameters> load(Setup setup)
    {
        List<ContractLimitParameters> result = new ArrayList<ContractLimitParameters>();
        Set<Integer> contractLabelIds = null;
        // The loop stops at the first N without label ids, so a gap ends the scan: if sets 1 and 3
        // are configured, set 3 is never read.
        for (int i=1; (contractLabelIds=getContractLabelIds(setup, i)) != null; i++)
        {
            String prefix = "contract.limit."+i;
            // Missing keys fall back to the defaults given here, such as mindays 1, maxdays 10,
            // minsumm 10, maxsumm 100 and minlimit -100.
            int maxNotPayoffed = setup.getInt(prefix+".maxnotpayoffed", 0);
            int maxPartialPayoffed = setup.getInt(prefix+".maxpartialpayoffed", 0);
            int maxExpiredForBlock = setup.getInt(prefix+".maxexpiredforblock", 0);
            int minDays = setup.getInt(prefix+".mindays", 1);
            int maxDays = setup.getInt(prefix+".maxdays", 10);
            int delayDays = setup.getInt(prefix+".delaydays", 30);
            BigDecimal minSumm = setup.getBigDecimal(prefix+".minsumm", new BigDecimal(10));
            BigDecimal maxSumm = setup.getBigDecimal(prefix+".maxsumm", new BigDecimal(100));
            BigDecimal minLimit = setup.getBigDecimal(prefix+".minlimit", new BigDecimal(-100));
            result.add(new ContractLimitParameters(contractLabelIds, maxNotPayoffed, maxPartialPayoffed, maxExpiredForBlock, minDays, maxDays, delayDays, minSumm, maxSumm, minLimit));
        }
        return result;
    }

    private static Set<Integer> getContractLabelIds(Setup setup, int n)
    {
        String ids = setup.get("contract.limit." + n + ".label.ids", null);
        if (ids != null)
        {
            return Utils.toIntegerSet(ids);
        }
        else if (setup.get("contract.limit."+n+".groups", null) != null)
        {
            // The legacy groups key is not read as a fallback. It only logs an error asking for
            // label.ids, and null is still returned, which ends the scan in load.
            BGLogger.error("ВНИМАНИЕ!!! Параметр \""+"contract.limit."+n+".groups\" необходимо заменить на \""+"contract.limit."+n+".label.ids\"");
        }
        return null;
    }
}
