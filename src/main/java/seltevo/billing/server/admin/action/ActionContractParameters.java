/*
 * Lists the contract parameters of one type for the admin table, together with the default read
 * and write access rules from the setup. Each parameter becomes a row under data. A fixed switch
 * turns its numeric type into a Russian display label, and its access flags are written as true or
 * false strings.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

/**
 * Список параметров договора.
 *
 */
public class ActionContractParameters extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // The code is converted by ContractParameterPrefType.getType before the query, so the list
        // is filtered by whatever type that code maps to. A missing type parameter uses code 0.
        int type = getIntParameter( "type", 0 );

        Element table = createElement( rootNode, "table" );

        // Правила доступа
        table.setAttribute( "groupDefaultRead", setup.get( "contract.parameter.rule.read.group" ) );
        // The four defaults split read and write rules by group and by user, and each is copied as
        // the raw setup text.
        table.setAttribute( "userDefaultRead", setup.get( "contract.parameter.rule.read.user" ) );
        table.setAttribute( "groupDefaultWrite", setup.get( "contract.parameter.rule.write.group" ) );
        table.setAttribute( "userDefaultWrite", setup.get( "contract.parameter.rule.write.user" ) );

        Element data = createElement( table, "data" );

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        List<ContractParameterPref> list = dao.getContractParameterPrefList( ContractParameterPrefType.getType( type ) );

        for( ContractParameterPref parameterPref : list )
        {
            String pt_text;
            // Type ids 1 to 11 map to labels such as text, address, e-mail, flag, date, list and
            // phone. For example, a parameter of type 9 is shown with the phone label. The row's
            // type attribute carries this label, not the id.
            switch( parameterPref.getType().getId() ) {
                case 1:
                    pt_text = "Текст";
                    break;
                case 2:
                    pt_text = "Адрес";
                    break;
                case 3:
                    pt_text = "E-mail";
                    break;
                case 4:
                    pt_text = "Обслуживание договора";
                    break;
                case 5:
                    pt_text = "Флаг";
                    break;
                case 6:
                    pt_text = "Дата";
                    break;
                case 7:
                    pt_text = "Список";
                    break;
                case 8:
                    pt_text = "Договор";
                    break;
                case 9:
                    pt_text = "Телефон";
                    break;
                case 10:
                    pt_text = "Разделитель";
                    break;
                case 11:
                    pt_text = "Мультисписок";
                    break;
                // Any id outside 1 to 11 is shown as ???, so a new parameter type needs its own
                // case here to get a label.
                default:
                    pt_text = "???";
                    break;
            }

            Element element = createElement( data, "row" );

            element.setAttribute( "id", String.valueOf( parameterPref.getId() ) );
            element.setAttribute( "type", pt_text );
            element.setAttribute( "title", parameterPref.getTitle() );
            // The flags pass through String.valueOf, so the client receives the literal text true
            // or false.
            element.setAttribute( "read", String.valueOf( parameterPref.isRead() ) );
            element.setAttribute( "write", String.valueOf( parameterPref.isWrite() ) );
            element.setAttribute( "history", String.valueOf( parameterPref.isHistory() ) );
            element.setAttribute( "alwaysVisible", String.valueOf( parameterPref.isAlwaysVisible() ) );
        }
    }
}
