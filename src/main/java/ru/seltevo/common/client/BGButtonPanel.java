package ru.seltevo.common.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель кнопок диалога. Кнопки задаются элементами {@link ButtonItem}, {@link #GLUE} - растяжка.
 * Нажатие любой кнопки передается слушателям панели с командой кнопки.
 */
public class BGButtonPanel
    extends JPanel
{
    public static final ButtonItem OK = new ButtonItem( "OK", "ok" );
    public static final ButtonItem CANCEL = new ButtonItem( "Отмена", "cancel" );
    public static final ButtonItem CLOSE = new ButtonItem( "Закрыть", "close" );
    public static final ButtonItem RESET = new ButtonItem( "Сбросить", "reset" );
    public static final ButtonItem HELP = new ButtonItem( "Помощь", "help" );
    public static final ButtonItem SELECTALL = new ButtonItem( "Выбрать все", "selectAll" );
    public static final ButtonItem CLEAR = new ButtonItem( "Очистить", "clear" );
    public static final ButtonItem PRINT_M = new ButtonItem( "Печать", "print" );
    public static final ButtonItem SAVE_M = new ButtonItem( "Сохранить", "save" );
    public static final ButtonItem EMAIL_M = new ButtonItem( "E-mail", "email" );
    public static final ButtonItem DO_M = new ButtonItem( "Выполнить", "do" );
    /** Растяжка между кнопками. */
    public static final ButtonItem GLUE = new ButtonItem( null, null );

    private final Map<String, JButton> buttons = new LinkedHashMap<String, JButton>();
    private final ActionListener buttonListener = e -> fireActionPerformed( e );

    public BGButtonPanel( ButtonItem... items )
    {
        setLayout( new BoxLayout( this, BoxLayout.LINE_AXIS ) );
        setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        boolean first = true;
        for( ButtonItem item : items )
        {
            if( item == null || item == GLUE || item.command == null )
            {
                add( Box.createHorizontalGlue() );
                continue;
            }
            if( !first )
            {
                add( Box.createHorizontalStrut( 5 ) );
            }
            first = false;
            JButton button = new JButton( item.title );
            if( item.icon != null )
            {
                button.setIcon( ClientUtils.getIcon( item.icon ) );
            }
            button.setActionCommand( item.command );
            button.addActionListener( buttonListener );
            buttons.put( item.command, button );
            add( button );
        }
    }

    public void addActionListener( ActionListener listener )
    {
        listenerList.add( ActionListener.class, listener );
    }

    public void removeActionListener( ActionListener listener )
    {
        listenerList.remove( ActionListener.class, listener );
    }

    protected void fireActionPerformed( ActionEvent e )
    {
        ActionEvent event = new ActionEvent( this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers() );
        for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
        {
            listener.actionPerformed( event );
        }
    }

    public JButton getButton( String command )
    {
        return buttons.get( command );
    }

    public JButton getButton( ButtonItem item )
    {
        return item != null ? buttons.get( item.command ) : null;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        for( JButton button : buttons.values() )
        {
            button.setEnabled( enabled );
        }
    }

    public void setEnabled( String command, boolean enabled )
    {
        JButton button = buttons.get( command );
        if( button != null )
        {
            button.setEnabled( enabled );
        }
    }

    /**
     * Описание кнопки: подпись, команда и необязательная иконка из /img.
     */
    public static class ButtonItem
    {
        public final String title;
        public final String command;
        public final String icon;

        public ButtonItem( String title, String command )
        {
            this( title, command, null );
        }

        public ButtonItem( String title, String command, String icon )
        {
            this.title = title;
            this.command = command;
            this.icon = icon;
        }

        public String getActionCommand()
        {
            return command;
        }

        public String getTitle()
        {
            return title;
        }
    }
}
