/*
 * Base class for a tariff tree node. It builds a fingerprint from its class, id and parameters,
 * and equality and hashing rest on that fingerprint. execute calls the subclass's executeImpl and
 * runs the holder's children only when that returns RESULT_OK. postExecute then always runs, and
 * its return value becomes the node's result.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

public abstract class TariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext, T extends TreeContext, W extends ThreadContext>
    extends BGLogger
{
    /**
     * Only RESULT_OK lets execute descend into the children; any other value skips them but still
     * reaches postExecute.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;

    protected final String fingerprint;

    protected final int id;

    private static final Comparator<Map.Entry<String, String>> fingerprintComparator = new Comparator<Map.Entry<String, String>>()
    {
        @Override
        public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2)
        {
            return o1.getKey().compareTo(o2.getKey());
        }
    };

    /**
     * The fingerprint is the class name, a colon and the id, then each parameter as "
     * {key}=[value];" in key order. Sorting makes it independent of map iteration order: class X,
     * id 7 and params b=2, a=1 give "X:7 {a}=[1]; {b}=[2];".
     */
    public TariffTreeNode(final int id, final ParameterMap parameterMap)
    {
        this.id = id;

        final StringBuilder result = new StringBuilder(100);
        result.append(getClass().getName()).append(':').append(id);

        List<Map.Entry<String, String>> entryList = new ArrayList<>(parameterMap.entrySet());
        Collections.sort(entryList, fingerprintComparator);

        int size = entryList.size();
        for (int i = 0; i < size; i++)
        {
            Map.Entry<String, String> entry = entryList.get(i);
            result.append(" {").append(entry.getKey()).append("}=[").append(entry.getValue()).append("];");
        }

        fingerprint = result.toString();
    }

    /**
     * Get Hash Code for this class
     */
    @Override
    public int hashCode()
    {
        return fingerprint.hashCode();
    }

    /**
     * Two nodes of the same class with the same id and parameters are equal even when they are
     * different instances, which matches hashCode since both use the fingerprint.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TariffTreeNode<?, ?, ?, ?> other = (TariffTreeNode<?, ?, ?, ?>) obj;
        if (!fingerprint.equals(other.fingerprint))
            return false;
        return true;
    }

    /**
     * Runs each child holder in array order, passing treeNodeId unchanged. A null children array
     * does nothing, and the children's results are not collected.
     */
    public void executeChildren(final Long treeNodeId, final AbstractTariffRequest<?> req,
            final TariffTreeNodeHolder holder, final C ctx, final T treeContext, final W workerContext)
    {
        TariffTreeNodeHolder[] children = holder.children;
        if (children != null)
        {
            int size = children.length;
            for (int i = 0; i < size; i++)
            {
                children[i].execute(treeNodeId, req, ctx, treeContext, workerContext);
            }
        }
    }

    public int execute(final Long treeNodeId, final Long parentTreeNodeId, final R req,
            final TariffTreeNodeHolder holder, final C ctx, final T treeContext, final W workerContext)
    {
        int result = executeImpl(treeNodeId, parentTreeNodeId, req, ctx, treeContext, workerContext);

        if (result == RESULT_OK)
        {
            executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);
        }

        return postExecute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result);
    }

    public int postExecute(final Long treeNodeId, final Long parentTreeNodeId, final R req,
            final TariffTreeNodeHolder holder, final C context, final T treeContext, final W workerContext,
            final int executeResult)
    {
        return postExecuteImpl(treeNodeId, parentTreeNodeId, req, context, treeContext, workerContext, executeResult);
    }

    protected abstract int executeImpl(final Long treeNodeId, final Long parentTreeNodeId, final R req,
            final C context, final T treeContext, final W workerContext);

    /**
     * The default keeps the execute result unchanged. Overriding it changes what execute returns
     * after any children have run.
     */
    protected int postExecuteImpl(final Long treeNodeId, final Long parentTreeNodeId, final R req, final C context,
            final T treeContext, W workerContext, final int executeResult)
    {
        return executeResult;
    }

    /**
     * Метод перевода длительности/объемного трафика в секунды/байты по
     * единице учета
     */
    protected final long getServiceAmount(final int type, final long col)
    {
        // Multiplies col by the factor for its type: 5 by 60, 6 by 3600, 1 by 1024, 2 by 1024², 3
        // by 1024³. Types 0 and 4 return col itself and any other type returns 0. For example,
        // type 2 with col 3 gives 3145728. There is no overflow check, so type 3 wraps once col
        // reaches 2^33.
        long divisor;
        switch (type)
        {
            case 5:
            {
                divisor = 60L * col;
                break;
            }
            case 6:
            {
                divisor = 3600L * col;
                break;
            }
            case 1:
            {
                divisor = 1024L * col;
                break;
            }
            case 2:
            {
                divisor = 1024L * 1024L * col;
                break;
            }
            case 3:
            {
                divisor = 1024L * 1024L * 1024L * col;
                break;
            }
            case 0:
            case 4:
            {
                divisor = col;
                break;
            }
            default:
            {
                divisor = 0;
            }
        }
        return divisor;
    }

    /**
     * Returns a new default metadata object on each call.
     */
    public TariffTreeNodeMetaData getMetaData()
    {
        return new TariffTreeNodeMetaData();
    }
}
