package ru.seltevo.bgbilling.client.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternSelectedDialog;

/**
 * Новый договор: выбор шаблона в диалоге, созданный договор открывается в карточке.
 */
public class ActionNewContract
    extends AbstractAction
{
    public ActionNewContract()
    {
        super( "Новый договор" );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        PatternSelectedDialog dialog = new PatternSelectedDialog( PatternSelectedDialog.MODE_NEW, 0 );
        dialog.setVisible( true );
        if( dialog.getId() > 0 )
        {
            ClientUtils.openContract( dialog.getId() );
        }
    }
}
