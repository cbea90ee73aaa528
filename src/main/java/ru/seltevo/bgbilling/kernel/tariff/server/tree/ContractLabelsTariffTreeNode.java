/*
 * Tree node that passes a request (returns 1) by contract labels. In OR mode the request's labels
 * must contain any configured id; in the other mode they must contain all of them. On success it
 * adds the parent tree node id to the request's accepted set for this class. With no ids
 * configured, it passes only the first time a given parent node is seen in that request's set.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.List;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел проверяет наличие указанных ярлыков на договоре.
 */
public class ContractLabelsTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<ServiceCost>, TariffContext, TreeContext, ThreadContext>
{
    private final List<Integer> contractLabelIds;
    private final boolean modeOr;
    
    public ContractLabelsTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        contractLabelIds = Utils.toIntegerList(parameterMap.get("contractLabelIds", ""));
        // Ids from "contractGroups" are shifted by 2 and checked as label ids; for example, group
        // 3 is checked as label 5.
        contractLabelIds.addAll(Utils.toIntegerList(parameterMap.get("contractGroups", "")).stream().map( a -> a + 2 ).toList());
        // "mode" 0, which is also the default, selects OR; any other value requires every id.
        modeOr = 0 == parameterMap.getInt("mode", 0);
    }

    @Override
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<ServiceCost> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext)
    {
        // With no ids configured, the first call for a given parent node records it and returns 1,
        // and repeat calls for that parent return 0.
        if (contractLabelIds.isEmpty())
        {
            Set<Long> acceptedSet = req.getAcceptedSet(ContractLabelsTariffTreeNode.class);
            if (!acceptedSet.contains(parentTreeNodeId)) {
                acceptedSet.add(parentTreeNodeId);
                return 1;
            }
            return 0;
        }
        int count = 0;
        if (modeOr) {
            loop:
            for (Integer id : contractLabelIds) {
                if (req.contractLabelIds.contains(id)) {
                    count++;
                    break loop;
                }
            }
            if (count == 0) {
                return 0;
            }
        }
        else {
            for (Integer id : contractLabelIds) {
                if (req.contractLabelIds.contains(id)) {
                    count++;
                }
            }
            // AND mode: every configured id must be found among the request's labels.
            if (count != contractLabelIds.size())
                return 0;
        }

        Set<Long> acceptedSet = req.getAcceptedSet(ContractLabelsTariffTreeNode.class);
        acceptedSet.add(parentTreeNodeId);
        return 1;
    }
}
