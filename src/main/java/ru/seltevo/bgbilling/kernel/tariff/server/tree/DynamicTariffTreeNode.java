/*
 * Delegates to a node class created at runtime by name. The constructor asks DynamicClassManager
 * for an instance of the class named in "className", passing the same id and parameter map.
 * execute forwards every call to that instance. Without a class name, or when creation fails (the
 * failure is logged), execute returns 0.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class DynamicTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    /**
     * Constructor signature looked up on the runtime class; it must match the order of the
     * argument array passed alongside it.
     */
    private static final Class<?>[] types = { int.class, ParameterMap.class };

    private final String className;
    private final TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext> node;

    public DynamicTariffTreeNode(final int id, final ParameterMap parameterMap)
    {
        super(id, parameterMap);
        className = parameterMap.get("className", "");
        TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext> node = null;
        try {
            if (Utils.notBlankString(className)) {
                node = DynamicClassManager.getInstance().newInstance(TariffTreeNode.class, className, types, new Object[] { id, parameterMap });
            }
        }
        catch (BGException ex) {
            logError(ex);
        }
        this.node = node;
    }

    /**
     * execute is overridden directly, so the wrapped node receives the whole call including the
     * holder; this class's executeImpl throws if it is ever called.
     */
    @Override
    public int execute(final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req, final TariffTreeNodeHolder holder,
            final TariffContext ctx, final TreeContext treeContext, final ThreadContext workerContext)
    {
        if (node != null) {
            return node.execute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext);
        }
        return 0;
    }

    @Override
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext)
    {
        throw new UnsupportedOperationException();
    }
}
