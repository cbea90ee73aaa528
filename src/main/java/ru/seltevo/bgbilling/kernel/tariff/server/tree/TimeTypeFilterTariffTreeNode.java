/*
 * A tariff tree filter that lets its children run only when the request time falls within the
 * configured time type, and at most once per parent node. The first filter under a parent that
 * accepts records the parent id in the request's accepted set for this class. Later filters under
 * the same parent then cancel.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import seltevo.billing.server.tariff.bean.TimeLimitSet;
import seltevo.billing.server.tariff.bean.TimeTypeCache;

import java.util.Calendar;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

public class TimeTypeFilterTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    private int timeType;

    public TimeTypeFilterTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);

        // A missing time_type gives 0, which accepts any time without recording the parent.
        timeType = parameterMap.getInt("time_type", 0);
    }

    @Override
    protected int executeImpl(final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req,
            final TariffContext context, final TreeContext treeContext, final ThreadContext workerContext)
    {
        Calendar time = req.getTime();

        Set<Long> acceptedSet = req.getAcceptedSet(TimeTypeFilterTariffTreeNode.class);

        // Once the parent is recorded, even a filter with time type 0 cancels.
        if (!acceptedSet.contains(parentTreeNodeId))
        {
            if (timeType == 0)
            {
                return RESULT_OK;
            }

            TimeLimitSet limitSet = TimeTypeCache.getLimitMap().get(timeType);

            // An unknown time type is logged, and the check below then cancels the branch.
            if (limitSet == null)
            {
                getLogger().error("Time type with id = " + timeType + " not found!");
            }

            if (time != null && limitSet != null && limitSet.checkTime(time))
            {
                acceptedSet.add(parentTreeNodeId);
                return RESULT_OK;
            }
        }

        return RESULT_CANCEL;
    }
}
