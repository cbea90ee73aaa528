package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Контекст выполнения одного дерева в рамках контекста тарификации (TariffContext). Создаётся
 * деревом один раз на контекст тарификации.
 */
public class TreeContext
{
    protected final TariffModuleTree tariffModuleTree;

    public TreeContext(TariffModuleTree tariffModuleTree)
    {
        this.tariffModuleTree = tariffModuleTree;
    }

    public TariffModuleTree getTariffModuleTree()
    {
        return tariffModuleTree;
    }
}
