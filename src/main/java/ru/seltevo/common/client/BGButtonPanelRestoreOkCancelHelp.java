package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * Панель кнопок "Сбросить", "OK", "Отмена", "Помощь" (команды "reset", "ok", "cancel", "help").
 */
public class BGButtonPanelRestoreOkCancelHelp
    extends BGButtonPanel
{
    public BGButtonPanelRestoreOkCancelHelp()
    {
        super( RESET, GLUE, OK, CANCEL, HELP );
    }

    public JButton getButtonOK()
    {
        return getButton( OK );
    }
}
