/*
 * Returns one contract pattern's settings as attributes of a pattern element, plus its parameter
 * data and the services attached to it. The name pattern text is found through BGGeneratorDao by
 * the pattern's name pattern id. When only_title_pattern is set, the action stops after writing
 * just that text. Otherwise the pattern's fields, the module services from treeServices, the
 * imported XML data and the pattern service rows are added, all only when the pattern exists.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.common.Utils;

public class ActionGetPatternInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int patternId = getIntParameter( "pid", -1 );

        // pid 0 passes this check; only negative or missing values are rejected.
        if( patternId < 0 ) throw new BGIllegalArgumentException();

        int onlyUsing = getIntParameter( "onlyUsing", 0 );

        // Создаем документ данных
        Element patternEl = createElement( rootNode, ("pattern") );

        ContractPatternDao contractPatternDao = new ContractPatternDao( con );
        ContractPattern pattern = contractPatternDao.getPattern( patternId );

        // A missing pattern gives id -1. When no generator is found for the id, the name pattern
        // is an empty string.
        int namePatternId = pattern != null ? pattern.getNamePatternId() : -1;
        String namePattern = new BGGeneratorDao( con ).opt( namePatternId )
            .map( generator -> generator.getPattern() )
            .orElse( "" );

        // Если нам интересует только заголовок паттерна, то на этом заканчиваем и сразу отдаем ответ клиенту
        if( getBooleanParameter( "only_title_pattern", false ) )
        {
            // An unknown pattern leaves the pattern element without attributes in this mode as
            // well.
            if( pattern != null )
            {
                patternEl.setAttribute( "name_pattern", namePattern );
            }
            return;
        }

            // With no pattern found, the response holds an empty pattern element.
            if( pattern != null )
            {
                patternEl.setAttribute( "title", pattern.getTitle() );
                // The close sum is written with up to two decimals and no grouping, so 1234.5
                // stays 1234.5 and 10 stays 10.
                patternEl.setAttribute( "limit", new DecimalFormat( "####.##" ).format( pattern.getClosesumma() ) );
                patternEl.setAttribute( "limitMode", pattern.getLimitMode() );
                patternEl.setAttribute( "tariff", Utils.toString( pattern.getTariffPlanList() ) );
                patternEl.setAttribute( "groups", String.valueOf( pattern.getGroups() ) );
                patternEl.setAttribute( "mode", String.valueOf( pattern.getMode() ) );
                patternEl.setAttribute( "pgid", String.valueOf( pattern.getParamsGroupId() ) );
                patternEl.setAttribute( "face", String.valueOf( pattern.getFc() ) );
                patternEl.setAttribute( "dtl", String.valueOf( pattern.getDaysToLive() ) );
                patternEl.setAttribute( "tariff_group", Utils.toString( pattern.getTariffGroupList() ) );
                patternEl.setAttribute( "script", Utils.toString( pattern.getScriptList() ) );
                patternEl.setAttribute( "name_pattern", namePattern );
                patternEl.setAttribute( "name_pattern_id", String.valueOf( pattern.getNamePatternId() ) );
                patternEl.setAttribute( "title_pattern_id", String.valueOf( pattern.getPatternId() ) );
                patternEl.setAttribute( "status", String.valueOf( pattern.getStatus() ) );
                patternEl.setAttribute( "domainId", String.valueOf( pattern.getDomainId() ) );
                // Добавим услуги для модуля
                treeServices( mid, onlyUsing );

                // Добавим информацию о параметрах
                if( pattern.getData() != null )
                {
                    // The root of the pattern's stored XML is deep-copied into the response
                    // document with importNode, since a node from another document cannot be
                    // appended directly.
                    patternEl.appendChild( patternEl.getOwnerDocument().importNode(
                            pattern.getData().getDocumentElement(),
                            true
                    ) );
                }

                // Добавим информацию об услуге паттерне
                Statement st = con.createStatement();
                // The pattern id is an int concatenated into the SQL. Each row gives a service id
                // and the module that service belongs to.
                ResultSet rs = st.executeQuery(
                        "SELECT service.mid, service.id"
                        + " FROM contract_pattern_services AS ps"
                        + " INNER JOIN service ON service.id = ps.sid"
                        + " WHERE ps.pid=" + pattern.getId()
                );

                while( rs.next() )
                {
                    // Each row gets its own services element holding one addServices/item, so a
                    // module with several services appears once per service.
                    Element services = createElement( patternEl, "services" );
                    services.setAttribute( "mid", String.valueOf( rs.getInt( 1 ) ) );
                    Element addServices = createElement( services, "addServices" );
                    Element item = createElement( addServices, "item" );
                    item.setAttribute( "sid", String.valueOf( rs.getInt( 2 ) ) );
                }

            }
    }
}
