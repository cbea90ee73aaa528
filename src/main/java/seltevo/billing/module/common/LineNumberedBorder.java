package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Рамка текстового компонента с номерами строк слева или справа.
 */
public class LineNumberedBorder
    extends AbstractBorder
{
    /** Номера слева от текста. */
    public static final int LEFT_SIDE = -2;
    /** Номера справа от текста. */
    public static final int RIGHT_SIDE = -1;
    /** Выравнивание номеров вправо. */
    public static final int RIGHT_JUSTIFY = 0;
    /** Выравнивание номеров влево. */
    public static final int LEFT_JUSTIFY = 1;

    private static final int GAP = 4;
    private static final Color LINE_COLOR = new Color( 200, 200, 200 );

    private final int location;
    private final int justification;

    public LineNumberedBorder( int location, int justification )
    {
        this.location = location;
        this.justification = justification;
    }

    private int lineCount( Component c )
    {
        if( c instanceof JTextComponent )
        {
            return Math.max( 1, ((JTextComponent)c).getDocument().getDefaultRootElement().getElementCount() );
        }
        return 1;
    }

    private int numberWidth( Component c )
    {
        FontMetrics fm = c.getFontMetrics( c.getFont() );
        int digits = Math.max( 3, String.valueOf( lineCount( c ) ).length() );
        return fm.charWidth( '0' ) * digits + 2 * GAP;
    }

    @Override
    public Insets getBorderInsets( Component c )
    {
        return getBorderInsets( c, new Insets( 0, 0, 0, 0 ) );
    }

    @Override
    public Insets getBorderInsets( Component c, Insets insets )
    {
        insets.top = insets.bottom = 0;
        insets.left = location == LEFT_SIDE ? numberWidth( c ) : 0;
        insets.right = location == RIGHT_SIDE ? numberWidth( c ) : 0;
        return insets;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        if( !(c instanceof JTextComponent) )
        {
            return;
        }
        JTextComponent text = (JTextComponent)c;
        Rectangle clip = g.getClipBounds();
        if( clip == null )
        {
            clip = new Rectangle( x, y, width, height );
        }
        int numberWidth = numberWidth( c );
        int left = location == LEFT_SIDE ? x : x + width - numberWidth;

        g.setColor( LINE_COLOR );
        int lineX = location == LEFT_SIDE ? left + numberWidth - GAP / 2 : left + GAP / 2;
        g.drawLine( lineX, clip.y, lineX, clip.y + clip.height );

        FontMetrics fm = g.getFontMetrics( c.getFont() );
        g.setFont( c.getFont() );
        g.setColor( Color.GRAY );

        Element root = text.getDocument().getDefaultRootElement();
        int first = text.viewToModel2D( new java.awt.Point( 0, clip.y ) );
        int last = text.viewToModel2D( new java.awt.Point( 0, clip.y + clip.height ) );
        int firstLine = Math.max( 0, root.getElementIndex( Math.max( 0, first ) ) );
        int lastLine = Math.min( root.getElementCount() - 1, root.getElementIndex( Math.max( 0, last ) ) );

        for( int line = firstLine; line <= lastLine; line++ )
        {
            try
            {
                java.awt.geom.Rectangle2D r = text.modelToView2D( root.getElement( line ).getStartOffset() );
                if( r == null )
                {
                    continue;
                }
                String number = String.valueOf( line + 1 );
                int w = fm.stringWidth( number );
                int nx = justification == RIGHT_JUSTIFY ? left + numberWidth - GAP - w : left + GAP;
                g.drawString( number, nx, (int)r.getY() + fm.getAscent() );
            }
            catch( BadLocationException ex )
            {
                break;
            }
        }
    }
}
