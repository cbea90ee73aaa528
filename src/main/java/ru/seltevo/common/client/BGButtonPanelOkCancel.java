package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * Панель кнопок "OK" и "Отмена" (команды "ok" и "cancel").
 */
public class BGButtonPanelOkCancel
    extends BGButtonPanel
{
    public BGButtonPanelOkCancel()
    {
        super( GLUE, OK, CANCEL );
    }

    public JButton getButtonOk()
    {
        return getButton( OK );
    }

    public JButton getButtonCancel()
    {
        return getButton( CANCEL );
    }
}
