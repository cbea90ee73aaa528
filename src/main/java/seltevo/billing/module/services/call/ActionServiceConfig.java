package seltevo.billing.module.services.call;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.common.Utils;
import seltevo.billing.module.services.ServiceConfig;

/**
 * Пункт меню "Модули" для модуля (ActionMenuAndToolBar: пакет клиента модуля + ".ActionServiceConfig"):
 * открывает вкладку конфигурации модуля, вкладки которой заданы в ресурсах setup этого пакета.
 * Код модуля меню передаёт в значении "item.mid".
 */
public class ActionServiceConfig
    extends AbstractAction
{
    @Override
    public void actionPerformed( ActionEvent e )
    {
        int moduleId = Utils.parseInt( String.valueOf( getValue( "item.mid" ) ), 0 );
        BGClientBase.getFrame().getTabbedPane().addTab( new ServiceConfig( moduleId, getClass().getPackage().getName() + ".setup" ) );
    }
}
