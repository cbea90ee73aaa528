package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Рамка с компонентом (флажком, кнопкой) на верхней линии вместо заголовка. Компонент
 * рисуется рамкой, события мыши над ним передаются ему от панели-владельца.
 */
public class BGComponentBorder
    implements Border, MouseListener, MouseMotionListener, SwingConstants
{
    private final JComponent component;
    private final JComponent container;
    private final Border border;
    private final int position;
    private final int offset;
    private boolean mouseEntered = false;

    public BGComponentBorder( JComponent component, JComponent container, Border border )
    {
        this( component, container, border, NORTH_WEST, 5 );
    }

    /**
     * @param component компонент на рамке
     * @param container панель, которой назначается рамка
     * @param border рамка
     * @param position положение компонента: NORTH_EAST, EAST, RIGHT - справа, иначе - слева
     * @param offset отступ компонента от края
     */
    public BGComponentBorder( JComponent component, JComponent container, Border border, int position, int offset )
    {
        this.component = component;
        this.container = container;
        this.border = border;
        this.position = position;
        this.offset = offset;
        container.addMouseListener( this );
        container.addMouseMotionListener( this );
    }

    private boolean isRight()
    {
        return position == NORTH_EAST || position == EAST || position == RIGHT || position == TRAILING;
    }

    private Rectangle getComponentRect( int width, Insets borderInsets )
    {
        Dimension size = component.getPreferredSize();
        int x = isRight() ? width - offset - borderInsets.right - size.width : offset + borderInsets.left;
        return new Rectangle( x, 0, size.width, size.height );
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Insets borderInsets = border.getBorderInsets( c );
        Rectangle rect = getComponentRect( width, borderInsets );
        int borderY = y + rect.height / 2 - borderInsets.top / 2;
        border.paintBorder( c, g, x, borderY, width, height - borderY + y );

        g.setColor( c.getBackground() );
        g.fillRect( x + rect.x - 2, y + rect.y, rect.width + 4, rect.height );

        SwingUtilities.paintComponent( g, component, (Container)c, x + rect.x, y + rect.y, rect.width, rect.height );
    }

    @Override
    public Insets getBorderInsets( Component c )
    {
        Insets insets = border.getBorderInsets( c );
        insets = new Insets( insets.top, insets.left, insets.bottom, insets.right );
        insets.top = Math.max( insets.top, component.getPreferredSize().height );
        return insets;
    }

    private void dispatch( MouseEvent e )
    {
        if( container.getBorder() != this )
        {
            return;
        }
        Rectangle rect = getComponentRect( container.getWidth(), border.getBorderInsets( container ) );
        boolean inside = rect.contains( e.getX(), e.getY() );
        component.setBounds( rect );

        if( inside != mouseEntered && e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_RELEASED )
        {
            mouseEntered = inside;
            forward( e, inside ? MouseEvent.MOUSE_ENTERED : MouseEvent.MOUSE_EXITED, rect );
        }
        if( inside || e.getID() == MouseEvent.MOUSE_RELEASED )
        {
            forward( e, e.getID(), rect );
        }
    }

    private void forward( MouseEvent e, int id, Rectangle rect )
    {
        component.dispatchEvent( new MouseEvent( component, id, e.getWhen(), e.getModifiersEx(), e.getX() - rect.x, e.getY() - rect.y,
                                                 e.getClickCount(), e.isPopupTrigger(), e.getButton() ) );
        container.repaint( rect );
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mouseEntered( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mouseDragged( MouseEvent e )
    {
        dispatch( e );
    }

    @Override
    public void mouseMoved( MouseEvent e )
    {
        dispatch( e );
    }
}
