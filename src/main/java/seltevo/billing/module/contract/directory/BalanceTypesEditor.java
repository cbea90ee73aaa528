package seltevo.billing.module.contract.directory;

import ru.seltevo.bgbilling.client.common.BGPanelsTabPanel;

/**
 * Справочники типов платежей и типов расходов (деревья с группами).
 */
public class BalanceTypesEditor
    extends BGPanelsTabPanel
{
    public static final String TAB_ID = "balanceTypesEditor";

    public BalanceTypesEditor()
    {
        super( TAB_ID, "Типы платежей и расходов", "admin" );

        addPanel( "Типы платежей", new TreeTypesEditor( " Типы платежей ", 0 ) );
        addPanel( "Типы расходов", new TreeTypesEditor( " Типы расходов ", 1 ) );
    }
}
