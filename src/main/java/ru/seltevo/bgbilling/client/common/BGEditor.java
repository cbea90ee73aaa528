package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.action.DelegateAction;

/**
 * Редактор из нескольких форм (карточек). Форма по умолчанию (обычно "table") - режим просмотра,
 * любая другая форма - режим редактирования (свойство "edit"); скрытый редактор, показанный формой,
 * в режиме редактирования до её закрытия. Показ формы сообщает свойство "show" (имя формы).
 * <p>
 * Формы получают от редактора действия "open" (показать форму, вызвавшую действие) и "close"
 * (вернуться к форме по умолчанию). Выполнение действий форм "ok" и "delete" передается
 * слушателям {@link #addActionListener(String, ActionListener)}. Форма с собственными "ok" или "close"
 * получает от редактора кнопки этих действий (и действий "left.*").
 */
public class BGEditor<T>
    extends BGUPanel
{
    private final CardLayout cardLayout = new CardLayout();
    private final Map<String, JComponent> forms = new LinkedHashMap<String, JComponent>();
    private final Map<String, List<ActionListener>> listeners = new HashMap<String, List<ActionListener>>();
    private final ActionMap formsParentMap = new ActionMap();

    private String defaultName;
    private String currentName = null;
    private boolean edit = false;
    private boolean hideOnClose = false;

    public BGEditor()
    {
        this( null );
    }

    /**
     * @param defaultName имя формы по умолчанию (если null - первая добавленная форма)
     */
    public BGEditor( String defaultName )
    {
        super();
        this.defaultName = defaultName;
        setLayout( cardLayout );

        formsParentMap.put( "open", new AbstractAction( "open" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                Component form = findForm( e.getSource() );
                if( form != null )
                {
                    show( form.getName() );
                }
            }
        } );
        formsParentMap.put( CLOSE, new AbstractAction( "Закрыть" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                showDefault();
                if( hideOnClose )
                {
                    hideOnClose = false;
                    setVisible( false );
                    setEdit( false );
                }
            }
        } );
        getActionMap().put( CLOSE, formsParentMap.get( CLOSE ) );
    }

    @Override
    protected void jbInit()
    {
    }

    public JComponent addForm( JComponent component )
    {
        return addForm( component, component.getName() );
    }

    public JComponent addForm( JComponent component, Object constraints )
    {
        String name = constraints != null ? constraints.toString() : component.getName();
        if( name == null )
        {
            name = "form" + forms.size();
        }
        component.setName( name );
        // форму собирает редактор (ниже), а не её добавление в контейнер
        component.putClientProperty( BGEditor.class, Boolean.TRUE );
        ActionMap actionMap = component.getActionMap();
        if( actionMap.getParent() == null )
        {
            actionMap.setParent( formsParentMap );
        }
        forms.put( name, component );
        add( component, name );
        // действия формы нужны до её первого показа
        buildForm( component );
        JComponent buttons = buttons( component );
        if( buttons != null )
        {
            // форма с кнопками редактора лежит в карточке вместе с ними
            JPanel card = new JPanel( new BorderLayout() );
            card.setName( name );
            remove( component );
            // CardLayout скрыл форму при добавлении; теперь видимость задает карточка
            component.setVisible( true );
            card.add( component, BorderLayout.CENTER );
            card.add( buttons, BorderLayout.SOUTH );
            add( card, name );
        }

        if( defaultName == null )
        {
            defaultName = name;
        }
        if( currentName == null && name.equals( defaultName ) )
        {
            currentName = name;
            cardLayout.show( this, name );
        }
        return component;
    }

    /**
     * Действие, которого нет у самого редактора, выполняет прежде всего показанная форма.
     */
    @Override
    public boolean performAction( Object source, String action, String command )
    {
        JComponent form = getCurrentForm();
        if( getActionMap().get( action ) == null && form instanceof AbstractBGUPanel
            && ((AbstractBGUPanel<?, ?>)form).performAction( source, action, command ) )
        {
            return true;
        }
        return super.performAction( source, action, command );
    }

    public JComponent getForm( String name )
    {
        return forms.get( name );
    }

    public JComponent getCurrentForm()
    {
        return currentName != null ? forms.get( currentName ) : null;
    }

    public String getCurrentFormName()
    {
        return currentName;
    }

    public String getDefaultName()
    {
        return defaultName;
    }

    /**
     * Показать форму с именем name.
     */
    public void show( String name )
    {
        JComponent form = forms.get( name );
        if( form == null )
        {
            return;
        }
        buildForm( form );
        // скрытый редактор показывается формой и скрывается при её закрытии
        if( !isVisible() )
        {
            hideOnClose = true;
            setVisible( true );
        }
        String old = currentName;
        currentName = name;
        cardLayout.show( this, name );
        // редактор, открытый формой, в режиме редактирования до её закрытия
        setEdit( hideOnClose || !name.equals( defaultName ) );
        firePropertyChange( "show", old, name );
        form.requestFocusInWindow();
    }

    public void showDefault()
    {
        if( defaultName != null )
        {
            show( defaultName );
        }
    }

    /**
     * Редактор находится в режиме редактирования (показана не форма по умолчанию).
     */
    public boolean isEdit()
    {
        return edit;
    }

    protected void setEdit( boolean edit )
    {
        boolean old = this.edit;
        this.edit = edit;
        firePropertyChange( "edit", old, edit );
    }

    /**
     * Слушатель выполнения действия command ("ok", "delete") любой из форм.
     */
    public void addActionListener( String command, ActionListener listener )
    {
        listeners.computeIfAbsent( command, k -> new ArrayList<ActionListener>() ).add( listener );
        for( JComponent form : forms.values() )
        {
            wrapAction( form, command );
        }
    }

    /**
     * Слушатель действий "ok" и "delete" форм.
     */
    public void addActionListener( ActionListener listener )
    {
        addActionListener( OK, listener );
        addActionListener( DELETE, listener );
    }

    public void removeActionListener( String command, ActionListener listener )
    {
        List<ActionListener> list = listeners.get( command );
        if( list != null )
        {
            list.remove( listener );
        }
    }

    protected void fireAction( ActionEvent e, String command )
    {
        List<ActionListener> list = listeners.get( command );
        if( list != null )
        {
            ActionEvent event = new ActionEvent( e.getSource(), e.getID(), command, e.getWhen(), e.getModifiers() );
            for( ActionListener listener : new ArrayList<ActionListener>( list ) )
            {
                listener.actionPerformed( event );
            }
        }
    }

    private void buildForm( JComponent form )
    {
        if( form instanceof BGUPanel )
        {
            ((BGUPanel)form).build();
        }
        for( String command : listeners.keySet() )
        {
            wrapAction( form, command );
        }
    }

    private void wrapAction( JComponent form, final String command )
    {
        ActionMap actionMap = form.getActionMap();
        Action action = actionMap.get( command );
        if( action == null || action instanceof EditorDelegateAction || form.getActionMap().getParent() == null )
        {
            return;
        }
        // оборачиваем только собственные действия формы, не действия редактора
        boolean own = false;
        Object[] keys = actionMap.keys();
        if( keys != null )
        {
            for( Object key : keys )
            {
                if( command.equals( key ) )
                {
                    own = true;
                    break;
                }
            }
        }
        if( own )
        {
            actionMap.put( command, new EditorDelegateAction( this, action, command ) );
        }
    }

    /**
     * Кнопки формы: её действия "left.*" слева, "ok", "ok.*" и "close" справа;
     * null, если у формы нет собственных "ok" и "close".
     */
    private JComponent buttons( final JComponent form )
    {
        JPanel left = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        Object[] keys = form.getActionMap().keys();
        List<String> own = new ArrayList<String>();
        for( Object key : keys != null ? keys : new Object[0] )
        {
            own.add( String.valueOf( key ) );
        }
        Collections.sort( own );
        if( !own.contains( OK ) && !own.contains( CLOSE ) )
        {
            return null;
        }
        for( String key : own )
        {
            if( key.startsWith( "left." ) )
            {
                left.add( button( form, key ) );
            }
            else if( key.equals( OK ) || key.startsWith( OK + "." ) )
            {
                right.add( button( form, key ) );
            }
        }
        right.add( button( form, CLOSE ) );
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( left, BorderLayout.WEST );
        panel.add( right, BorderLayout.EAST );
        return panel;
    }

    /**
     * Кнопка действия key формы: выполняет действие, которое в момент нажатия лежит в ActionMap формы
     * (с обёрткой слушателей редактора), название и доступность берёт у него же.
     */
    private JButton button( final JComponent form, final String key )
    {
        return new JButton( new DelegateAction( form.getActionMap().get( key ) )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                form.getActionMap().get( key ).actionPerformed( new ActionEvent( form, e.getID(), key ) );
            }
        } );
    }

    private Component findForm( Object source )
    {
        Component c = source instanceof Component ? (Component)source : null;
        if( c == null && source instanceof Action )
        {
            for( JComponent form : forms.values() )
            {
                Object[] keys = form.getActionMap().keys();
                if( keys != null )
                {
                    for( Object key : keys )
                    {
                        if( source.equals( form.getActionMap().get( key ) ) )
                        {
                            return form;
                        }
                    }
                }
            }
        }
        while( c != null && c.getParent() != this )
        {
            c = c.getParent();
        }
        return c;
    }

    private static class EditorDelegateAction
        extends DelegateAction
    {
        private final BGEditor<?> editor;
        private final String command;

        EditorDelegateAction( BGEditor<?> editor, Action action, String command )
        {
            super( action );
            this.editor = editor;
            this.command = command;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            super.actionPerformed( e );
            editor.fireAction( e, command );
        }
    }
}
