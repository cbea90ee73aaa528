/*
 * Tariff tree node for the called number (B side). Like the A-side prefix node, it strips a
 * matching prefix from phoneTo or its remainder and marks the request accepted. On a match it also
 * writes the configured destination and zone onto the request.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.common.bean.RangeParser;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.common.ParameterMap;

/** 
 * Префикс (B)
 */
public class NPrefixTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>,TariffContext>
{
    private final RangeParser rangeParser;
    /**
     * Zero, the default when a parameter is absent, means the node leaves the request's dest or
     * zone unchanged.
     */
    private final int dest, zone;    // направление

    public NPrefixTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        RangeParser rangeParser = null;
        try
        {
            rangeParser = new RangeParser(parameterMap.get("prefix", ""));
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        // This is null after a bad prefix parameter, which disables matching; dest and zone are
        // still read.
        this.rangeParser = rangeParser;

        this.dest = parameterMap.getInt("dest", 0);
        this.zone = parameterMap.getInt("zone", 0);
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context)
    {
        if (req.phoneTo != null && rangeParser != null && !req.isAccepted())
        {
            // The first B-side match starts from the full phoneTo; later ones continue from
            // phoneToRest.
            String phoneRest = req.phoneToRest;
            if (phoneRest == null)
            {
                phoneRest = req.phoneTo;
            }

            RangeParser.CheckResult result = rangeParser.checkPrefixWithResult(phoneRest);
            if (result.result)
            {
                // Only the matched length is removed, so phoneToRest keeps the digits after the
                // prefix for the next node.
                phoneRest = phoneRest.substring(result.length);

                req.phoneToRest = phoneRest;

                // A positive dest or zone overwrites whatever an earlier node set, so on a match
                // the configured values win.
                if (dest > 0)
                {
                    req.dest = dest;
                }
                if (zone > 0)
                {
                    req.zone = zone;
                }
                return 1;
            }
        }

        return 0;
    }

    @Override
    protected int postExecuteImpl(final Long treeNodeId, final AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req,
        final TariffContext ctx, final int executeResult)
    {
        // Accepting here blocks further A-side or B-side prefix matches on this request, because
        // the executeImpl of both node types tests !isAccepted.
        if (executeResult == 1)
            req.setAccepted(true);
        return executeResult;
    }
}
