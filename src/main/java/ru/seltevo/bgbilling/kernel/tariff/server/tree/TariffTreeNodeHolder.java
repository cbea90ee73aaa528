package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.List;
import java.util.Set;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел загруженного дерева тарифа: экземпляр узла, его идентификатор в дереве (старшие 32 бита -
 * id дерева, младшие - id узла), глубина и дочерние узлы (null у листьев).
 */
public class TariffTreeNodeHolder
{
    public final Long treeNodeId;
    public final int deep;
    public final TariffTreeNode<?, ?, ?, ?> node;
    public final TariffTreeNodeHolder[] children;

    public TariffTreeNodeHolder(final long treeNodeId, final int deep, final TariffTreeNode<?, ?, ?, ?> node, final TariffTreeNodeHolder[] children)
    {
        this.treeNodeId = treeNodeId;
        this.deep = deep;
        this.node = node;
        this.children = children != null ? children : new TariffTreeNodeHolder[0];
    }

    /**
     * Выполняет узел с его поддеревом.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int execute(final Long parentTreeNodeId, final AbstractTariffRequest<?> req, final TariffContext ctx,
            final TreeContext treeContext, final ThreadContext workerContext)
    {
        return ((TariffTreeNode)node).execute(treeNodeId, parentTreeNodeId, req, this, ctx, treeContext, workerContext);
    }

    /**
     * Добавляет в result этот узел и узлы поддерева, узел которых - экземпляр одного из classes
     * (пустой набор - все узлы).
     */
    public void getNodeList(final List<TariffTreeNodeHolder> result, final Set<Class<?>> classes)
    {
        if (classes.isEmpty() || classes.stream().anyMatch(clazz -> clazz.isInstance(node)))
        {
            result.add(this);
        }

        for (TariffTreeNodeHolder child : children)
        {
            child.getNodeList(result, classes);
        }
    }

    @Override
    public String toString()
    {
        return "TariffTreeNodeHolder [treeNodeId=" + treeNodeId + ", deep=" + deep + ", node=" + node + "]";
    }
}
