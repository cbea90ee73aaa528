/*
 * Wraps the root node of one tariff tree for a module and runs requests through it. Each
 * TariffContext gets its own TreeContext, created on first use and kept in a weak map. The tree
 * itself serves as the lock for that map, and an entry disappears once its context is no longer
 * referenced. execute starts at the root, while getPath and getNodeList walk the node hierarchy.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.common.worker.ThreadContext;

public final class TariffModuleTree extends ReentrantLock {

    private final TariffTreeNodeHolder rootNode;

    private final int treeId;

    private final int moduleId;

    private final String module;

    /**
     * Starts at -1; this class never reads it, and other classes in the package can reach it.
     */
    long lmTimeAtInit;

    private final WeakHashMap<TariffContext, TreeContext> treeContextMap = new WeakHashMap<>();

    public TariffModuleTree(TariffTreeNodeHolder rootNode, int treeId, int moduleId, String module) {
        this.rootNode = rootNode;
        this.treeId = treeId;
        this.moduleId = moduleId;
        this.module = module;

        this.lmTimeAtInit = -1;
    }

    /**
     * Holding the lock makes lookup and insert a single step, so concurrent callers with the same
     * context share one TreeContext.
     */
    private TreeContext getTreeContext(TariffContext context) {
        lock();
        try {
            TreeContext result = treeContextMap.get(context);

            if (result == null) {
                treeContextMap.put(context, result = context.createTreeContext(this));
            }

            return result;
        } finally {
            unlock();
        }
    }

    private static final Long ZERO = 0L;
    /**
     * Runs from the root with zero as the first argument; without a root it records an error on
     * the request and returns 0.
     */
    public int execute(final AbstractTariffRequest<?> req, final TariffContext context) {
        if (rootNode != null) {
            return rootNode.execute(ZERO, req, context, getTreeContext(context), null);
        } else {
            req.addError("Root node for tariff not found!");
            return 0;
        }
    }

    public int execute(final AbstractTariffRequest<?> req, final TariffContext context, final ThreadContext workerContext) {
        if (rootNode != null) {
            return rootNode.execute(ZERO, req, context, getTreeContext(context), workerContext);
        } else {
            req.addError("Root node for tariff not found!");
            return 0;
        }
    }

    public List<TariffTreeNodeHolder> getPath(TariffTreeNodeHolder child) {
        List<TariffTreeNodeHolder> result = new ArrayList<TariffTreeNodeHolder>();
        getPath0(child, rootNode, result);
        // Reversing gives order from the root's child down to the node; an empty list means the
        // node is the root or was not found.
        Collections.reverse(result);
        return result;
    }

    /**
     * Depth-first search by treeNodeId. On the way back up, each ancestor's matching child is
     * appended, so the list runs from the found node up to the root but leaves the root out.
     */
    private boolean getPath0(TariffTreeNodeHolder find, TariffTreeNodeHolder parent, List<TariffTreeNodeHolder> path) {
        if (parent.treeNodeId.equals(find.treeNodeId)) {
            return true;
        }

        final int size = parent.children.length;
        for (int i = 0; i < size; i++) {
            if (getPath0(find, parent.children[i], path)) {
                path.add(parent.children[i]);
                return true;
            }
        }

        return false;
    }

    public int getTreeId() {
        return treeId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModule() {
        return module;
    }

    public TariffTreeNodeHolder getRootNode() {
        return rootNode;
    }

    public void getNodeList(List<TariffTreeNodeHolder> result, Class<?>... classes) {
        Set<Class<?>> classSet = new HashSet<>(Arrays.asList(classes));
        rootNode.getNodeList(result, classSet);
    }
}
