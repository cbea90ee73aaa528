package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.ContractCommonTariff;
import ru.seltevo.bgbilling.kernel.tariff.client.ContractPersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;

/**
 * Раздел "Тарифные планы" карточки договора: тарифные планы договора, его персональные тарифы и тарифные опции.
 */
public class ContractSubPanel_TariffPlan
    extends ContractSubPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();
    private ContractCommonTariff commonTariff = new ContractCommonTariff();
    private ContractPersonalTariff personalTariff = new ContractPersonalTariff();
    private ContractTariffOptionEditor tariffOption = new ContractTariffOptionEditor();

    public ContractSubPanel_TariffPlan()
    {
        tabbedPane.add( "Тарифные планы", commonTariff );
        tabbedPane.add( "Персональные тарифы", personalTariff );
        tabbedPane.add( "Тарифные опции", tariffOption );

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
        tariffOption.performAction( "refresh" );
    }

    @Override
    public void newItem()
    {
        getSelectedPanel().performAction( "new" );
    }

    @Override
    public void editItem()
    {
        getSelectedPanel().performAction( "edit" );
    }

    @Override
    public void deleteItem()
    {
        getSelectedPanel().performAction( "delete" );
    }

    private BGUPanel getSelectedPanel()
    {
        return (BGUPanel)tabbedPane.getSelectedComponent();
    }
}
