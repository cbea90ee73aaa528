package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Рамка "лист бумаги": тонкая линия и тень справа и снизу.
 */
public class BGPaperShadowBorder
    extends AbstractBorder
{
    private static final int SHADOW = 4;

    @Override
    public Insets getBorderInsets( Component c )
    {
        return new Insets( 1, 1, SHADOW + 1, SHADOW + 1 );
    }

    @Override
    public Insets getBorderInsets( Component c, Insets insets )
    {
        insets.top = 1;
        insets.left = 1;
        insets.bottom = SHADOW + 1;
        insets.right = SHADOW + 1;
        return insets;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        int w = width - SHADOW - 1;
        int h = height - SHADOW - 1;
        for( int i = 0; i < SHADOW; i++ )
        {
            g.setColor( new Color( 0, 0, 0, 60 - i * 14 ) );
            g.drawLine( x + w + 1 + i, y + SHADOW, x + w + 1 + i, y + h + 1 + i );
            g.drawLine( x + SHADOW, y + h + 1 + i, x + w + 1 + i, y + h + 1 + i );
        }
        g.setColor( Color.GRAY );
        g.drawRect( x, y, w, h );
    }
}
