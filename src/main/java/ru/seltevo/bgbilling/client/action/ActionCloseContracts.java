package ru.seltevo.bgbilling.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.common.client.TabbedClose;

/**
 * Закрытие нескольких вкладок главного окна: показывает список открытых вкладок,
 * отмеченные пользователем вкладки закрываются.
 */
public class ActionCloseContracts
    extends AbstractAction
{
    public ActionCloseContracts()
    {
        super( "Закрыть вкладки ..." );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        BGClientBase frame = BGClientBase.getFrame();
        if( frame == null )
        {
            return;
        }

        ContractTabbedPane pane = frame.getTabbedPane();
        if( pane == null || pane.getTabCount() == 0 )
        {
            return;
        }

        TabbedClose dialog = new TabbedClose();
        dialog.setTabsList( pane.getTabs() );
        // диалог модальный, управление вернется после OK/Отмена
        dialog.setVisible( true );

        for( Object tab : dialog.getTabsList() )
        {
            if( tab instanceof Component )
            {
                pane.removeTab( (Component)tab );
            }
        }
        dialog.dispose();
    }
}
