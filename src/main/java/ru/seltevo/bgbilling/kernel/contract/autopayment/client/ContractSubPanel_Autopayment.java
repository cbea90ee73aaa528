package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

/**
 * Раздел "Автоплатеж" карточки договора: состояние автоплатежа договора и история его изменения.
 */
public class ContractSubPanel_Autopayment
    extends ContractSubPanel
{
    private ContractAutopaymentPanel autopaymentPanel = new ContractAutopaymentPanel();

    public ContractSubPanel_Autopayment()
    {
        setLayout( new GridBagLayout() );
    }

    @Override
    public void setParentComponent( ContractEditor parent )
    {
        super.setParentComponent( parent );
        // вложенная панель берет контекст (и договор) у этой панели, поэтому добавляется после него
        setContext( getKernelContext() );
        add( autopaymentPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( Box.createGlue(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    public void setData()
    {
        autopaymentPanel.refresh();
    }
}
