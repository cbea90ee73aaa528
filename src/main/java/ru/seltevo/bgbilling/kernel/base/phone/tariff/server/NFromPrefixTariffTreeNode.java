/*
 * Tariff tree node that matches a prefix against the calling number (A side). On a match it strips
 * the prefix from what remains of phoneFrom, so a later prefix node works on the remainder, and
 * postExecute then marks the request accepted.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.common.bean.RangeParser;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.common.ParameterMap;

/**
 * Исходящий префикс (A)
 */
public class NFromPrefixTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>,TariffContext>
{
    private final RangeParser rangeParser;

    public NFromPrefixTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        // A prefix that RangeParser rejects is logged and leaves rangeParser null, and the node
        // then never matches.
        RangeParser rangeParser = null;
        try
        {
            rangeParser = new RangeParser(parameterMap.get("prefix", ""));
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        this.rangeParser = rangeParser;
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context)
    {
        if (req.phoneFrom != null && rangeParser != null && !req.isAccepted())
        {
            // The first node to match starts from the full phoneFrom; later nodes use the
            // remainder kept in phoneFromRest.
            String phoneRest = req.phoneFromRest;
            if (phoneRest == null)
            {
                phoneRest = req.phoneFrom;
            }
            RangeParser.CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result)
            {
                // Example: if checkPrefixWithResult reports length 1 on 84951234567, phoneFromRest
                // becomes 4951234567.
                phoneRest = phoneRest.substring(result.length);
                req.phoneFromRest = phoneRest;
                return 1;

            }
        }

        return 0;
    }

    @Override
    protected int postExecuteImpl(final Long treeNodeId, final AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req,
        final TariffContext ctx, final int executeResult)
    {
        // A match (result 1) sets accepted, so later nodes guarded by !isAccepted skip this
        // request.
        if (executeResult == 1)
            req.setAccepted(true);
        return executeResult;
    }
}
