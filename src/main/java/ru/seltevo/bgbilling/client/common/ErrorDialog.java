/*
 * Builds a modal dialog that reports an error or warning with a look-and-feel icon, a one-line
 * message and a scrollable read-only area holding the full trace text, which stays hidden until
 * the "more" button is pressed. The constructor shortens the message, lays the parts out on a
 * grid, sizes and centres the window, and then wires the button actions. Those actions share the
 * scroll pane and the trace string.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import ru.seltevo.common.client.BGDialog;

public class ErrorDialog
    extends BGDialog
{
    /**
     * Kept as fields so getButtonPanel can place the same instances that the constructor attaches
     * listeners to.
     */
    private JButton more = new JButton( "Подробности" );
    private JButton copy = new JButton( "Копировать в буфер" );
    private JButton cancel = new JButton( "Закрыть" );

    private JTextArea textArea;
    private JScrollPane scrollPane;

    public ErrorDialog( String stackTrace, String message )
    {
        // Short form: the copy button is shown and the error icon is used rather than the warning
        // icon.
        this( stackTrace, message, true, false );
    }

    /**
     * Создание диалога отображения ошибки, для удобного отображения предпочтительно
     * передавать: stackTrace - читаемое представление трассровки ошибки, message -
     * только основное сообщение об ошибке в одну строку.
     * @param stackTrace - текст ошибки в несколько строк.
     * @param message - короткое сообщение об ошибке,
     * @param isNeedCopyButton - нужно ли показывать кнопку копирования в буфер
     * @param isWarning - это предупреждение
     */
    public ErrorDialog( String stackTrace, String message, boolean isNeedCopyButton, boolean isWarning )
    {
        // When the exception-class prefix is stripped, the first-line cut below is skipped, so a
        // multi-line remainder keeps its later lines.
        if( message.startsWith( "ru.seltevo.bgbilling.common.BGMessageException:" ) )
        {
            // если в сообщение BG исключение, то для красоты уберем его тип
            message = message.substring( "ru.seltevo.bgbilling.common.BGMessageException:".length() ).trim();
        }
        else
        {
            // обрезаем до первого "\n", если не убрали до этого
            final int k = message.indexOf( "\n" );
            // Cuts only when the newline is at index 2 or later, e.g. "Bad value\nat x" becomes
            // "Bad value"; index -1, 0 or 1 leaves the text unchanged.
            message = k > 1 ? message.substring( 0, k ) : message;
        }

        getContentPane().setLayout( new GridBagLayout() );

        setModal( true );
        setResizable( false );

        textArea = new JTextArea( stackTrace );
        textArea.setEditable( false );

        scrollPane = new JScrollPane( textArea );
        // Hidden at first so pack() sizes the compact dialog; the 800x500 preferred size matters
        // only after the area is revealed.
        scrollPane.setVisible( false );
        scrollPane.setPreferredSize( new Dimension( 800, 500 ) );

        final Icon icon = UIManager.getIcon( isWarning ? "OptionPane.warningIcon" : "OptionPane.errorIcon" );
        JLabel label = new JLabel( icon );
        add( label,
             new GridBagConstraints( 0, 0, 1, 4, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                     new Insets( 5, 5, 0, 10 ), 0, 0 ) );

        // A 150-character message shows its first 100 characters followed by "...".
        add( new JLabel( message.length() > 100 ? message.substring( 0, 100 ) + "..." : message ),
             new GridBagConstraints( 1, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                     new Insets( 10, 5, 10, 10 ), 0, 0 ) );

        add( scrollPane,
             new GridBagConstraints( 1, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                     new Insets( 5, 5, 5, 10 ), 0, 0 ) );

        add( getButtonPanel( isNeedCopyButton ),
             new GridBagConstraints( 1, 2, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                     new Insets( 5, 10, 10, 10 ), 0, 0 ) );

        pack();
        moveWindowToCenterScreen();

        // для больших диалогов (широких) нужно уменьшить размеры (некоторые сообщения об ошибках могут занимать
        // все доступное окно)
        final Dimension pS = getPreferredSize();
        // Only the width is capped, at 1900 pixels; the packed height is kept, and centring
        // already happened before this resize.
        if( pS.width > 1900 )
        {
            setSize( 1900, pS.height );
        }

        // Runs once: it shows the trace, hides the button, allows resizing, then re-packs to the
        // larger size and re-centres the window on screen.
        more.addActionListener( e -> {
            if( !scrollPane.isVisible() )
            {
                scrollPane.setVisible( true );
                more.setVisible( false );
                setResizable( true );
                pack();
                setLocationRelativeTo( null );
            }
        } );
        cancel.addActionListener(( e ) -> {
            dispose();
        } );
        copy.addActionListener( e -> {
            // Copies the full trace passed to the constructor, not the shortened message.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( stackTrace ), null );
        } );
    }

    private JPanel getButtonPanel( boolean isNeedCopyButton )
    {
        final JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( more,
                   new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                           new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        // Without the copy button, grid column 1 stays empty and the close button keeps column 2.
        if( isNeedCopyButton )
        {
            panel.add( copy,
                       new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                               new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        }
        panel.add( cancel,
                   new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                           new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        return panel;
    }
}
