package seltevo.billing.module.admin;

import ru.seltevo.bgbilling.client.common.BGPanelsTabPanel;
import ru.seltevo.bgbilling.kernel.admin.mail.client.MailLetterPanel;
import ru.seltevo.bgbilling.kernel.event.publish.client.MQEventPanel;
import ru.seltevo.bgbilling.kernel.event.publish.client.MQServerPanel;
import ru.seltevo.bgbilling.kernel.search.client.ContractSearchRules;
import ru.seltevo.bgbilling.kernel.table.client.TableConfigurationPanel;
import ru.seltevo.bgbilling.kernel.tariff.option.client.TariffOptionServiceConfig;

/**
 * Администрирование: публикация событий в MQ, шаблоны писем, таблицы, web-журналы, модули и
 * сервисы, правила поиска договоров, тарифные опции.
 */
public class AdministrationTabPanel
    extends BGPanelsTabPanel
{
    public static final String TAB_ID = "administration";

    public AdministrationTabPanel()
    {
        super( TAB_ID, "Администрирование", "admin" );

        addPanel( "Модули и сервисы", new EditorModuleAndService() );
        addPanel( "Публикация событий MQ", new MQEventPanel() );
        addPanel( "Серверы MQ", new MQServerPanel() );
        addPanel( "Шаблоны писем", new MailLetterPanel() );
        addPanel( "Таблицы", new TableConfigurationPanel() );
        addPanel( "Web-журналы", new WebLogViewer( getContext() ) );
        addPanel( "Правила поиска договоров", new ContractSearchRules() );
        addPanel( "Тарифные опции", new TariffOptionServiceConfig( getContext() ) );
    }
}
