package seltevo.billing.module.tariff.voice.table;

import java.util.List;

import ru.seltevo.bgbilling.client.common.table.tree.AbstractTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;

/**
 * Модель дерева-таблицы географических кодов: код с направлением, уровни начала и окончания.
 * Корень модели - пустой узел, его единственный дочерний узел - корень дерева кодов.
 */
public class CodeModel extends AbstractTreeTableModel<CodeNode> implements TreeTableModel {

    protected static String[] cNames = {"Код", "Уровень начала", "Уровень окончания"};
    protected static Class<?>[] cTypes = {TreeTableModel.class, Integer.class, Integer.class};

    public CodeModel() {
        super(new CodeNode());
        getRoot().prefix = "";
        getRoot().loaded = true;
    }

    public int getColumnCount() {
        return cNames.length;
    }

    public String getColumnName(int column) {
        return cNames[column];
    }

    public Class<?> getColumnClass(int column) {
        return cTypes[column];
    }

    /**
     * Перестраивает дерево по дереву кодов (корень - код с пустым префиксом).
     */
    public void load(GeographicCode code) {
        CodeNode root = new CodeNode();
        root.prefix = "";
        root.loaded = true;
        root.folder = true;
        this.root = root;

        if (code != null) {
            CodeNode node = build(code);
            node.folder = true;
            root.addChild(node);
        }
        fireTreeStructureChanged(root);
    }

    private CodeNode build(GeographicCode code) {
        CodeNode node = new CodeNode();
        node.prefix = code.getCode() != null ? code.getCode() : "";
        node.dest = code.getDestination();
        node.destId = code.getDestinationId();
        node.levelStart = code.getStartLevel();
        node.levelEnd = code.getEndLevel();
        node.loaded = true;

        List<GeographicCode> children = code.getChildren();
        if (children != null) {
            node.folder = true;
            for (GeographicCode child : children) {
                node.addChild(build(child));
            }
        }
        return node;
    }
}
