package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Группа кнопок-переключателей, из которых выбрана одна. Нажатие кнопки передаётся
 * слушателям панели с командой кнопки.
 */
public class BGControlPanelButtonGroup
    extends JPanel
{
    private final ButtonGroup group = new ButtonGroup();

    public BGControlPanelButtonGroup()
    {
        setLayout( new BoxLayout( this, BoxLayout.LINE_AXIS ) );
    }

    public JToggleButton addButton( String title, String command )
    {
        return addButton( title, command, false );
    }

    /**
     * Добавляет кнопку.
     *
     * @param title надпись
     * @param command команда кнопки
     * @param selected выбрать кнопку
     */
    public JToggleButton addButton( String title, String command, boolean selected )
    {
        JToggleButton button = new JToggleButton( title );
        button.setActionCommand( command );
        button.setFocusable( false );
        button.addActionListener( e -> fireActionPerformed( e ) );
        group.add( button );
        add( button );
        if( selected )
        {
            button.setSelected( true );
        }
        return button;
    }

    /**
     * @return команда выбранной кнопки или null
     */
    public String getSelectedCommand()
    {
        ButtonModel model = group.getSelection();
        return model != null ? model.getActionCommand() : null;
    }

    public void addActionListener( ActionListener listener )
    {
        listenerList.add( ActionListener.class, listener );
    }

    public void removeActionListener( ActionListener listener )
    {
        listenerList.remove( ActionListener.class, listener );
    }

    private void fireActionPerformed( ActionEvent e )
    {
        ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, e.getActionCommand(), e.getWhen(), e.getModifiers() );
        for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
        {
            listener.actionPerformed( event );
        }
    }
}
