package seltevo.billing.module.tariff.voice.table;

import java.util.ArrayList;

import ru.seltevo.bgbilling.client.common.table.tree.TreeNode;

/**
 * Узел дерева карты зон: географический код, его направление и зона в карте.
 */
public class ZoneNode extends TreeNode<ZoneNode> {
    public String code;
    public String title;
    public String zone;
    public int zoneId;

    public ZoneNode() {
        // список дочерних узлов есть всегда: модель перебирает его у двух верхних уровней
        child = new ArrayList<ZoneNode>();
    }

    /**
     * Самый глубокий узел поддерева, код которого - префикс text (узлы с пустым кодом подходят
     * всегда); null, если не подходит и этот узел.
     */
    public ZoneNode findParentNode(String text) {
        if (text == null || (code != null && !text.startsWith(code))) {
            return null;
        }
        if (child != null) {
            for (ZoneNode node : child) {
                ZoneNode found = node.findParentNode(text);
                if (found != null) {
                    return found;
                }
            }
        }
        return this;
    }

    @Override
    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return toString();
            case 1:
                return zone;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        String c = code != null ? code : "";
        String t = title != null ? title : "";
        return c.length() > 0 && t.length() > 0 ? c + " " + t : c + t;
    }
}
