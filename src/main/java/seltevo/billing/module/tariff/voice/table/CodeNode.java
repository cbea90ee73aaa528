package seltevo.billing.module.tariff.voice.table;

import ru.seltevo.bgbilling.client.common.table.tree.TreeNode;

/**
 * Узел дерева географических кодов: префикс (код), направление, уровни начала и окончания.
 */
public class CodeNode extends TreeNode<CodeNode> {
    public String prefix;
    public String dest;
    public int destId;
    public int levelStart;
    public int levelEnd;

    /**
     * Самый глубокий узел поддерева, префикс которого - начало text (узлы с пустым префиксом
     * подходят всегда); null, если не подходит и этот узел.
     */
    public CodeNode findParentNode(String text) {
        if (text == null || (prefix != null && !text.startsWith(prefix))) {
            return null;
        }
        if (child != null) {
            for (CodeNode node : child) {
                CodeNode found = node.findParentNode(text);
                if (found != null) {
                    return found;
                }
            }
        }
        return this;
    }

    /**
     * Убирает узел (с поддеревом) из родителя.
     */
    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    @Override
    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return toString();
            case 1:
                return parent == null || prefix == null || prefix.length() == 0 ? null : levelStart;
            case 2:
                return parent == null || prefix == null || prefix.length() == 0 ? null : levelEnd;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        String p = prefix != null ? prefix : "";
        String d = dest != null ? dest : "";
        return p.length() > 0 && d.length() > 0 ? p + " " + d : p + d;
    }
}
