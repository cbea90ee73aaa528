package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;

/**
 * Узел дерева тарифа старого образца (создаётся конструктором без аргументов по типу узла из
 * конфигурации модуля).
 */
public interface TariffTreeNode
{
    /**
     * @param data данные узла
     * @param deep глубина узла
     * @param nodeId код узла
     */
    public void init(String data, int deep, int nodeId);

    public int getId();

    public Vector<TariffTreeNode> getChilds();

    /**
     * Забирает из nodes (дочерние узлы по коду родителя) свои дочерние узлы и загружает их.
     */
    public void loadChilds(TariffTreeNode parent, HashMap<Integer, Vector<TariffTreeNode>> nodes);

    public void processRequest(TariffRequest request);
}
