package ru.seltevo.bgbilling.client.common;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель инструментов без перетаскивания; кнопки действий показываются иконками с подсказкой.
 */
public class BGToolBar
    extends JToolBar
{
    private boolean hideText = false;
    private boolean compact = false;

    public BGToolBar()
    {
        this( false, false );
    }

    /**
     * @param hideText не показывать подписи кнопок, у которых есть иконка
     */
    public BGToolBar( boolean hideText )
    {
        this( hideText, false );
    }

    /**
     * @param hideText не показывать подписи кнопок, у которых есть иконка
     * @param compact уменьшенные отступы кнопок
     */
    public BGToolBar( boolean hideText, boolean compact )
    {
        this( hideText, compact, false );
    }

    /**
     * @param hideText не показывать подписи кнопок, у которых есть иконка
     * @param compact уменьшенные отступы кнопок
     * @param floatable панель можно перетаскивать
     */
    public BGToolBar( boolean hideText, boolean compact, boolean floatable )
    {
        this.hideText = hideText;
        this.compact = compact;
        setFloatable( floatable );
        setRollover( true );
        setBorderPainted( false );
        if( compact )
        {
            setMargin( new Insets( 0, 0, 0, 0 ) );
        }
    }

    @Override
    protected JButton createActionComponent( Action a )
    {
        JButton button = super.createActionComponent( a );
        button.setFocusable( false );
        if( a != null && a.getValue( Action.SHORT_DESCRIPTION ) == null )
        {
            button.setToolTipText( (String)a.getValue( Action.NAME ) );
        }
        if( hideText && a != null && a.getValue( Action.SMALL_ICON ) != null )
        {
            button.setHideActionText( true );
        }
        else
        {
            button.setHideActionText( false );
        }
        if( compact )
        {
            button.setMargin( new Insets( 1, 1, 1, 1 ) );
        }
        return button;
    }
}
