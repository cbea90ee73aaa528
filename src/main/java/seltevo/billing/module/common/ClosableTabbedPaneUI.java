package seltevo.billing.module.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Оформление вкладок с кнопкой закрытия на каждой вкладке. Нажатие на крестик закрывает вкладку
 * через {@link javax.swing.JTabbedPane#removeTabAt(int)}, поэтому вкладка может отказаться закрываться.
 */
public class ClosableTabbedPaneUI
    extends BasicTabbedPaneUI
{
    /**
     * Положение кнопки закрытия на вкладке.
     */
    public enum TabCloseButtonAlign
    {
        LEFT, RIGHT
    }

    private static final int BUTTON_SIZE = 8;
    private static final int BUTTON_GAP = 6;

    private final TabCloseButtonAlign align;
    private int overIndex = -1;
    private boolean overButton = false;
    private MouseAdapter closeListener;

    public ClosableTabbedPaneUI()
    {
        this( TabCloseButtonAlign.RIGHT );
    }

    public ClosableTabbedPaneUI( TabCloseButtonAlign align )
    {
        this.align = align == null ? TabCloseButtonAlign.RIGHT : align;
    }

    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );
        closeListener = new MouseAdapter()
        {
            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( !SwingUtilities.isLeftMouseButton( e ) || !tabPane.isEnabled() )
                {
                    return;
                }
                int index = tabForCoordinate( tabPane, e.getX(), e.getY() );
                if( index >= 0 && getCloseButtonRect( index ).contains( e.getPoint() ) )
                {
                    tabPane.removeTabAt( index );
                    overIndex = -1;
                    overButton = false;
                }
            }

            @Override
            public void mouseMoved( MouseEvent e )
            {
                int index = tabForCoordinate( tabPane, e.getX(), e.getY() );
                boolean button = index >= 0 && getCloseButtonRect( index ).contains( e.getPoint() );
                if( index != overIndex || button != overButton )
                {
                    overIndex = index;
                    overButton = button;
                    tabPane.repaint();
                }
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                if( overIndex != -1 )
                {
                    overIndex = -1;
                    overButton = false;
                    tabPane.repaint();
                }
            }
        };
        tabPane.addMouseListener( closeListener );
        tabPane.addMouseMotionListener( closeListener );
    }

    @Override
    public void uninstallUI( JComponent c )
    {
        if( closeListener != null )
        {
            tabPane.removeMouseListener( closeListener );
            tabPane.removeMouseMotionListener( closeListener );
            closeListener = null;
        }
        super.uninstallUI( c );
    }

    @Override
    protected int calculateTabWidth( int tabPlacement, int tabIndex, FontMetrics metrics )
    {
        return super.calculateTabWidth( tabPlacement, tabIndex, metrics ) + BUTTON_SIZE + BUTTON_GAP;
    }

    @Override
    protected void layoutLabel( int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon,
                                Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected )
    {
        super.layoutLabel( tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected );
        // текст сдвигается в сторону от кнопки закрытия
        int shift = (BUTTON_SIZE + BUTTON_GAP) / 2;
        if( align == TabCloseButtonAlign.RIGHT )
        {
            shift = -shift;
        }
        iconRect.x += shift;
        textRect.x += shift;
    }

    /**
     * Прямоугольник кнопки закрытия вкладки.
     */
    protected Rectangle getCloseButtonRect( int tabIndex )
    {
        Rectangle tab = getTabBounds( tabPane, tabIndex );
        int y = tab.y + (tab.height - BUTTON_SIZE) / 2 + 1;
        int x = align == TabCloseButtonAlign.RIGHT
            ? tab.x + tab.width - BUTTON_SIZE - BUTTON_GAP
            : tab.x + BUTTON_GAP;
        return new Rectangle( x, y, BUTTON_SIZE, BUTTON_SIZE );
    }

    @Override
    protected void paintTab( Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect )
    {
        super.paintTab( g, tabPlacement, rects, tabIndex, iconRect, textRect );
        paintCloseButton( g, tabIndex );
    }

    protected void paintCloseButton( Graphics g, int tabIndex )
    {
        Rectangle r = getCloseButtonRect( tabIndex );
        Graphics2D g2 = (Graphics2D)g.create();
        try
        {
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            boolean hover = tabIndex == overIndex && overButton;
            if( hover )
            {
                g2.setColor( new Color( 200, 60, 60 ) );
                g2.fillRoundRect( r.x - 2, r.y - 2, r.width + 5, r.height + 5, 4, 4 );
                g2.setColor( Color.WHITE );
            }
            else
            {
                g2.setColor( tabPane.isEnabledAt( tabIndex ) ? Color.DARK_GRAY : Color.GRAY );
            }
            Stroke stroke = new BasicStroke( 1.6f );
            g2.setStroke( stroke );
            g2.drawLine( r.x, r.y, r.x + r.width, r.y + r.height );
            g2.drawLine( r.x + r.width, r.y, r.x, r.y + r.height );
        }
        finally
        {
            g2.dispose();
        }
    }
}
