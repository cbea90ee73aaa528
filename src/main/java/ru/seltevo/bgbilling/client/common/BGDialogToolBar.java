package ru.seltevo.bgbilling.client.common;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель инструментов редактора: стандартные кнопки (добавить, изменить, удалить, ...)
 * и дополнительные кнопки; нажатие передается одному слушателю с командой кнопки.
 */
public class BGDialogToolBar
    extends JToolBar
{
    /**
     * Стандартные кнопки панели.
     */
    public enum ButtonData
    {
        NEW_ITEM( "newItem", "item_add", "Добавить" ),
        COPY_ITEM( "copyItem", "copy", "Копировать" ),
        EDIT_ITEM( "editItem", "item_edit", "Редактировать" ),
        DELETE_ITEM( "deleteItem", "item_delete", "Удалить" ),
        DELETE_ALL_ITEM( "deleteAllItem", "item_delete", "Удалить все" ),
        UP_ITEM( "upItem", "item_up", "Вверх" ),
        DOWN_ITEM( "downItem", "item_down", "Вниз" ),
        REFRESH( "refresh", "refresh", "Обновить" ),
        IMPORT( "import", null, "Импорт" ),
        EXPORT( "export", null, "Экспорт" ),
        SEPARATOR( "separator", null, null );

        private final String name;
        private final String icon;
        private final String toolTip;

        private ButtonData( String name, String icon, String toolTip )
        {
            this.name = name;
            this.icon = icon;
            this.toolTip = toolTip;
        }

        public String getName()
        {
            return name;
        }

        public String getIcon()
        {
            return icon;
        }

        public String getToolTip()
        {
            return toolTip;
        }

        /**
         * Кнопка по команде, null - если команда не стандартная.
         */
        public static ButtonData of( String name )
        {
            for( ButtonData data : values() )
            {
                if( data.name.equals( name ) )
                {
                    return data;
                }
            }
            return null;
        }
    }

    private final Map<String, JButton> buttons = new LinkedHashMap<String, JButton>();
    private ActionListener actionListener = null;
    private final ActionListener buttonListener = e -> {
        if( actionListener != null )
        {
            actionListener.actionPerformed( new ActionEvent( BGDialogToolBar.this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers() ) );
        }
    };

    public BGDialogToolBar()
    {
        setFloatable( false );
        setBorderPainted( false );
    }

    public BGDialogToolBar( int orientation )
    {
        this();
        setOrientation( orientation );
    }

    /**
     * Слушатель нажатий всех кнопок панели.
     */
    public void setActionListener( ActionListener actionListener )
    {
        this.actionListener = actionListener;
    }

    public ActionListener getActionListener()
    {
        return actionListener;
    }

    /**
     * Выполняет команду панели, как при нажатии её кнопки: событие передаётся слушателю панели.
     */
    public void actionPerformed( ActionEvent e )
    {
        buttonListener.actionPerformed( e );
    }

    /**
     * Подготавливает стандартные кнопки; отображаются те, что указаны в {@link #setToolBar(String[])}.
     */
    public void setDefaultButtons( ActionListener listener )
    {
        setActionListener( listener );
        for( ButtonData data : ButtonData.values() )
        {
            if( data != ButtonData.SEPARATOR && !buttons.containsKey( data.name ) )
            {
                addButton( data.name, data.icon, data.toolTip );
            }
        }
    }

    /**
     * Подготавливает и отображает указанные стандартные кнопки.
     */
    public void setDefaultButtons( ActionListener listener, ButtonData... data )
    {
        setDefaultButtons( listener );
        String[] names = new String[data.length];
        for( int i = 0; i < data.length; i++ )
        {
            names[i] = data[i].name;
        }
        setToolBar( names );
    }

    /**
     * Регистрирует кнопку (отображается после {@link #setToolBar(String[])}).
     */
    public JButton addButton( String command, String iconName, String toolTip )
    {
        JButton button = new JButton();
        if( iconName != null )
        {
            button.setIcon( ClientUtils.getIcon( iconName ) );
        }
        if( button.getIcon() == null || button.getIcon().getIconWidth() <= 0 )
        {
            button.setText( toolTip );
        }
        button.setToolTipText( toolTip );
        button.setActionCommand( command );
        button.setFocusable( false );
        button.addActionListener( buttonListener );
        buttons.put( command, button );
        return button;
    }

    /**
     * Добавляет на панель кнопку для действия.
     */
    public JButton addButton( Action action )
    {
        JButton button = new JButton( action );
        if( button.getIcon() != null )
        {
            button.setHideActionText( true );
        }
        if( action.getValue( Action.SHORT_DESCRIPTION ) == null )
        {
            button.setToolTipText( (String)action.getValue( Action.NAME ) );
        }
        button.setFocusable( false );
        add( button );
        return button;
    }

    public JButton getButton( String command )
    {
        return buttons.get( command );
    }

    public JButton getButton( ButtonData data )
    {
        return buttons.get( data.name );
    }

    /**
     * Отображает кнопки в указанном порядке ("separator" - разделитель).
     */
    public void setToolBar( String[] names )
    {
        removeAll();
        for( String name : names )
        {
            if( ButtonData.SEPARATOR.name.equals( name ) )
            {
                addSeparator();
                continue;
            }
            JButton button = buttons.get( name );
            if( button == null )
            {
                ButtonData data = ButtonData.of( name );
                button = data != null ? addButton( data.name, data.icon, data.toolTip ) : addButton( name, name, name );
            }
            add( button );
        }
        revalidate();
        repaint();
    }

    public void addHorisontalStrut()
    {
        add( getOrientation() == VERTICAL ? Box.createVerticalStrut( 10 ) : Box.createHorizontalStrut( 10 ) );
    }

    /**
     * Уменьшает отступы кнопок.
     */
    public void compact()
    {
        setMargin( new Insets( 0, 0, 0, 0 ) );
        for( java.awt.Component c : getComponents() )
        {
            if( c instanceof JButton )
            {
                JButton button = (JButton)c;
                button.setMargin( new Insets( 1, 1, 1, 1 ) );
                if( button.getIcon() != null && button.getIcon().getIconWidth() > 0 )
                {
                    Dimension size = new Dimension( button.getIcon().getIconWidth() + 8, button.getIcon().getIconHeight() + 8 );
                    button.setPreferredSize( size );
                    button.setMaximumSize( size );
                }
            }
        }
        revalidate();
    }
}
