package ru.seltevo.common.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Панель диалога с содержимым и кнопками. По умолчанию кнопки "OK" (первая, ее обработчик
 * добавляет вызывающий и сам закрывает диалог) и "Отмена" (закрывает диалог, вызывая {@link #doCancel()}).
 */
public class BGOptionPane
    extends JOptionPane
{
    private final String title;
    private JDialog dialog = null;

    public BGOptionPane( JComponent panel, String title )
    {
        this( panel, title, null );
    }

    public BGOptionPane( JComponent panel, String title, JButton[] buttons )
    {
        super( panel, PLAIN_MESSAGE, DEFAULT_OPTION, null );
        this.title = title;
        if( buttons == null )
        {
            JButton ok = new JButton( "OK" );
            JButton cancel = new JButton( "Отмена" );
            cancel.addActionListener( e -> {
                doCancel();
                closeDialog();
            } );
            buttons = new JButton[] { ok, cancel };
        }
        setOptions( buttons );
        setInitialValue( buttons[0] );
    }

    /**
     * Модальный диалог с этой панелью (создается один раз).
     */
    public JDialog getDialog()
    {
        if( dialog == null )
        {
            dialog = createDialog( getRootFrame(), title );
            dialog.setResizable( true );
            dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
            dialog.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowClosing( WindowEvent e )
                {
                    doCancel();
                }
            } );
        }
        return dialog;
    }

    protected void closeDialog()
    {
        if( dialog != null )
        {
            dialog.setVisible( false );
            dialog.dispose();
        }
    }

    /**
     * Вызывается при отмене (кнопка "Отмена" или закрытие окна).
     */
    protected void doCancel()
    {
    }
}
