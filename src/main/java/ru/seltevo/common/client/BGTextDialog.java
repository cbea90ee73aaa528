package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Окно просмотра текста (только чтение) с возможностью копирования.
 */
public class BGTextDialog
    extends JDialog
{
    private BGTextDialog( String text, int width, int height )
    {
        super( JOptionPane.getRootFrame(), "Просмотр", true );
        JTextArea area = new JTextArea( text != null ? text : "" );
        area.setEditable( false );
        area.setFont( new Font( Font.MONOSPACED, Font.PLAIN, area.getFont().getSize() ) );
        area.setCaretPosition( 0 );

        JScrollPane scroll = new JScrollPane( area );
        scroll.setPreferredSize( new Dimension( width, height ) );

        JButton close = new JButton( "Закрыть" );
        close.addActionListener( e -> dispose() );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( close );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( scroll, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        getRootPane().setDefaultButton( close );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        pack();
        setLocationRelativeTo( getOwner() );
    }

    /**
     * Показывает текст в модальном окне заданного размера.
     */
    public static void showDialog( String text, int width, int height )
    {
        new BGTextDialog( text, width, height ).setVisible( true );
    }
}
