package ru.seltevo.bgbilling.kernel.tariff.server.bean;

/**
 * Запись узла дерева тарифа (таблица mtree_node) при копировании тарифного плана.
 */
public class TreeNode
{
    public int id;
    public int parentNodeId;
    public int pos;
    public String type;
    public String data;

    @Override
    public String toString()
    {
        return "TreeNode [id=" + id + ", parentNodeId=" + parentNodeId + ", type=" + type + ", pos=" + pos + "]";
    }
}
