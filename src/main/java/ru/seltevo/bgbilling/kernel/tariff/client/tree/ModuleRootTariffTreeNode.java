package ru.seltevo.bgbilling.kernel.tariff.client.tree;

/**
 * Корневой узел дерева тарифа модуля: получает код и название модуля при построении дерева.
 */
public interface ModuleRootTariffTreeNode
    extends TariffTreeNode
{
    public void setModuleId( int moduleId );

    public void setModuleTitle( String moduleTitle );
}
