package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.kernel.tariff.client.ContractCommonTariff;
import ru.seltevo.bgbilling.kernel.tariff.client.ContractPersonalTariff;

/**
 * Раздел "Тарифные планы" карточки договора: тарифные планы договора и его персональные тарифы.
 */
public class ContractSubPanel_TariffPlan
    extends ContractSubPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();
    private ContractCommonTariff commonTariff = new ContractCommonTariff();
    private ContractPersonalTariff personalTariff = new ContractPersonalTariff();

    public ContractSubPanel_TariffPlan()
    {
        tabbedPane.add( "Тарифные планы", commonTariff );
        tabbedPane.add( "Персональные тарифы", personalTariff );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    public void setParentComponent( ContractEditor parent )
    {
        super.setParentComponent( parent );
        // вложенные панели берут контекст (и договор) у этой панели
        setContext( getKernelContext() );
    }

    @Override
    public void setData()
        throws Exception
    {
        commonTariff.performAction( "refresh" );
        personalTariff.performAction( "refresh" );
    }
}
