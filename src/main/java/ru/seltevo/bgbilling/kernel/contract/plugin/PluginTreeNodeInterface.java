package ru.seltevo.bgbilling.kernel.contract.plugin;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * A tree node contributed by a plugin; both methods are called with the contract on which the tree
 * was opened.
 */
public interface PluginTreeNodeInterface
{
    /**
     * Возвращает строку заголовка для узла
     *
     * @param contractId ID контракта на котором открылось дерево
     * @return заголовок узла
     * @throws Exception
     */
    public String getTitle( ServerContext context, int contractId )
        throws Exception;

    /**
     * Возвращает строку значения для узла
     *
     * @param contractId ID контракта на котором открылось дерево
     * @return значение узла
     * @throws Exception
     */
    public String getValue( ServerContext context, int contractId )
        throws Exception;
}
