package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел дерева тарифа, которому для работы нужны только запрос и контекст тарификации.
 */
public abstract class DefaultTariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{
    public DefaultTariffTreeNode(final int id, final ParameterMap parameterMap)
    {
        super(id, parameterMap);
    }

    @Override
    protected final int executeImpl(final Long treeNodeId, final Long parentTreeNodeId, final R req, final C context,
            final TreeContext treeContext, final ThreadContext workerContext)
    {
        return executeImpl(treeNodeId, req, context);
    }

    @Override
    protected final int postExecuteImpl(final Long treeNodeId, final Long parentTreeNodeId, final R req, final C context,
            final TreeContext treeContext, final ThreadContext workerContext, final int executeResult)
    {
        return postExecuteImpl(treeNodeId, req, context, executeResult);
    }

    protected abstract int executeImpl(final Long treeNodeId, final R req, final C context);

    /**
     * По умолчанию возвращает результат executeImpl без изменений.
     */
    protected int postExecuteImpl(final Long treeNodeId, final R req, final C context, final int executeResult)
    {
        return executeResult;
    }
}
