package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.kernel.contract.object.client.ContractObjectEditor;

/**
 * Раздел "Объекты договора" карточки договора: список объектов и редактор объекта.
 * Команды панели инструментов (новый, копия, правка, удаление) передаются редактору объектов.
 */
public class ContractSubPanel_Objects
    extends ContractSubPanel
{
    private ContractObjectEditor objectEditor = new ContractObjectEditor();

    public ContractSubPanel_Objects()
    {
        objectEditor.build();

        setLayout( new GridBagLayout() );
        add( objectEditor, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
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
        objectEditor.init( module, 0 );
        objectEditor.setContractId( getContractId() );
    }

    @Override
    public void setContractId( int contractId )
    {
        super.setContractId( contractId );
        objectEditor.setContractId( contractId );
    }

    @Override
    public void setData()
    {
        objectEditor.setData();
    }

    @Override
    public void newItem()
    {
        objectEditor.newItem();
    }

    @Override
    public void copyItem()
    {
        objectEditor.copyItem();
    }

    @Override
    public void editItem()
    {
        objectEditor.editItem();
    }

    @Override
    public void deleteItem()
    {
        objectEditor.deleteItem();
    }
}
