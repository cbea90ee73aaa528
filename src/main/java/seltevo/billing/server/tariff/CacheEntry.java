package seltevo.billing.server.tariff;

/**
 * Запись кэша деревьев тарифов: дерево и время последнего обращения к нему. Дерево, к которому
 * не обращались дольше 10 минут, считается устаревшим.
 */
public class CacheEntry
{
    private static final long MAX_IDLE_TIME = 10 * 60 * 1000L;

    private final TariffModuleTree tree;
    private volatile long lastAccessTime;

    public CacheEntry(TariffModuleTree tree)
    {
        this.tree = tree;
        this.lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Дерево treeID модуля mid.
     */
    public boolean isCoincide(int treeID, int mid)
    {
        return tree.getTreeId() == treeID && tree.getMid() == mid;
    }

    /**
     * Дерево записи; отмечает обращение к нему.
     */
    public TariffModuleTree getTariffModuleTree()
    {
        lastAccessTime = System.currentTimeMillis();
        return tree;
    }

    public boolean isOld()
    {
        return System.currentTimeMillis() - lastAccessTime > MAX_IDLE_TIME;
    }
}
