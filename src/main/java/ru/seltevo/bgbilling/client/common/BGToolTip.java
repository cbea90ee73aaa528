package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Всплывающая подсказка рядом с компонентом, исчезает сама через несколько секунд.
 */
public class BGToolTip
{
    private static final int SHOW_TIME = 3000;

    public static void showMessage( JComponent component, String message )
    {
        show( component, message, new Color( 255, 255, 225 ), Color.BLACK );
    }

    public static void showErrorMessage( JComponent component, String message )
    {
        show( component, message, new Color( 255, 228, 225 ), new Color( 160, 0, 0 ) );
        component.requestFocusInWindow();
    }

    private static void show( JComponent component, String message, Color background, Color foreground )
    {
        if( component == null || !component.isShowing() )
        {
            javax.swing.JOptionPane.showMessageDialog( component, message );
            return;
        }
        JWindow window = new JWindow( SwingUtilities.getWindowAncestor( component ) );
        JLabel label = new JLabel( message );
        label.setOpaque( true );
        label.setBackground( background );
        label.setForeground( foreground );
        label.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.GRAY ), BorderFactory.createEmptyBorder( 3, 6, 3, 6 ) ) );
        window.getContentPane().add( label );
        window.pack();
        Point point = component.getLocationOnScreen();
        window.setLocation( point.x, point.y + component.getHeight() + 2 );
        window.setFocusableWindowState( false );
        window.setVisible( true );
        Timer timer = new Timer( SHOW_TIME, e -> window.dispose() );
        timer.setRepeats( false );
        timer.start();
    }
}
