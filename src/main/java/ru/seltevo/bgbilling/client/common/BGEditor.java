package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
 * любая другая форма - режим редактирования (свойство "edit").
 * <p>
 * Формы получают от редактора действия "open" (показать форму, вызвавшую действие) и "close"
 * (вернуться к форме по умолчанию). Выполнение действий форм "ok" и "delete" передается
 * слушателям {@link #addActionListener(String, ActionListener)}. Под формой со своим действием "ok"
 * - кнопки этого действия и "Отмена"; скрытый редактор открытие формы показывает (в режиме
 * редактирования), а закрытие снова скрывает.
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
    /** Редактор был скрыт, когда открыли форму: закрытие формы снова его скрывает. */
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
        formsParentMap.put( CLOSE, new AbstractAction( CLOSE )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                showDefault();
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
        // формы собираются при первом показе
        component.putClientProperty( BGEditor.class, Boolean.TRUE );
        ActionMap actionMap = component.getActionMap();
        if( actionMap.getParent() == null )
        {
            actionMap.setParent( formsParentMap );
        }
        forms.put( name, component );
        // карточка - форма и, если у формы есть своё действие "ok", кнопки под ней
        JPanel card = new JPanel( new BorderLayout() );
        card.setName( name );
        card.add( component, BorderLayout.CENTER );
        add( card, name );

        if( defaultName == null )
        {
            defaultName = name;
        }
        if( currentName == null && name.equals( defaultName ) )
        {
            currentName = name;
            buildForm( component );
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
        currentName = name;
        cardLayout.show( this, name );
        // скрытый редактор (панель правки под таблицей) открытием формы показывается
        if( !isVisible() )
        {
            hideOnClose = true;
            setVisible( true );
        }
        setEdit( hideOnClose || !name.equals( defaultName ) );
        form.requestFocusInWindow();
    }

    public void showDefault()
    {
        if( hideOnClose )
        {
            hideOnClose = false;
            setVisible( false );
            setEdit( false );
        }
        else if( defaultName != null )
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
        JPanel card = (JPanel)form.getParent();
        if( card.getComponentCount() == 1 && isOwnAction( form.getActionMap(), OK ) )
        {
            card.add( getButtonPanel( form ), BorderLayout.SOUTH );
        }
    }

    /**
     * Кнопки формы: действие "ok" формы (то, что лежит в её ActionMap в момент нажатия, чтобы
     * дошло и до слушателей редактора) и "Отмена" - закрытие формы.
     */
    private JPanel getButtonPanel( final JComponent form )
    {
        JButton ok = new JButton( new DelegateAction( form.getActionMap().get( OK ) )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                form.getActionMap().get( OK ).actionPerformed( new ActionEvent( form, e.getID(), OK ) );
            }
        } );
        JButton cancel = new JButton( "Отмена" );
        cancel.addActionListener( e -> form.getActionMap().get( CLOSE ).actionPerformed( new ActionEvent( form, e.getID(), CLOSE ) ) );

        JPanel panel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        panel.add( ok );
        panel.add( cancel );
        return panel;
    }

    private static boolean isOwnAction( ActionMap actionMap, String command )
    {
        Object[] keys = actionMap.keys();
        if( keys != null )
        {
            for( Object key : keys )
            {
                if( command.equals( key ) )
                {
                    return true;
                }
            }
        }
        return false;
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
        if( isOwnAction( actionMap, command ) )
        {
            actionMap.put( command, new EditorDelegateAction( this, action, command ) );
        }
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
