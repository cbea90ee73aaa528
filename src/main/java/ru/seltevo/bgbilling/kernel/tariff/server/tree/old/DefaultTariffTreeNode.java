/*
 * Base tariff tree node that stores its depth, id, raw data string and an ordered list of
 * children, and passes requests down the tree. loadChilds links the tree from a map of parent id
 * to child lists and sets the parent. It must run before processRequest or processForMirrorNode,
 * which read _childs and _parent. Subclasses read their settings through getDataInHash and convert
 * counts to base units with getServiceAmount.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import seltevo.billing.server.tariff.TariffTreeNode;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class DefaultTariffTreeNode
        extends BGLogger
        implements TariffTreeNode {
    protected TariffTreeNode _parent = null;
    protected int _deep = -1;
    protected int _nodeId = -1;
    protected String _data;
    protected Vector<TariffTreeNode> _childs;

    public DefaultTariffTreeNode() {
    }

    public void init(String data, int deep, int nodeId) {
        _deep = deep;
        _data = data;
        _nodeId = nodeId;
    }

    public final Vector<TariffTreeNode> getChilds() {
        if (_childs == null) {
            // Created on first use, so callers never get null even for a leaf.
            _childs = new Vector();
        }
        return _childs;
    }

    public int getId() {
        return _nodeId;
    }

    public final void loadChilds(TariffTreeNode parent,
                                 HashMap<Integer, Vector<TariffTreeNode>> nodes) {
        _parent = parent;
        // Removing the entry takes each id's child list out of the map. After loading from the
        // root, the map holds only lists whose parent id was never reached.
        _childs = nodes.remove(_nodeId);
        if (_childs != null) {
            int size = _childs.size();
            TariffTreeNode child = null;
            for (int i = 0; i < size; i++) {
                child = _childs.get(i);
                child.loadChilds(this,
                        nodes);
            }
        }
    }

    public void processRequest(TariffRequest request) {
        String action = (String) request.getRequestParam("action");
        // && binds tighter than ||, so children run either on a "reset" action or while the
        // request is not yet accepted.
        if (action != null && action.equals("reset")
                || !request.wasAccepted()) {
            processForChilds(request);
        }
    }

    protected final void processForChilds(TariffRequest request) {
        if (_childs != null) {
            int size = _childs.size();
            for (int i = 0; i < size; i++) {
                _childs.get(i).processRequest(request);
            }
        }
    }

    protected final void processForMirrorNode(TariffRequest request) {
        if (_parent != null) {
            Vector<TariffTreeNode> near = _parent.getChilds();
            int size = near.size();
            for (int i = 0; i < size; i++) {
                if (near.get(i) == this) {
                    // Forwards to the sibling at the mirrored position. For example, with 5
                    // siblings, index 1 maps to index 3, and the middle index 2 maps to this node
                    // itself.
                    near.get(size - i - 1).processRequest(request);
                    return;
                }
            }
        }
    }

    protected final Map<String, String> getDataInHash() {
        Map<String, String> result = new HashMap();

        // Data is "key&value" pairs split by "%". For example, "a&1%b&2" gives {a=1, b=2}. A pair
        // without exactly two tokens, such as "c" or "c&1&2", is dropped.
        StringTokenizer pairsSt = new StringTokenizer(_data, "%");
        while (pairsSt.hasMoreTokens()) {
            String pair = pairsSt.nextToken();
            StringTokenizer key_value = new StringTokenizer(pair, "&");
            if (key_value.countTokens() == 2) {
                result.put(key_value.nextToken(), key_value.nextToken());
            }
        }
        return result;
    }

    /**
     * Scales a count to the base unit of the given type. For example, type 1 with col 2 gives
     * 2048, type 5 with col 2 gives 120, and an unknown type gives 0. The math is done in long
     * because col is long.
     */
    protected final long getServiceAmount(int type, long col) {
        long divisor;
        switch (type) {
            case 0:
                divisor = col;
                break; //БОД или Сессия
            case 1:
                divisor = col * 1024;
                break; //КБайт
            case 2:
                divisor = col * 1024 * 1024;
                break; //МБайт
            case 3:
                divisor = col * 1024 * 1024 * 1024;
                break; //ГБайт
            case 4:
                divisor = col;
                break; //Попытка
            case 5:
                divisor = col * 60;
                break; //Мин.
            case 6:
                divisor = col * 60 * 60;
                break; //Час
            default:
                divisor = 0;
                break;
        }
        return divisor;
    }
}
