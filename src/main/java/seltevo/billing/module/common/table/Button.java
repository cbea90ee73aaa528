package seltevo.billing.module.common.table;

import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * Значение ячейки-кнопки таблицы: надпись, иконка и действие по нажатию.
 */
public class Button
{
    private String text;
    private Icon icon;
    private boolean enabled = true;
    private ActionListener actionListener;

    public Button( String text, ActionListener actionListener )
    {
        this.text = text;
        this.actionListener = actionListener;
    }

    public Button( String text, Icon icon, ActionListener actionListener )
    {
        this( text, actionListener );
        this.icon = icon;
    }

    public String getText()
    {
        return text;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public ActionListener getActionListener()
    {
        return actionListener;
    }

    @Override
    public String toString()
    {
        return text != null ? text : "";
    }
}
