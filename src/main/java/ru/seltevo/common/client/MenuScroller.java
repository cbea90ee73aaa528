package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Прокрутка длинного меню: показывается только scrollCount пунктов, сверху и снизу - стрелки,
 * при наведении на которые меню прокручивается с периодом interval мс. Первые topFixedCount и
 * последние bottomFixedCount пунктов всегда видны.
 */
public class MenuScroller
{
    private final JPopupMenu menu;
    private final int scrollCount;
    private final int topFixedCount;
    private final int bottomFixedCount;
    private final MenuScrollItem upItem;
    private final MenuScrollItem downItem;
    private final PopupMenuListener menuListener = new MenuScrollListener();
    private Component[] menuItems;
    private int firstIndex = 0;

    /**
     * Устанавливает прокрутку для меню.
     * @param menu меню
     * @param scrollCount число одновременно видимых прокручиваемых пунктов
     * @param interval период прокрутки, мс
     * @param topFixedCount число неподвижных пунктов сверху
     * @param bottomFixedCount число неподвижных пунктов снизу
     * @return объект прокрутки
     */
    public static MenuScroller setScrollerFor( JMenu menu, int scrollCount, int interval, int topFixedCount, int bottomFixedCount )
    {
        return new MenuScroller( menu.getPopupMenu(), scrollCount, interval, topFixedCount, bottomFixedCount );
    }

    public MenuScroller( JPopupMenu menu, int scrollCount, int interval, int topFixedCount, int bottomFixedCount )
    {
        if( interval <= 0 || topFixedCount < 0 || bottomFixedCount < 0 )
        {
            throw new IllegalArgumentException( "interval должен быть больше 0, fixedCount - не меньше 0" );
        }
        this.menu = menu;
        // в низком окне помещается хотя бы один прокручиваемый пункт
        this.scrollCount = Math.max( 1, scrollCount );
        this.topFixedCount = topFixedCount;
        this.bottomFixedCount = bottomFixedCount;
        this.upItem = new MenuScrollItem( true, -1, interval );
        this.downItem = new MenuScrollItem( false, 1, interval );
        menu.addPopupMenuListener( menuListener );
        menu.addMouseWheelListener( this::wheelMoved );
    }

    private void wheelMoved( MouseWheelEvent e )
    {
        if( menuItems != null )
        {
            scroll( e.getWheelRotation() );
            e.consume();
        }
    }

    private void scroll( int step )
    {
        int scrollable = menuItems.length - topFixedCount - bottomFixedCount;
        int newIndex = Math.max( 0, Math.min( firstIndex + step, scrollable - scrollCount ) );
        if( newIndex != firstIndex )
        {
            firstIndex = newIndex;
            refreshMenu();
        }
    }

    private void setMenuItems()
    {
        menuItems = menu.getComponents();
        int scrollable = menuItems.length - topFixedCount - bottomFixedCount;
        if( scrollable <= scrollCount )
        {
            // прокрутка не нужна
            menuItems = null;
            return;
        }
        firstIndex = Math.max( 0, Math.min( firstIndex, scrollable - scrollCount ) );
        refreshMenu();
    }

    private void restoreMenuItems()
    {
        if( menuItems == null )
        {
            return;
        }
        menu.removeAll();
        for( Component item : menuItems )
        {
            menu.add( item );
        }
        menuItems = null;
    }

    private void refreshMenu()
    {
        if( menuItems == null )
        {
            return;
        }
        int scrollable = menuItems.length - topFixedCount - bottomFixedCount;
        upItem.setEnabled( firstIndex > 0 );
        downItem.setEnabled( firstIndex + scrollCount < scrollable );

        menu.removeAll();
        for( int i = 0; i < topFixedCount; i++ )
        {
            menu.add( menuItems[i] );
        }
        menu.add( upItem );
        for( int i = topFixedCount + firstIndex; i < topFixedCount + firstIndex + scrollCount; i++ )
        {
            menu.add( menuItems[i] );
        }
        menu.add( downItem );
        for( int i = menuItems.length - bottomFixedCount; i < menuItems.length; i++ )
        {
            menu.add( menuItems[i] );
        }

        menu.revalidate();
        menu.repaint();
        if( menu.isShowing() )
        {
            menu.pack();
        }
    }

    /**
     * Отключает прокрутку, возвращая меню исходный вид.
     */
    public void dispose()
    {
        restoreMenuItems();
        menu.removePopupMenuListener( menuListener );
        upItem.timer.stop();
        downItem.timer.stop();
    }

    @Override
    public String toString()
    {
        return "MenuScroller" + (menuItems == null ? "[]" : Arrays.toString( menuItems ));
    }

    private class MenuScrollListener
        implements PopupMenuListener
    {
        @Override
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
        {
            setMenuItems();
        }

        @Override
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
        {
            restoreMenuItems();
        }

        @Override
        public void popupMenuCanceled( PopupMenuEvent e )
        {
            restoreMenuItems();
        }
    }

    private class MenuScrollItem
        extends JMenuItem
        implements ChangeListener
    {
        private final Timer timer;

        MenuScrollItem( boolean up, int step, int interval )
        {
            setIcon( new ArrowIcon( up ) );
            setDisabledIcon( new ArrowIcon( up ) );
            timer = new Timer( interval, new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( menuItems != null )
                    {
                        scroll( step );
                    }
                }
            } );
            addChangeListener( this );
        }

        @Override
        public void stateChanged( ChangeEvent e )
        {
            if( isArmed() && !timer.isRunning() )
            {
                timer.start();
            }
            if( !isArmed() && timer.isRunning() )
            {
                timer.stop();
            }
        }

        @Override
        protected void processMouseEvent( java.awt.event.MouseEvent e )
        {
            // щелчок по стрелке не закрывает меню
            if( e.getID() == java.awt.event.MouseEvent.MOUSE_RELEASED )
            {
                e.consume();
                return;
            }
            super.processMouseEvent( e );
        }

        @Override
        public void menuSelectionChanged( boolean isIncluded )
        {
            super.menuSelectionChanged( isIncluded );
            if( !isIncluded )
            {
                timer.stop();
            }
        }
    }

    private static class ArrowIcon
        implements Icon
    {
        private final boolean up;

        ArrowIcon( boolean up )
        {
            this.up = up;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y )
        {
            g.setColor( c.isEnabled() ? Color.BLACK : Color.GRAY );
            int[] xs = { x, x + 8, x + 4 };
            int[] ys = up ? new int[] { y + 6, y + 6, y + 2 } : new int[] { y + 2, y + 2, y + 6 };
            g.fillPolygon( xs, ys, 3 );
        }

        @Override
        public int getIconWidth()
        {
            return 9;
        }

        @Override
        public int getIconHeight()
        {
            return 9;
        }
    }
}
