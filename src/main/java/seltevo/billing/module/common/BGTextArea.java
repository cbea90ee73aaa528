package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextArea;

/**
 * Многострочное поле ввода с переносом по словам и подсказкой для пустого поля.
 */
public class BGTextArea
    extends JTextArea
{
    private String emptyText = null;

    public BGTextArea()
    {
        super();
        init();
    }

    public BGTextArea( int rows, int columns )
    {
        super( rows, columns );
        init();
    }

    public BGTextArea( String text )
    {
        super( text );
        init();
    }

    private void init()
    {
        setLineWrap( true );
        setWrapStyleWord( true );
    }

    /** Текст-подсказка, отображаемый в пустом поле. */
    public void setEmptyText( String emptyText )
    {
        this.emptyText = emptyText;
        repaint();
    }

    public String getEmptyText()
    {
        return emptyText;
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        if( emptyText != null && getDocument().getLength() == 0 && !hasFocus() )
        {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2.setColor( Color.GRAY );
            Insets insets = getInsets();
            g2.drawString( emptyText, insets.left + 2, insets.top + g2.getFontMetrics().getAscent() );
            g2.dispose();
        }
    }
}
