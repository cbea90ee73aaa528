package seltevo.billing.module.common.print;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Окно просмотра HTML-документа с печатью.
 */
public class HtmlPrinter
    extends JDialog
{
    /**
     * @param html документ
     * @param width ширина окна
     * @param height высота окна
     */
    public HtmlPrinter( String html, int width, int height )
    {
        super( JOptionPane.getRootFrame(), "Печать", false );

        final JEditorPane pane = new JEditorPane( "text/html", html != null ? html : "" );
        pane.setEditable( false );
        pane.setCaretPosition( 0 );

        JButton print = new JButton( "Печать" );
        print.addActionListener( e -> new HtmlPrint( pane ) );
        JButton close = new JButton( "Закрыть" );
        close.addActionListener( e -> dispose() );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( print );
        buttons.add( close );

        getContentPane().setLayout( new BorderLayout() );
        JScrollPane scroll = new JScrollPane( pane );
        scroll.setPreferredSize( new Dimension( width, height ) );
        getContentPane().add( scroll, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );

        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        pack();
        setLocationRelativeTo( getOwner() );
        setVisible( true );
    }
}
