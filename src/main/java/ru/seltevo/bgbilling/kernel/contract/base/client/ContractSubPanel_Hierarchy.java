package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.kernel.contract.hierarchy.client.HierarchyPanel;

/**
 * Раздел "Иерархия договоров" карточки договора: супердоговор и субдоговоры.
 */
public class ContractSubPanel_Hierarchy
    extends ContractSubPanel
{
    private static final String HIERARCHY_MODULE = "contract.hierarchy";

    private HierarchyPanel hierarchyPanel = new HierarchyPanel();

    public ContractSubPanel_Hierarchy()
    {
        setLayout( new GridBagLayout() );
        add( hierarchyPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    public void setParentComponent( ContractEditor parent )
    {
        super.setParentComponent( parent );
        // вложенные панели берут контекст (и договор) у этой панели
        setContext( getKernelContext() );
    }

    @Override
    public void init( String module, int moduleId )
    {
        super.init( module, moduleId );
        hierarchyPanel.setContractId( getContractId() );
        hierarchyPanel.init( HIERARCHY_MODULE, 0 );
    }

    @Override
    public void setContractId( int contractId )
    {
        super.setContractId( contractId );
        hierarchyPanel.setContractId( contractId );
    }

    @Override
    public void setData()
    {
        hierarchyPanel.setData();
    }
}
